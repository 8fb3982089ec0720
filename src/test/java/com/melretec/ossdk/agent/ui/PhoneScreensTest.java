/*
 * Robolectric tests that drive the phone-number account screens by tapping and typing into real
 * activity views. They cover registering with an SMS code, logging in by phone, password recovery
 * by phone or by email, and the quick-login screen. Helpers chain the screens in the order the app
 * opens them (chooser, phone login, register, set password), and each step returns the next
 * activity, so a test can start at any point. Results are read from toasts, view text and the
 * login event string, which has the form login:<number>:<json>. registerPhone leaves a stored
 * account behind, and the login and quick-login tests build on it.
 */
package com.melretec.ossdk.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.ResourceUtil;

import org.cocos2dx.lua.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


public class PhoneScreensTest extends AccountScreensBase {
	/**
	 * Sets the SIM country to hk before each test. The register screen then opens with +852 as its
	 * area code, which the first test checks and the stored numbers later carry.
	 */
	@Before
	public void simInHongKong() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("hk");
	}

	private OSPhoneLoginActivity phoneLogin() {
		OS3LoginActivity chooser = chooser();
		tap(chooser, "rl_phone_login");
		return next(chooser, OSPhoneLoginActivity.class);
	}

	/**
	 * Sends a code for the given number and returns the code text from the server's SMS record.
	 * The earlier record is kept by reference, so the poll only accepts a newer array. That
	 * array's first entry must also match the register screen's serial, which ties the message to
	 * this request and not to an earlier screen.
	 */
	private String sendCode(OSPhoneRegisterActivity reg, String phone) {
		String[] before = sdk.lastSms();
		type(reg, "et_phone_num", phone);
		tap(reg, "btn_send_code");
		return AppHost.await(() -> {
			String[] sms = sdk.lastSms();
			// A null answer means no matching SMS has arrived yet.
			return sms == before || !sms[0].equals(OSPhoneRegisterActivity.serial) ? null : sms[1];
		}, 5000);
	}

	/**
	 * Relies on the agreement box being checked by default; the register test shows that a cleared
	 * box stops this step with a toast.
	 */
	private OSSettingPwdActivity toPassword(OSPhoneRegisterActivity reg, String phone) {
		type(reg, "et_msg_code", sendCode(reg, phone));
		tap(reg, "btn_next");
		return next(reg, OSSettingPwdActivity.class);
	}

	private OSPhoneRegisterActivity phoneRegister() {
		OSPhoneLoginActivity login = phoneLogin();
		tap(login, "btn_register");
		return next(login, OSPhoneRegisterActivity.class);
	}

	/**
	 * Registers with password secret1, which the login tests later expect to see filled in. The
	 * login event is consumed and the event list cleared, so each test's own awaitEvent sees only
	 * what that test caused.
	 */
	private void registerPhone(String phone) {
		OSSettingPwdActivity pwd = toPassword(phoneRegister(), phone);
		type(pwd, "et_pwd", "secret1");
		tap(pwd, "btn_sure");
		awaitEvent();
		ev.clear();
	}

	@Test
	public void phoneRegisterSendsCodeVerifiesItAndRegistersWithPassword() {
		OSPhoneRegisterActivity reg = phoneRegister();
		TextView area = v(reg, "tv_area_code");
		assertEquals("+852", area.getText().toString());
		// Going by these assertions, row 4 of the area-code popup is +65 and row 1 is +852.
		tap(reg, "tv_area_code");
		row(popupList("listView"), 4).performClick();
		assertEquals("+65", area.getText().toString());
		// With the phone field still empty, sending a code is refused with a toast.
		tap(reg, "btn_send_code");
		assertEquals(str("fyos_account_is_not_phone_num"), toast());
		// The space in 8123 4567 is dropped: the login event later reports 81234567.
		String code = sendCode(reg, "8123 4567");
		// The send button turns into a countdown as soon as the code goes out.
		assertEquals("59 " + str("fyos_seconds"), ((TextView) v(reg, "btn_send_code")).getText().toString());
		// A three-digit code is refused locally with a toast.
		type(reg, "et_msg_code", "123");
		tap(reg, "btn_next");
		assertEquals(str("fyos_please_input_valid_code"), toast());
		type(reg, "et_msg_code", code);
		((CheckBox) v(reg, "cb_register_agreement")).setChecked(false);
		tap(reg, "btn_next");
		assertEquals(str("fyos_agreement"), toast());
		((CheckBox) v(reg, "cb_register_agreement")).setChecked(true);
		tap(reg, "btn_next");
		OSSettingPwdActivity pwd = next(reg, OSSettingPwdActivity.class);
		// A five-character password fails the rule; the seven-character secret1 passes.
		type(pwd, "et_pwd", "12345");
		tap(pwd, "btn_sure");
		assertEquals(str("fyos_input_correct_pwd"), toast());
		type(pwd, "et_pwd", "secret1");
		tap(pwd, "btn_sure");
		assertEquals("login:81234567:{\"isVisitor\":false}", awaitEvent());
		assertEquals(str("fyos_phone_register_success"), toast());
		// A successful register closes both the set-password and the register screens.
		assertTrue(pwd.isFinishing() && reg.isFinishing());
	}

	@Test
	public void wrongCodeGetsServerMessageInATextToastAfterACustomOne() {
		// No code is really sent for this number, so the message that appears is the server's own
		// error text and not a local check.
		OSPhoneRegisterActivity reg = phoneRegister();
		tap(reg, "btn_send_code");
		type(reg, "et_phone_num", "81234567");
		type(reg, "et_msg_code", "12345");
		tap(reg, "btn_next");
		AppHost.await(() -> ShadowToast.showedToast("sms code invalid"), 5000);
		assertEquals("sms code invalid", ShadowToast.getTextOfLatestToast());
		// A text toast: on a device, setText on the custom-view toast throws.
		assertNull(ShadowToast.getLatestToast().getView());
	}

	@Test
	public void phoneLoginPopupsFillAndDeleteAndPasswordRulesAndThrottleHold() {
		registerPhone("81234567");
		OSPhoneLoginActivity login = phoneLogin();
		// An empty number is refused with a toast before any login request.
		tap(login, "btn_login");
		assertEquals(str("fyos_account_is_not_phone_num"), toast());
		tap(login, "tv_area_code");
		row(popupList("listView"), 1).performClick();
		assertEquals("+852", ((TextView) v(login, "tv_area_code")).getText().toString());
		// The saved-accounts popup fills in both the number and the stored password of the account
		// that registerPhone made.
		tap(login, "iv_multi_phone");
		row(popupList("listView"), 0).performClick();
		assertEquals("81234567", ((TextView) v(login, "et_phone_num")).getText().toString());
		assertEquals("secret1", ((TextView) v(login, "et_pwd")).getText().toString());
		// Show-password switches the field to the plain text class; the check masks off the
		// variation bits.
		tap(login, "iv_show_pwd");
		assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) v(login, "et_pwd")).getInputType() & InputType.TYPE_MASK_CLASS);
		// Three characters fail the length rule, so no request goes out.
		type(login, "et_pwd", "123");
		tap(login, "btn_login");
		assertEquals(str("fyos_input_correct_pwd"), toast());
		// A well-formed but wrong password reaches the server and comes back as a fail event.
		type(login, "et_pwd", "wrong12");
		tap(login, "btn_login");
		assertEquals("fail:" + str("fyos_pwd_incorrect"), awaitEvent());
		// A second tap right after the failure is throttled with a toast instead of sending a
		// request.
		tap(login, "btn_login");
		assertEquals(str("fyos_click_so_fast"), toast());

		tap(login, "iv_multi_phone");
		ListView list = popupList("listView");
		// Deleting the only stored phone account also clears the quick-login records and empties
		// the popup that is open.
		row(list, 0).findViewById(ResourceUtil.getIdId("iv_delete")).performClick();
		assertTrue(AccountUtils.getPhoneLoginRecords().isEmpty() && AccountUtils.getQuickLoginRecords().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void recoveryResetsPhonePasswordOrSendsEmailOncePerFourSeconds() {
		registerPhone("81234567");
		OSPhoneLoginActivity login = phoneLogin();
		// Forgotten password leads to a chooser between phone and email recovery.
		tap(login, "rela_forget_pwd");
		OSSelectRecoveryModeActivity mode = next(login, OSSelectRecoveryModeActivity.class);
		tap(mode, "rl_phone_reset_pwd");
		// Phone recovery reuses the register screen, with a different title.
		OSPhoneRegisterActivity reg = next(mode, OSPhoneRegisterActivity.class);
		assertEquals(str("fyos_find_pwd_by_phone_num"), ((TextView) v(reg, "tv_title")).getText().toString());
		// This first send has no number; the unregistered-number toast for the next send is the
		// one awaited.
		tap(reg, "btn_send_code");
		type(reg, "et_phone_num", "80000000");
		tap(reg, "btn_send_code");
		assertEquals(str("fyos_phone_num_unregistered"), awaitToast(str("fyos_phone_num_unregistered")));
		// After a refused send the button reads send-again instead of a countdown.
		assertEquals(str("fyos_send_verification_code_again"), ((TextView) v(reg, "btn_send_code")).getText().toString());
		OSSettingPwdActivity pwd = toPassword(reg, "81234567");
		type(pwd, "et_pwd", "newpass1");
		tap(pwd, "btn_sure");
		// Saving the new password returns to the phone login screen, where the new password is
		// then used.
		OSPhoneLoginActivity again = next(pwd, OSPhoneLoginActivity.class);
		assertEquals(str("fyos_phone_reset_pwd_success"), toast());
		type(again, "et_phone_num", "81234567");
		type(again, "et_pwd", "newpass1");
		tap(again, "btn_login");
		assertEquals("login:81234567:{\"isVisitor\":false}", awaitEvent());

		login = phoneLogin();
		tap(login, "rela_forget_pwd");
		mode = next(login, OSSelectRecoveryModeActivity.class);
		tap(mode, "rl_email_reset_pwd");
		OSForgetPasswordActivity forget = next(mode, OSForgetPasswordActivity.class);
		// Email recovery checks for empty input, then for non-email input, before it asks the
		// server.
		tap(forget, "btn_send");
		assertEquals(str("fyos_account_is_empty"), toast());
		type(forget, "et_account", "nobody");
		tap(forget, "btn_send");
		assertEquals(str("fyos_account_is_not_email"), toast());
		type(forget, "et_account", "nobody@mail.com");
		tap(forget, "btn_send");
		awaitToast(str("fyos_email_no_register"));
		// Toasts are cleared so the next check sees only what the repeated send shows.
		ShadowToast.reset();
		tap(forget, "btn_send");
		// The condition never yields a value, so this only lets up to 500 ms pass for a toast to
		// appear. None should appear while the four-second limit holds.
		AppHost.await(() -> null, 500);
		assertNull(toast());
	}

	/**
	 * Starts the SDK login from the game activity; with a stored account this opens the
	 * quick-login screen.
	 */
	private OSQuickLoginActivity quick() {
		FoyoOSSDK.getInstance().login(game);
		return next(game, OSQuickLoginActivity.class);
	}

	/**
	 * Compares drawable constant states to tell which icon sits left of the account text, because
	 * drawables loaded from one resource share one state.
	 */
	private void assertIcon(TextView account, String name) {
		assertEquals(account.getContext().getDrawable(ResourceUtil.getDrawableId(name)).getConstantState(),
				account.getCompoundDrawables()[0].getConstantState());
	}

	@Test
	public void quickLoginSwitchesDeletesLogsInAndSendsExpiredAccountToItsLoginScreen() {
		registerPhone("81234567");
		registered("eve@mail.com");
		OSQuickLoginActivity quick = quick();
		TextView account = v(quick, "tv_account");
		// The email account, registered last, is the one shown.
		assertEquals("eve@mail.com", account.getText().toString());
		assertIcon(account, "fyos_icon_email");
		tap(quick, "iv_multi_account");
		ListView list = popupList("lv_userlist");
		// The popup holds a single row, the phone account.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(row(list, 0), 0, 0);
		// A phone account is shown with its area code, unlike the bare number in the login event.
		assertEquals("+85281234567", account.getText().toString());
		assertIcon(account, "fyos_phone");
		tap(quick, "btn_login");
		assertEquals("login:81234567:{\"isVisitor\":false}", awaitEvent());
		assertTrue(quick.isFinishing());

		quick = quick();
		tap(quick, "iv_multi_account");
		// Deleting the row, which is now the email account, leaves the phone record and keeps it
		// on screen.
		row(popupList("lv_userlist"), 0).findViewById(ResourceUtil.getIdId("iv_delete")).performClick();
		assertEquals(1, AccountUtils.getQuickLoginRecords().size());
		assertEquals("+85281234567", ((TextView) v(quick, "tv_account")).getText().toString());

		// Saving the phone record with a bad token makes the next quick login fail as expired.
		UserInfo phone = AccountUtils.getQuickLoginRecords().get(0);
		phone.setToken("stale");
		AccountUtils.addAccount(phone);
		quick = quick();
		tap(quick, "btn_login");
		// An expired account goes to its own login screen, with the number filled in without the
		// area code.
		OSPhoneLoginActivity login = next(quick, OSPhoneLoginActivity.class);
		assertEquals(str("fyos_login_expired"), toast());
		assertEquals("81234567", ((TextView) v(login, "et_phone_num")).getText().toString());
		// Back is consumed on that screen: the quick-login screen finishes and the login screen
		// stays.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(quick.isFinishing() && !login.isFinishing());
	}
}
