/*
 * Runs the login, guest, switch-account, logout and back/close flows of the account screens
 * against the stub server. Outcomes are read from the listener events in ev, from toasts and from
 * which activity starts next. guestThroughChooser() opens the chooser through login or switch,
 * taps guest and returns the upgrade screen. Some tests change server replies with sdk.fail and
 * sdk.set, or the ConfigManager initialized flag by reflection.
 */
package com.melretec.ossdk.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.widget.WebViewDialog;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class AccountScreensTest extends AccountScreensBase {
	/**
	 * The chooser finishes on the guest tap, so the upgrade screen is looked for as started from
	 * game, not from the chooser.
	 */
	private OSUpgradeActivity guestThroughChooser(boolean switching) {
		if (switching) {
			FoyoOSSDK.getInstance().switchAccount(game);
		} else {
			FoyoOSSDK.getInstance().login(game);
		}
		OS3LoginActivity chooser = next(game, OS3LoginActivity.class);
		tap(chooser, "tv_guest_login");
		assertTrue(chooser.isFinishing());
		return next(game, OSUpgradeActivity.class);
	}

	@Test
	public void loginWithNoSavedUserOpensChooserAndVipWithRecordsOpensQuickLogin() {
		FoyoOSSDK.getInstance().login(game);
		OS3LoginActivity chooser = next(game, OS3LoginActivity.class);
		tap(chooser, "iv_close");
		assertEquals("cancel", awaitEvent());
		assertTrue(chooser.isFinishing());

		// A saved user marked for quick login and added to the account list makes the next login
		// open quick login with that email shown.
		UserInfo vip = new UserInfo();
		vip.setUserId("1");
		vip.setUserType("1");
		vip.setEmail("a@b.com");
		vip.setPassword("secret1");
		vip.setQuickLogin(true);
		AccountUtils.addAccount(vip);
		AccountUtils.saveUserInfo(vip);
		FoyoOSSDK.getInstance().login(game);
		OSQuickLoginActivity quick = next(game, OSQuickLoginActivity.class);
		assertEquals("a@b.com", ((TextView) v(quick, "tv_account")).getText().toString());
	}

	@Test
	public void savedGuestIsCheckedInBackgroundAndGoesOnOrBackToChooser() throws Exception {
		// The first guest login saves the user; the next login then checks it and goes on to the
		// upgrade screen with a toast of the welcome text, a comma and the nickname.
		tap(guestThroughChooser(false), "btn_later");
		String nick = AccountUtils.getCurrentUser().getNickName();
		ev.clear();
		FoyoOSSDK.getInstance().login(game);
		next(game, OSUpgradeActivity.class);
		assertEquals(str("fyos_welcome") + "," + nick, toast());

		UserInfo saved = AccountUtils.getLastUserInfo();
		// With a token the stub rejects, login falls back to the chooser, reports the
		// token-invalid text as a failure and clears the saved user's quick-login flag.
		saved.setToken("stale");
		AccountUtils.saveUserInfo(saved);
		FoyoOSSDK.getInstance().login(game);
		next(game, OS3LoginActivity.class);
		assertEquals("fail:" + str("fyos_token_invalid"), awaitEvent());
		assertFalse(AccountUtils.getLastUserInfo().isQuickLogin());

		// Both login calls return HTTP 500, so the guest tap reports "netWork error code = 500".
		sdk.fail("user/sdk/v1/cklogin", 500);
		sdk.fail("user/sdk/v1/quick_login", 500);
		FoyoOSSDK.getInstance().login(game);
		tap(next(game, OS3LoginActivity.class), "tv_guest_login");
		assertEquals("fail:netWork error code = 500", awaitEvent());

		// A false initialized flag makes login fail at once; the flag is set back in finally so it
		// is restored even if the assertion fails.
		Field init = ConfigManager.class.getDeclaredField("initialized");
		init.setAccessible(true);
		init.set(null, false);
		try {
			FoyoOSSDK.getInstance().login(game);
			assertEquals("fail:Failed to initialize the interface，please  wait a later", awaitEvent());
		} finally {
			init.set(null, true);
		}
	}

	@Test
	public void guestLoggingInAgainKeepsWhatItsSavedAccountHolds() {
		tap(guestThroughChooser(false), "btn_later");
		UserInfo saved = AccountUtils.getLastUserInfo();
		saved.setPassword("secret1");
		saved.setPhoneNum("61234567");
		saved.setTag(1);
		AccountUtils.saveUserInfo(saved);
		tap(guestThroughChooser(true), "btn_later");
		saved = AccountUtils.getLastUserInfo();
		assertEquals("secret1 61234567 1", saved.getPassword() + " " + saved.getPhoneNum() + " " + saved.getTag());
	}

	@Test
	public void scriptLoginAsGuestGoesThroughUpgradeScreenUnlessBindTipsIsOff() throws Exception {
		// Script command 1 starts the same login; after the upgrade tap the script result is read
		// back from the bridge call, for example "f({...})" is cut between the first '(' and the
		// last character and parsed as JSON.
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		OS3LoginActivity chooser = next(game, OS3LoginActivity.class);
		tap(chooser, "tv_guest_login");
		OSUpgradeActivity upgrade = next(game, OSUpgradeActivity.class);
		assertTrue(v(upgrade, "btn_later").isShown());
		tap(upgrade, "btn_upgrade");
		String nick = AccountUtils.getCurrentUser().getNickName();
		assertEquals("login:" + nick + ":{\"isVisitor\":true}", awaitEvent());
		assertTrue(upgrade.isFinishing() && chooser.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebViewDialog && ShadowDialog.getLatestDialog().isShowing());
		Cocos2dxLuaJavaBridge.CALLS.clear();
		AppActivity.getSdkRet();
		String call = AppHost.await(() -> Cocos2dxLuaJavaBridge.CALLS.stream().filter(c -> c.contains("errno")).findFirst().orElse(null), 2000);
		JSONObject ret = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1)).getJSONObject("data");
		assertEquals(1, ret.getInt("sdkCmd"));
		ret = ret.getJSONObject("data");
		assertEquals(1, ret.getInt("errno"));
		assertEquals(nick, ret.getString("nickName"));

		// With bind tips switched to "0" on the stub and the config refreshed, guest login through
		// switch ends at once with a switch event and no upgrade screen starts within 300 ms.
		sdk.set("bindtips", "0");
		ApiClient.getInstance().reportDeviceInfo(game);
		AppHost.await(() -> ConfigManager.getInstance().getBindTips().equals("0"), 5000);
		FoyoOSSDK.getInstance().switchAccount(game);
		tap(next(game, OS3LoginActivity.class), "lin_quest_login_container");
		assertTrue(awaitEvent().startsWith("switch:Guest"));
		assertNull(AppHost.await(() -> org.robolectric.Shadows.shadowOf(game).getNextStartedActivity(), 300));
	}

	@Test
	public void switchAccountGoesToSwitchListenerAndLogoutClearsUserAndFloatBall() {
		tap(guestThroughChooser(true), "btn_later");
		assertTrue(awaitEvent().startsWith("switch:Guest"));
		assertTrue(FoyoOSSDK.getInstance().getFloatView().isFloatShown());
		FoyoOSSDK.getInstance().logout();
		assertEquals("logout", awaitEvent());
		assertNull(AccountUtils.getCurrentUser());
		assertFalse(FoyoOSSDK.getInstance().getFloatView().isFloatShown());
	}

	@Test
	public void backAndCloseUnwindScreensAndNotifyCancelToTheModesListener() {
		FoyoOSSDK.getInstance().switchAccount(game);
		OS3LoginActivity chooser = next(game, OS3LoginActivity.class);
		assertEquals(View.INVISIBLE, v(chooser, "iv_back").getVisibility());
		tap(chooser, "rl_phone_login");
		OSPhoneLoginActivity phone = next(chooser, OSPhoneLoginActivity.class);
		tap(phone, "iv_close");
		Intent home = shadowOf(phone).getNextStartedActivity();
		assertEquals(OS3LoginActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(phone.isFinishing() && ev.isEmpty());
		tap(chooser, "rl_email_login");
		OSEmailLoginActivity email = next(chooser, OSEmailLoginActivity.class);
		tap(email, "rela_forget_pwd");
		OSSelectRecoveryModeActivity mode = next(email, OSSelectRecoveryModeActivity.class);
		tap(mode, "iv_back");
		assertTrue(mode.isFinishing() && !email.isFinishing());
		tap(email, "btn_register");
		OSEmailRegisterActivity reg = next(email, OSEmailRegisterActivity.class);
		tap(reg, "iv_close");
		assertEquals("switchCancel", awaitEvent());
		assertTrue(chooser.isFinishing() && email.isFinishing() && reg.isFinishing());
	}
}
