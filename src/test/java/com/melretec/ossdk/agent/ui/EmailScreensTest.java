/*
 * Covers the email registration and email login screens against the stub server: input checks and
 * their toasts, the success dialog, mapped server errors, the password toggle and the
 * saved-account popup. Accounts are made through the base class's register and registered helpers,
 * starting from the account state that startApp() cleared.
 */
package com.melretec.ossdk.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.melretec.ossdk.agent.util.AccountUtils;

import org.cocos2dx.lua.AppHost;
import org.junit.Test;

public class EmailScreensTest extends AccountScreensBase {
	/**
	 * Each bad input is refused with its own toast before anything is sent: a non-email account,
	 * the password "12345" and an unchecked agreement; "secret1" passes.
	 */
	@Test
	public void emailRegisterChecksInputThenShowsSuccessDialogThatEndsLogin() {
		OSEmailRegisterActivity reg = register("ab", "secret1");
		assertEquals(str("fyos_account_is_not_email"), toast());
		type(reg, "et_account", "ann@yahoo.com");
		type(reg, "et_pwd", "12345");
		tap(reg, "btn_login");
		assertEquals(str("fyos_input_correct_pwd"), toast());
		type(reg, "et_pwd", "secret1");
		((CheckBox) v(reg, "cb_register_agreement")).setChecked(false);
		tap(reg, "btn_login");
		assertEquals(str("fyos_agreement"), toast());
		((CheckBox) v(reg, "cb_register_agreement")).setChecked(true);
		tap(reg, "btn_login");
		tap(reg, "btn_login");
		// The success dialog's button starts a view intent for a web address picked from the
		// email's domain, then ends login with a non-visitor login event; no further event comes
		// within 500 ms.
		dialogView("btn_login").performClick();
		Intent mail = shadowOf(reg).getNextStartedActivity();
		assertEquals("http://login.yahoo.com/", mail.getDataString());
		assertEquals("login:ann@yahoo.com:{\"isVisitor\":false}", awaitEvent());
		assertTrue(reg.isFinishing());
		AppHost.await(() -> null, 500);
		assertTrue(ev.isEmpty());
	}

	@Test
	public void takenOrBadEmailShowsToastAndMappedFailure() {
		register("bob@mail.com", "secret1");
		dialogView("iv_close").performClick();
		assertEquals("login:bob@mail.com:{\"isVisitor\":false}", awaitEvent());
		// Registering the same email again gives a failure event and a toast with the same
		// email-exists text.
		register("bob@mail.com", "secret2");
		assertEquals("fail:" + str("fyos_email_exist"), awaitEvent());
		assertEquals(str("fyos_email_exist"), toast());
	}

	@Test
	public void emailLoginRemembersPasswordTogglesItAndUsesSavedAccountsPopup() {
		registered("dan@mail.com");
		registered("cat@mail.com");
		OSEmailLoginActivity login = emailLogin();
		EditText pwd = v(login, "et_pwd");
		tap(login, "iv_show_pwd");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		tap(login, "iv_show_pwd");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

		// The popup lists the latest registered account first, so row 0 is cat, and picking it
		// fills both the account and the saved password.
		tap(login, "iv_multi_account");
		ListView list = popupList("lv_userlist");
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("cat@mail.com", ((EditText) v(login, "et_account")).getText().toString());
		assertEquals("secret1", pwd.getText().toString());

		type(login, "et_pwd", "wrong12");
		tap(login, "btn_login");
		assertEquals("fail:" + str("fyos_pwd_incorrect"), awaitEvent());
		assertEquals(str("fyos_pwd_incorrect"), toast());
		// A second tap right after a failed login is refused with the too-fast toast.
		tap(login, "btn_login");
		assertEquals(str("fyos_click_so_fast"), toast());

		tap(login, "iv_multi_account");
		// Deleting a row removes the account from both the user list and the quick-login records,
		// leaving one.
		row(popupList("lv_userlist"), 0).findViewById(com.melretec.ossdk.agent.util.ResourceUtil.getIdId("iv_delete")).performClick();
		assertEquals(1, AccountUtils.getUserList().size());
		assertEquals(1, AccountUtils.getQuickLoginRecords().size());
		tap(login, "iv_multi_account");
		list = popupList("lv_userlist");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("dan@mail.com", ((EditText) v(login, "et_account")).getText().toString());

		login = emailLogin();
		type(login, "et_account", "cat@mail.com");
		type(login, "et_pwd", "secret1");
		((CheckBox) v(login, "ck_savepwd")).setChecked(false);
		tap(login, "btn_login");
		assertEquals("login:cat@mail.com:{\"isVisitor\":false}", awaitEvent());
		assertEquals("", AccountUtils.getUserList().get(0).getPassword());
	}
}
