/*
 * Asks the server to start a password reset for an email account. `onCreate` sets the layout,
 * binds the account field and then attaches the handlers, in that order, since the send handler
 * reads the field. Sending requires a non-empty, valid email and is limited to one request every
 * four seconds.
 */
package com.melretec.ossdk.agent.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.ToastUtil;

public class OSForgetPasswordActivity extends BaseActivity {

    private EditText accountEdit;
    /**
     * Time of the last accepted send in milliseconds; 0 lets the first send through.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_foget_pwd"));
        bindViews();
        setListeners();
    }

    private void bindViews() {
        accountEdit = findViewById(getIdRes("et_account"));
    }

    private void setListeners() {
        findViewById(getIdRes("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(getIdRes("iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyLoginCancel();
                ActivityStack.getInstance().finishAll();
            }
        });

        findViewById(getIdRes("btn_send")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountEdit.getText().toString().trim();
                // The empty check runs first, so a blank field gets the "empty" message rather
                // than the "not an email" one.
                if (TextUtils.isEmpty(account)) {
                    ToastUtil.showCustomToast(getString(getStringId("fyos_account_is_empty")));
                    return;
                }
                if (!CommonUtil.isValidEmail(account)) {
                    ToastUtil.showCustomToast(getString(getStringId("fyos_account_is_not_email")));
                    return;
                }
                // Requests are at least four seconds apart; a second tap 3 s after the first is
                // ignored without a message.
                if (System.currentTimeMillis() - lastClickTime > 4 * 1000) {
                    lastClickTime = System.currentTimeMillis();
                    ApiClient.getInstance().requestPasswordReset(activity, account);
                }

            }
        });
    }
}
