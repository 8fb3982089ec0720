/*
 * Runs the Google Play pay channel end to end under Robolectric against a local SdkServer stub.
 * start() points the SDK at the stub, installs a fake Play services package and launches
 * AppActivity. It then wraps the game's pay listener so success results and GP status messages are
 * also recorded in heard. Tests log in through ApiClient and ask for a purchase through
 * FoyoOSSDK.pay or the script bridge. They then take the started purchase intent, feed a result
 * back to the activity and read either the errno the bridge hands to Lua or the recorded messages.
 */
package com.melretec.ossdk.agent.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.pay.OrderParam;
import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSPayListener;
import com.melretec.ossdk.agent.model.OSOrderParam;
import com.melretec.ossdk.agent.model.PayResult;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** GooglePayChannel is built once per process at the SDK's first init, so each job runs in its own sandbox (a fresh process). */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	/**
	 * Package name that setGms installs into or removes from the shadow package manager, so the
	 * Play services check sees the services as present or absent.
	 */
	private static final String GMS = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
	/**
	 * Listener output in arrival order: PayResult.toString() on success, each GP status string,
	 * and "verified" from the forged-receipt callback; heard(i) waits on it.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Each init status the SDK reports; the listener is set before the activity is built, so the
	 * status from the first init is caught, as the no-key test's "[4]" relies on.
	 */
	private final List<Integer> statuses = new ArrayList<>();
	private SdkServer sdk;
	private ActivityController<AppActivity> ctrl;
	private AppActivity app;

	/**
	 * The order matters: the stub address and the Play services package must be in place before
	 * setup() runs the SDK init. The wrapper goes in after setup, so getPayListener returns the
	 * listener the activity registered, and the wrapper forwards to it so the script still gets
	 * every event.
	 */
	private void start() {
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
		setGms(true);
		FoyoOSSDK.getInstance().setInitStatusListener((status, msg) -> statuses.add(status));
		ctrl = Robolectric.buildActivity(AppActivity.class).setup();
		app = ctrl.get();
		OSPayListener game = FoyoOSSDK.getInstance().getPayListener();
		FoyoOSSDK.getInstance().setPayListener(new OSPayListener() {
			public void onSuccess(PayResult r) { heard.add(r.toString()); game.onSuccess(r); }
			// Cancels are forwarded but not recorded, so they never show up in heard.
			public void onCancel() { game.onCancel(); }
			public void onGpStatus(String s) { heard.add(s); game.onGpStatus(s); }
		});
		// Waits up to 2000 ms for the channel to report enabled, so no test pays before billing is
		// ready.
		AppHost.await(() -> GooglePayChannel.getInstance().isEnabled(), 2000);
	}

	@After
	public void stop() {
		// Cleared after every test because the paid test turns it on before start().
		com.google.pay.a.PAID_FOR_TESTS = false;
		sdk.stop();
	}

	private void setGms(boolean on) {
		if (on) {
			PackageInfo p = new PackageInfo();
			p.packageName = GMS;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		} else {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(GMS);
		}
	}

	/**
	 * Logs in, waits up to 10 s for AccountUtils to see the user, then drains pending SDK results
	 * with getSdkRet and clears the recorded bridge calls, so errno() later only finds calls made
	 * after the payment.
	 */
	private void login() {
		ApiClient.getInstance().loginByAuth(app, "101", "id=p1&idToken=t1");
		AppHost.await(AccountUtils::isLoggedIn, 10000);
		AppActivity.getSdkRet();
		Cocos2dxLuaJavaBridge.CALLS.clear();
	}

	private static OSOrderParam order(String goodsId) {
		OSOrderParam o = new OSOrderParam();
		o.setGoodsId(goodsId);
		return o;
	}

	/**
	 * Sends script command 2 with fixed order id cp-1, role r1 and server s1; these come back in
	 * the stub's stored order as ext, roleid and sid.
	 */
	private static void pay(String goodsId) {
		AppActivity.doSdkReq("{\"sdkCmd\":2,\"data\":{\"productId\":\"" + goodsId + "\",\"orderId\":\"cp-1\",\"roleId\":\"r1\",\"serverId\":\"s1\"}}");
	}

	/**
	 * Skips started-for-result intents with a negative request code and returns the first other
	 * one; when the queue is empty the lambda yields null and await polls again, for up to 10 s.
	 */
	private IntentForResult purchase() {
		return AppHost.await(() -> {
			IntentForResult r;
			while ((r = shadowOf(app).getNextStartedActivityForResult()) != null && r.requestCode < 0) ;
			return r;
		}, 10000);
	}

	/**
	 * Polls getSdkRet until a recorded bridge call contains "errno", then keeps only the digits
	 * after it, so a call holding "errno":12 gives 12.
	 */
	private static int errno() {
		String call = AppHost.await(() -> {
			AppActivity.getSdkRet();
			return Cocos2dxLuaJavaBridge.CALLS.stream().filter(c -> c.contains("errno")).findFirst().orElse(null);
		}, 10000);
		return Integer.parseInt(call.replaceAll(".*\"errno\":(\\d+).*", "$1"));
	}

	private static String toast() {
		return AppHost.texts(ShadowToast.getLatestToast().getView()).get(0);
	}

	/**
	 * Blocks until at least i+1 messages have arrived, so heard(1) waits for the second one.
	 */
	private String heard(int i) {
		AppHost.await(() -> heard.size() > i, 10000);
		return heard.get(i);
	}

	/**
	 * Four refusals in a row: pay before login reports a GP status, pay without Play services
	 * shows a dialog, and a second pay while the first is still purchasing only shows a toast.
	 */
	@Test
	@Config(instrumentedPackages = "sandbox.refusals")
	public void payRefusesWithoutLoginOrPlayServicesAndOnRepeatedTap() {
		start();
		FoyoOSSDK.getInstance().pay(order("gem_60"));
		assertEquals("please login first !", heard(0));
		login();
		setGms(false);
		FoyoOSSDK.getInstance().pay(order("gem_60"));
		assertTrue(AppHost.dialogTexts().contains("Please check Google Play services"));
		setGms(true);
		FoyoOSSDK.getInstance().pay(order("gem_60"));
		assertEquals("[Purchasing…]", AppHost.dialogTexts().toString());
		FoyoOSSDK.getInstance().pay(order("gem_60"));
		assertEquals("Purchase in progress, please wait", toast());
	}

	@Test
	@Config(instrumentedPackages = "sandbox.nokey")
	public void noPayKeyReportsInitStatus4AndStartsNoPurchase() {
		// A blank os_google_pay_key is written into the app's manifest metadata before start(), so
		// the first init already sees it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.putString("os_google_pay_key", " ");
		start();
		assertEquals("[4]", statuses.toString());
		login();
		FoyoOSSDK.getInstance().pay(order("gem_60"));
		assertEquals("Google Play billing failed to start", toast());
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	/**
	 * Script pay creates an order on the stub whose key is the developerPayload of the purchase
	 * intent; returning RESULT_OK without the paid flag gives errno 12 and closes the progress
	 * dialog.
	 */
	@Test
	@Config(instrumentedPackages = "sandbox.unpaid")
	public void scriptPayCreatesSignedOrderAndUnpaidPurchaseCancels() {
		start();
		login();
		pay("gem_60");
		assertEquals("[Purchasing…]", AppHost.dialogTexts().toString());
		IntentForResult buy = purchase();
		// The stub holds only the order made by this pay call, because it was started fresh in
		// start().
		Map.Entry<String, Map<String, String>> o = sdk.orders().entrySet().iterator().next();
		assertEquals(o.getKey(), buy.intent.getStringExtra("developerPayload"));
		Map<String, String> p = o.getValue();
		// For gem_60 this gives "gem_60|60 Gems|30.0|TWD|cp-1|s1|r1|": ext carries the script's
		// orderId, and the trailing bar shows cp_oid is empty.
		assertEquals("gem_60|60 Gems|30.0|TWD|cp-1|s1|r1|", p.get("goods_id") + "|" + p.get("goods_name") + "|" + p.get("goods_price")
				+ "|" + p.get("tpp_unit") + "|" + p.get("ext") + "|" + p.get("sid") + "|" + p.get("roleid") + "|" + p.get("cp_oid"));
		assertEquals(32, p.get("sign").length());
		shadowOf(app).receiveResult(buy.intent, Activity.RESULT_OK, null);
		assertEquals(12, errno());
		assertTrue(AppHost.dialogTexts().isEmpty());
	}

	@Test
	@Config(instrumentedPackages = "sandbox.paid")
	public void paidPurchaseIsVerifiedConsumedAndReportedAndRejectedReceiptReachesGpStatus() {
		// Set before start() so the purchase returned later counts as paid; stop() clears it.
		com.google.pay.a.PAID_FOR_TESTS = true;
		start();
		login();
		pay("gem_300");
		IntentForResult buy = purchase();
		shadowOf(app).receiveResult(buy.intent, Activity.RESULT_OK, null);
		assertEquals(11, errno());
		// The purchase intent's developerPayload comes back as platformOrderId in the success
		// result.
		assertEquals("PayResult{goodsId='gem_300', platformOrderId='" + buy.intent.getStringExtra("developerPayload")
				+ "', message='pay success', ext=''}", heard(0));

		// A receipt whose developerPayload the stub never issued; the stub's "order not exist"
		// reaches onGpStatus as the second message, and the "verified" callback is not expected.
		OrderParam forged = new OrderParam();
		forged.purchaseData = "{\"productId\":\"gem_300\",\"developerPayload\":\"OS-none\"}";
		ApiClient.getInstance().verifyGooglePay(app, forged, () -> heard.add("verified"));
		assertEquals("order not exist", heard(1));
	}

	@Test
	@Config(instrumentedPackages = "sandbox.errors")
	public void unknownProductAndOrderErrorReachGpStatus() throws Exception {
		start();
		// A user saved only on the device, unknown to the stub, so the product check fails first
		// and then the user check fails.
		UserInfo stranger = new UserInfo();
		stranger.setUserId("999");
		stranger.setUserType("3");
		AccountUtils.saveUserInfo(stranger);
		AccountUtils.setCurrentUser(stranger);
		FoyoOSSDK.getInstance().pay(order("gem_nope"));
		assertEquals("product id  is No exist", heard(0));
		assertEquals("Product id does not exist", toast());
		// Two seconds and a little more pass before the second pay call.
		Thread.sleep(2100);
		FoyoOSSDK.getInstance().pay(order("gem_60"));
		assertEquals("User does not exist", heard(1));
	}

	@Test
	@Config(instrumentedPackages = "sandbox.destroy")
	public void onDestoryReleasesConnectedBillingClient() {
		start();
		assertTrue(GooglePayChannel.getInstance().isEnabled());
		ctrl.pause().stop().destroy();
		assertFalse(GooglePayChannel.getInstance().isEnabled());
	}
}
