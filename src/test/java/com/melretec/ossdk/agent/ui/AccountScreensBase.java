/*
 * Shared Robolectric setup and helpers for the account screen tests. startApp() starts a stub
 * SdkServer and wipes saved accounts, the current user and open SDK activities. It then launches
 * AppActivity and waits until the init config shows bind tips "1", mobile enabled and the
 * agreement accepted. It wraps the login listener, forwarding each call to the game's, and
 * replaces the switch-account and logout listeners, so every callback is appended to ev as a short
 * string. Navigation helpers go from login() to the chooser, email login and registration screens,
 * and lookup helpers find views, dialogs, toasts and popups by resource id name through
 * ResourceUtil.
 */
package com.melretec.ossdk.agent.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSLogoutListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class AccountScreensBase {
	protected SdkServer sdk;
	protected AppActivity game;
	/**
	 * Events look like "login:<nick>:<extra>", "fail:<msg>", "cancel", "switch:<nick>",
	 * "switchFail:<msg>", "switchCancel", "logout" and "logoutFail"; awaitEvent consumes them.
	 */
	protected final List<String> ev = new ArrayList<>();

	@Before
	public void startApp() {
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
		// Saved accounts decide whether login opens quick login or the chooser, so the account
		// preferences, current user and activity stack are reset before the game starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("fyos_account", 0).edit().clear().commit();
		AccountUtils.setCurrentUser(null);
		ActivityStack.getInstance().finishAll();
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		ConfigManager c = ConfigManager.getInstance();
		// Tests rely on these config values, for example bind tips "1" makes guest login go
		// through the upgrade screen; setup waits up to 10 s for all four.
		AppHost.await(() -> c.isInitialized() && c.getBindTips().equals("1") && c.isMobileEnabled() && c.isAgreementAccepted(), 10000);
		FoyoOSSDK sdkApi = FoyoOSSDK.getInstance();
		// Read after setup so the wrapper forwards to the listener the activity registered; the
		// switch and logout listeners are replaced outright and forward nothing.
		OSLoginListener script = sdkApi.getLoginListener();
		sdkApi.setLoginListener(new OSLoginListener() {
			public void osLoginSuccess(LoginRequest r) { ev.add("login:" + r.nickName + ":" + r.extra); script.osLoginSuccess(r); }
			public void osLoginFail(String msg) { ev.add("fail:" + msg); script.osLoginFail(msg); }
			public void osLoginCancel() { ev.add("cancel"); script.osLoginCancel(); }
		});
		sdkApi.setSwitchAccountListener(new OSSwitchAccountListener() {
			public void osLoginSuccess(LoginRequest r) { ev.add("switch:" + r.nickName); }
			public void osLoginFail(String msg) { ev.add("switchFail:" + msg); }
			public void osLoginCancel() { ev.add("switchCancel"); }
		});
		sdkApi.setLogoutListener(new OSLogoutListener() {
			public void LogoutSuccess() { ev.add("logout"); }
			public void LogoutFailed() { ev.add("logoutFail"); }
		});
	}

	@After
	public void stopServer() {
		sdk.stop();
	}

	protected <A extends Activity> A next(Activity from, Class<A> type) {
		return AppHost.follow(from, type, 5000);
	}

	/**
	 * Starts login, and if the SDK opened quick login because a saved account exists, taps "other
	 * login" to reach the chooser; otherwise it builds the chooser from the started intent.
	 */
	protected OS3LoginActivity chooser() {
		FoyoOSSDK.getInstance().login(game);
		Intent in = AppHost.await(() -> shadowOf(game).getNextStartedActivity(), 3000);
		if (!in.getComponent().getClassName().equals(OSQuickLoginActivity.class.getName())) {
			return Robolectric.buildActivity(OS3LoginActivity.class, in).setup().get();
		}
		OSQuickLoginActivity quick = Robolectric.buildActivity(OSQuickLoginActivity.class, in).setup().get();
		tap(quick, "rela_other_login");
		return next(quick, OS3LoginActivity.class);
	}

	protected OSEmailLoginActivity emailLogin() {
		OS3LoginActivity chooser = chooser();
		tap(chooser, "rl_email_login");
		return next(chooser, OSEmailLoginActivity.class);
	}

	/**
	 * Submits the form and returns at once; callers check the toast, dialog or event that follows.
	 */
	protected OSEmailRegisterActivity register(String email, String pwd) {
		OSEmailLoginActivity login = emailLogin();
		tap(login, "btn_register");
		OSEmailRegisterActivity reg = next(login, OSEmailRegisterActivity.class);
		type(reg, "et_account", email);
		type(reg, "et_pwd", pwd);
		tap(reg, "btn_login");
		return reg;
	}

	/**
	 * Yields null while no dialog is showing, so await keeps polling for up to 5 s.
	 */
	protected static View dialogView(String id) {
		return AppHost.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing() ? null : d.findViewById(ResourceUtil.getIdId(id));
		}, 5000);
	}

	/**
	 * Registers with password "secret1", closes the success dialog, waits for the resulting login
	 * event and clears ev so later steps start with no events.
	 */
	protected void registered(String email) {
		register(email, "secret1");
		dialogView("iv_close").performClick();
		awaitEvent();
		ev.clear();
	}

	protected static <V extends View> V v(Activity a, String id) {
		return a.findViewById(ResourceUtil.getIdId(id));
	}

	protected static void tap(Activity a, String id) {
		v(a, id).performClick();
		AppHost.await(() -> null, 0);
	}

	protected static void type(Activity a, String id, String text) {
		((TextView) v(a, id)).setText(text);
	}

	protected static String str(String name) {
		return ResourceUtil.getString(name);
	}

	/**
	 * Returns null when no toast has been shown; the text is read from the custom tv_toast view.
	 */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(ResourceUtil.getIdId("tv_toast"))).getText().toString();
	}

	/**
	 * Null while no popup is showing.
	 */
	protected static ListView popupList(String id) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p.getContentView().findViewById(ResourceUtil.getIdId(id)) : null;
	}

	/**
	 * Asks the adapter for a new row view with no view to reuse, so clicks go to that row's own
	 * listeners, not to a view on screen.
	 */
	protected static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	protected String awaitToast(String text) {
		return AppHost.await(() -> text.equals(toast()) ? text : null, 5000);
	}

	/** The newest listener event, once one has come; the events seen so far are then cleared. */
	protected String awaitEvent() {
		String last = AppHost.await(() -> ev.isEmpty() ? null : ev.get(ev.size() - 1), 5000);
		ev.clear();
		return last;
	}
}
