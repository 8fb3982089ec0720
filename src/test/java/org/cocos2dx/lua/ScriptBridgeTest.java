/*
 * Drives AppActivity's JSON request bridge to the SDK under Robolectric, against a local
 * SdkServer. Each test sends requests through AppActivity.doSdkReq, runs the main looper and reads
 * back the calls queued for Lua in Cocos2dxLuaJavaBridge.CALLS, reducing each one to
 * "retType/retCode/sdkCmd data". Setup and teardown drain that static list so no test sees
 * another's results. Side effects are checked in three places: ShadowLog lines under the AppsFlyer
 * and OSSDK tags, activities the game starts, and the statistics reports the server received.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.login.DeviceLogin;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSUpgradeActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
	private SdkServer sdk;
	private ActivityController<AppActivity> ctl;
	private AppActivity game;

	@Before
	public void up() throws Exception {
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
		// Registers a package named com.google.android.gms with Robolectric's package manager, so
		// any lookup for Google Play services finds it installed.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		// setup() takes the activity through create, start and resume, so the SDK is initialised
		// as it would be at a real launch.
		ctl = Robolectric.buildActivity(AppActivity.class).setup();
		game = ctl.get();
		// Requests sent before the config manager is ready would not be answered as the tests
		// expect, so setup waits up to 5000 ms for it.
		AppHost.await(() -> ConfigManager.getInstance().isInitialized(), 5000);
		// Drops results produced during startup, so each test sees only the results of its own
		// requests.
		rets();
	}

	@After
	public void down() throws Exception {
		// Logs out, clears any pending request and drains CALLS before stopping the server,
		// because CALLS is static and would otherwise leak into the next test.
		FoyoOSSDK.getInstance().logout();
		AppActivity.cancelSdkReq();
		rets();
		sdk.stop();
	}

	private static List<JSONObject> rets() throws Exception {
		// getSdkRet is called and the main looper is idled before CALLS is read, so results posted
		// to the main thread are already there.
		AppActivity.getSdkRet();
		shadowOf(Looper.getMainLooper()).idle();
		List<JSONObject> out = new ArrayList<>();
		for (String c : Cocos2dxLuaJavaBridge.CALLS) {
			assertTrue(c, c.startsWith(AppActivity.LUA_RESULT_FUNCTION + "("));
			// The JSON is the text between the first '(' and the final character. For example,
			// f({"a":1}) gives {"a":1}.
			out.add(new JSONObject(c.substring(c.indexOf('(') + 1, c.length() - 1)));
		}
		// Clearing the list means each call to rets returns only results that arrived since the
		// previous call.
		Cocos2dxLuaJavaBridge.CALLS.clear();
		return out;
	}

	/** The one result now waiting, as "retType/retCode/sdkCmd data". */
	private static String ret() throws Exception {
		List<JSONObject> r = rets();
		assertEquals(r.toString(), 1, r.size());
		return brief(r.get(0));
	}

	private static String brief(JSONObject r) throws Exception {
		JSONObject d = r.getJSONObject("data");
		// For example, {"retType":2,"retCode":0,"data":{"sdkCmd":8,"data":{"errno":21}}} becomes
		// 2/0/8 {"errno":21}. When there is no inner data, opt gives null and the text reads
		// "null".
		return r.getInt("retType") + "/" + r.getInt("retCode") + "/" + d.getInt("sdkCmd") + " " + d.opt("data");
	}

	private static String req(String json) throws Exception {
		AppActivity.doSdkReq(json);
		return ret();
	}

	private static void click(Activity a, String id) {
		// The view id is looked up by resource name. The looper is then idled so that work the
		// click posts has run before the test goes on.
		a.findViewById(ResourceUtil.getIdId(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> logs(String tag, String prefix) {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) {
			if (l.msg.startsWith(prefix)) {
				out.add(l.msg.substring(prefix.length()));
			}
		}
		return out;
	}

	/** The events AppsFlyer was given, by name. */
	private static List<String> afEvents() {
		List<String> out = new ArrayList<>();
		for (String m : logs("AppsFlyer", "trackEvent \"")) {
			// Keeps the event name up to its closing quote. For example, trackEvent "af_purchase"
			// {...} gives af_purchase.
			out.add(m.substring(0, m.indexOf('"')));
		}
		return out;
	}

	@Test
	public void initCheckAndRequestGate() throws Exception {
		// checkInitSdk answers with retType 0 and sdkCmd -1. A separately built PfHandlerImp
		// answers a logout with retCode -1 instead.
		AppActivity.checkInitSdk();
		assertEquals("0/0/-1 null", ret());
		PfHandlerImp before = new PfHandlerImp();
		before.doSdkReq(new JSONObject("{\"sdkCmd\":8}"));
		before.getRet();
		assertEquals("2/-1/-1 null", ret());

		// A null request gives -4 and a request without sdkCmd gives -2. A login (cmd 1) stays
		// pending with no result, and while it waits any other request gets -3 carrying the
		// pending sdkCmd 1. A null request still gets -4, so the null check comes before the
		// pending check.
		assertEquals("2/-4/-1 null", req(null));
		assertEquals("2/-2/-1 null", req("{\"data\":{}}"));
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		assertEquals(0, rets().size());
		assertEquals("2/-3/1 null", req("{\"sdkCmd\":8}"));
		assertEquals("2/-4/1 null", req(null));
		assertEquals("2/-3/1 null", req("{\"sdkCmd\":8}"));

		// After the cancel, a logout goes through and answers errno 21. The switch request sent
		// right after it produces no second result.
		AppActivity.cancelSdkReq();
		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		AppActivity.doSdkReq("{\"sdkCmd\":4}");
		assertEquals("2/0/8 {\"errno\":21}", ret());
	}

	@Test
	public void loginAsGuestAnswersErrno1WithAccountThenLogoutErrno21() throws Exception {
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		OS3LoginActivity chooser = AppHost.follow(game, OS3LoginActivity.class, 5000);
		// No result is sent while the login chooser is still open.
		assertEquals(0, rets().size());
		click(chooser, "tv_guest_login");
		// The guest login brings up the upgrade screen, and "later" must be clicked there before
		// the login result arrives.
		click(AppHost.follow(game, OSUpgradeActivity.class, 5000), "btn_later");
		String r = ret();
		assertTrue(r, r.startsWith("2/0/1 "));
		// The first 6 characters, "2/0/1 ", are skipped to reach the JSON.
		JSONObject d = new JSONObject(r.substring(6));
		assertEquals(1, d.getInt("errno"));
		assertEquals(AccountUtils.getCurrentUser().getUserId(), d.getString("uid"));
		assertEquals(AccountUtils.getCurrentUser().getToken(), d.getString("token"));
		assertTrue(d.getString("nickName"), d.getString("nickName").startsWith("Guest"));
		// Logout answers errno 21 and clears the current user.
		assertEquals("2/0/8 {\"errno\":21}", req("{\"sdkCmd\":8}"));
		assertEquals(null, AccountUtils.getCurrentUser());
	}

	@Test
	public void loginClosedAnswersErrno2() throws Exception {
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		click(AppHost.follow(game, OS3LoginActivity.class, 5000), "iv_close");
		assertEquals("2/0/1 {\"errno\":2}", ret());
	}

	@Test
	public void switchAccountAnswersAtOnceAndLaterThroughSwitchListener() throws Exception {
		// The switch request is answered at once with no data. A switch started through the SDK
		// later reports errno 32 under sdkCmd 4 once the chooser is closed.
		assertEquals("2/0/4 null", req("{\"sdkCmd\":4}"));
		FoyoOSSDK.getInstance().switchAccount(game);
		click(AppHost.follow(game, OS3LoginActivity.class, 5000), "iv_close");
		assertEquals("2/0/4 {\"errno\":32}", ret());
	}

	// Own sandbox, as a fresh process: the billing channel binds to the first game activity of a process.
	@Test
	@Config(instrumentedPackages = "org.cocos2dx.lua.ScriptBridgeTest")
	public void payBuildsOrderAndPurchaseAnswersUnpaidOrPaid() throws Exception {
		DeviceLogin.getInstance().login();
		AppHost.await(AccountUtils::isLoggedIn, 5000);
		try {
			// The unpaid purchase answers errno 12 and the paid one answers errno 11. The test
			// waits more than two seconds between the two orders.
			assertEquals("2/0/2 {\"errno\":12}", pay(false));
			Thread.sleep(2100);
			assertEquals("2/0/2 {\"errno\":11}", pay(true));
		} finally {
			// PAID_FOR_TESTS is static, so it is reset even when an assertion fails.
			com.google.pay.a.PAID_FOR_TESTS = false;
		}
		// Only one af_purchase is tracked across the two orders. Its values hold three af_ keys
		// whose values are 30, gem_60 and TWD, in any order.
		assertEquals("[ af_open, af_purchase]", afEvents().toString());
		assertTrue(logs("AppsFlyer", "trackEvent \"af_purchase\" ").get(0).matches("\\{(af_\\w+=(30|gem_60|TWD)(, )?){3}}.*"));
	}

	private String pay(boolean paid) throws Exception {
		AppActivity.doSdkReq("{\"sdkCmd\":2,\"data\":{\"productId\":\"gem_60\",\"productName\":\"60 Gems\","
				+ "\"productPrice\":\"30\",\"orderId\":\"G-7\",\"roleId\":\"r1\",\"roleName\":\"Ann\",\"serverId\":\"3\"}}");
		// The order request is answered at once with no data. The purchase outcome arrives later
		// as a second result.
		assertEquals("2/0/2 null", ret());
		// Polls the activities the game started and skips each one until a purchase intent
		// appears.
		Intent buy = AppHost.await(() -> {
			Intent i = shadowOf(game).getNextStartedActivity();
			return i != null && com.google.pay.a.ACTION_PURCHASE.equals(i.getAction()) ? i : null;
		}, 5000);
		assertEquals("gem_60", buy.getStringExtra("sku"));
		// The flag is set before RESULT_OK is delivered, and the result is what decides which
		// errno the purchase answers with.
		com.google.pay.a.PAID_FOR_TESTS = paid;
		shadowOf(game).receiveResult(buy, Activity.RESULT_OK, new Intent());
		List<JSONObject> r = AppHost.await(() -> {
			try {
				List<JSONObject> got = rets();
				return got.isEmpty() ? null : got;
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so a JSON failure is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}, 5000);
		assertEquals(1, r.size());
		return brief(r.get(0));
	}

	@Test
	public void quitShowsDialogAndOkExitsGame() throws Exception {
		assertEquals("2/0/3 null", req("{\"sdkCmd\":3,\"data\":{\"title\":\"Leave\",\"msg\":\"Quit now?\",\"ok\":\"Yes\",\"cancel\":\"No\"}}"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog texts come in the order title, message, negative button, positive button.
		assertEquals("[Leave, Quit now?, No, Yes]", AppHost.dialogTexts().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		// Clicking the positive button both finishes the activity and kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Waits for a statistics report holding every given "&name=value&" field. */
	private static void report(SdkServer sdk, String... fields) {
		// Passes once any received report, after decoding, contains every field. The joined fields
		// serve as the failure message on timeout.
		assertNotNull(String.join("", fields), AppHost.await(() -> {
			for (String r : sdk.statisticReports()) {
				String q = unscramble(r);
				if (java.util.Arrays.stream(fields).allMatch(q::contains)) {
					return q;
				}
			}
			return null;
		}, 5000));
	}

	/** Undoes the statistics protocol's encoding: URL-safe Base64 with each byte offset by the key's. */
	private static String unscramble(String s) {
		// Restores Base64 characters from the escapes "_a", "_b" and "_c" before decoding.
		byte[] b = Base64.decode(s.replace("_a", "/").replace("_b", "+").replace("_c", "="), Base64.DEFAULT);
		byte[] k = "C:TX5xMeiWjuGIf2Th20C2:$".getBytes();
		for (int i = 0; i < b.length; i++) {
			// Subtracts the key cyclically, and byte arithmetic wraps. With a 24-byte key, byte 24
			// uses key byte 0 again.
			b[i] -= k[i % k.length];
		}
		// Wrapping the text in "&" lets the first and last fields match the "&name=value&" pattern
		// too.
		return "&" + new String(b, java.nio.charset.StandardCharsets.UTF_8) + "&";
	}

	private String ext(String data) throws Exception {
		return req("{\"sdkCmd\":5,\"data\":{" + data + "}}");
	}

	@Test
	public void extendDataSubmitsRoleStatisticsAndAppsFlyerEvents() throws Exception {
		String role = "\"roleId\":\"r9\",\"roleName\":\"Ann\",\"areaId\":\"7\",\"areaName\":\"East\",\"viplevel\":\"2\",";
		// Type 1 reports evt 108 with a role_create_time beginning with 1. Type 2 reports evt 107
		// with an empty role_create_time. Each type 3 reports evt 109 with its level.
		assertEquals("2/0/5 null", ext(role + "\"type\":1,\"rolelevel\":\"1\""));
		report(sdk, "&evt=108&", "&roleid=r9&", "&rolename=Ann&", "&sid=7&", "&sname=East&", "&level=1&", "&vip=2&", "&role_create_time=1");
		ext(role + "\"type\":2,\"rolelevel\":\"1\"");
		report(sdk, "&evt=107&", "&roleid=r9&", "&role_create_time=&");
		ext(role + "\"type\":3,\"rolelevel\":\"20\"");
		ext(role + "\"type\":3,\"rolelevel\":\"21\"");
		report(sdk, "&evt=109&", "&level=20&");
		report(sdk, "&evt=109&", "&level=21&");
		ext("\"type\":5,\"viplevel\":\"6\"");
		ext("\"type\":5,\"viplevel\":\"7\"");
		ext("\"type\":4");
		ext("\"type\":6");
		ext("\"type\":7");
		// Level 21 and VIP 7 add no AppsFlyer event, so only af_level_20 and af_VIP_6 appear.
		assertEquals("[ af_open, af_createrole, af_login, af_level_20, af_VIP_6, af_active_player,  af_open, af_patch_complete]",
				afEvents().toString());
	}

	@Test
	public void appsFlyerTracksEachStartButOpenEventOncePerInstall() {
		assertEquals(1, logs("AppsFlyer", "startTracking devKey=").size());
		Robolectric.buildActivity(AppActivity.class).setup();
		// Each new activity calls startTracking again, yet af_open is still tracked only once.
		assertEquals(2, logs("AppsFlyer", "startTracking devKey=").size());
		assertEquals("[ af_open]", afEvents().toString());
	}

	@Test
	public void openUrlStartsViewIntent() throws Exception {
		assertEquals("2/0/101 null", req("{\"sdkCmd\":101,\"data\":{\"url\":\"https://example.com/fan\"}}"));
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/fan", view.getDataString());
	}

	@Test
	public void memoryEventsQueueKeys9And11WithoutBlockingOrFreeingRequests() throws Exception {
		// Trim level 60 answers retType 10 with that level, and low memory answers retType 12. The
		// results are sorted because their order of arrival is not fixed. The logout after them
		// still goes through.
		game.onTrimMemory(60);
		game.onLowMemory();
		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		List<String> got = new ArrayList<>();
		for (JSONObject r : rets()) {
			got.add(brief(r));
		}
		got.sort(null);
		assertEquals("[10/0/-1 {\"level\":60}, 12/0/-1 null, 2/0/8 {\"errno\":21}]", got.toString());

		// While a login is pending, both memory events still produce results, and the login still
		// blocks the logout with -3.
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		game.onTrimMemory(60);
		game.onLowMemory();
		assertEquals(2, rets().size());
		assertEquals("2/-3/1 null", req("{\"sdkCmd\":8}"));
	}

	@Test
	public void lifecycleAndResultsReachSdk() {
		ctl.pause().stop().restart().start().resume();
		game.onActivityResult(7, Activity.RESULT_OK, null);
		ctl.pause().stop().destroy();
		// Only init and on* messages logged under the OSSDK tag are kept, in the order the
		// lifecycle calls made them.
		assertEquals("[init, onResume, onPause, onResume, onActivityResult, onPause, onDestory]",
				logs("OSSDK", "").stream().filter(m -> m.matches("init|on[A-Z]\\w+")).toList().toString());
	}
}
