/*
 * Tests the JsBridge that the float-ball menu's WebView exposes as "OSJs", calling its js_ methods
 * directly as the page would. It uses FloatBallTest's helpers to start the app, log in and open
 * the menu, and FloatBallTest.stop in @After to tear all of that down. The first test covers the
 * page's calls into language, area codes, the browser, account updates and the chooser. The second
 * covers the upgrade flow and how bind statuses reach OSBindingListener.
 */
package com.melretec.ossdk.agent.bridge;

import static com.melretec.ossdk.agent.widget.FloatBallTest.menuWeb;
import static com.melretec.ossdk.agent.widget.FloatBallTest.startAndLogin;
import static com.melretec.ossdk.agent.widget.FloatBallTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSBindingListener;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.response.ResponseHandler;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.widget.FloatBallTest;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	@After
	public void tearDown() {
		FloatBallTest.stop();
	}

	private static JsBridge page() {
		// Each call opens the menu again and takes the bridge registered under "OSJs" on the
		// menu's WebView. This is needed after any step that closes the menu.
		tap();
		return (JsBridge) shadowOf(menuWeb()).getJavascriptInterface("OSJs");
	}

	@Test
	public void pageCallsReachAccountLanguageCodesBrowserAndChooser() throws Exception {
		AppActivity game = startAndLogin("btn_later");
		JsBridge js = page();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("0", js.js_getLanguageSetting());
		JSONArray codes = new JSONArray(js.js_getAreaCodeJson());
		// Six area codes are expected, starting with +86.
		assertEquals(6, codes.length());
		assertEquals("+86", codes.getJSONObject(0).getString("code"));

		// An empty URL must be ignored: no activity starts and the menu stays open. A real URL
		// opens an ACTION_VIEW intent and closes the menu.
		js.js_openOtherWebPage("");
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(menu.isShowing());
		js.js_openOtherWebPage("https://help.example.org/faq");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://help.example.org/faq", view.getDataString());
		assertFalse(menu.isShowing());

		js = page();
		js.js_closeFloatView();
		assertFalse(menu.isShowing());

		js = page();
		String id = AccountUtils.getCurrentUser().getUserId();
		js.js_updateUserInfo("{\"unionid\":7,\"token\":\"t2\",\"email\":\"kim@example.org\",\"phone_code\":\"+852\",\"mobile\":\"61234567\",\"password\":\""
				+ Base64.encodeToString("s3cr\u00e9t".getBytes("UTF-8"), Base64.DEFAULT).trim() + "\",\"upgradeType\":\"2\"}");
		// The update must reach the current user, the last user and the first quick-login record
		// alike, while each keeps its user id.
		for (UserInfo u : new UserInfo[]{AccountUtils.getCurrentUser(), AccountUtils.getLastUserInfo(), AccountUtils.getQuickLoginRecords().get(0)}) {
			assertEquals(id, u.getUserId());
			assertEquals("t2", u.getToken());
			assertEquals("kim@example.org", u.getEmail());
			assertEquals("61234567", u.getPhoneNum());
			assertEquals("s3cr\u00e9t", u.getPassword());
		}
		assertEquals(0, AccountUtils.getCurrentUser().getTag());

		js.js_switchAccount();
		// Switching accounts starts the chooser with loginType 1 and closes the menu.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(OS3LoginActivity.class.getName(), chooser.getComponent().getClassName());
		assertEquals(1, chooser.getIntExtra("loginType", 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A global config answer with only a code and a message is expected to leave the area
		// codes empty, as "{}".
		ResponseHandler.handleGlobalConfig(game, null, "{\"code\":1,\"message\":\"success\"}");
		assertEquals("{}", js.js_getAreaCodeJson());
		ApiClient.getInstance().reportDeviceInfo(game);
		// Reporting the device info again is awaited until the agreement URL points back at the
		// server.
		AppHost.await(() -> ConfigManager.getInstance().getAgreementContent().startsWith(FloatBallTest.sdk.baseUrl()), 5000);
	}

	@Test
	public void upgradeOpensMenuWithUpgradePendingAndBindStatusReachesListenerOncePerBind() {
		List<String> binds = new ArrayList<>();
		// The listener is set before anything starts, so the first upgrade, made before login, is
		// heard as "please  login".
		FoyoOSSDK.getInstance().setBindingListener(new OSBindingListener() {
			@Override
			public void bindSuccess() {
				binds.add("ok");
			}

			@Override
			public void bindFailed(String msg) {
				binds.add(msg);
			}
		});
		FloatBallTest.start();
		FoyoOSSDK.getInstance().upgrade();
		shadowOf(Looper.getMainLooper()).idle();
		// Logging in through btn_upgrade opens the menu with the upgrade still pending.
		FloatBallTest.login("btn_upgrade");
		WebView web = menuWeb();
		// The page's upgrade call must wait until the page has finished loading.
		assertNull(shadowOf(web).getLastEvaluatedJavascript());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("javascript:__openUpgradeType__()", shadowOf(web).getLastEvaluatedJavascript());
		JsBridge js = (JsBridge) shadowOf(web).getJavascriptInterface("OSJs");
		js.js_bindStatus("0");
		// Two "0" statuses in a row must give only one "ok"; another upgrade call is needed before
		// the next status is reported.
		js.js_bindStatus("0");
		FoyoOSSDK.getInstance().upgrade();
		js.js_bindStatus("1");
		FoyoOSSDK.getInstance().upgrade();
		js.js_bindStatus("2");
		FloatBallTest.game.pause().stop().destroy();
		FloatBallTest.game = null;
		// With the game destroyed and cleared, upgrade again answers "please  login".
		FoyoOSSDK.getInstance().upgrade();
		assertEquals(List.of("please  login", "ok", "bind Failed", "cancel bind", "please  login"), binds);
	}
}
