/*
 * Lets the user choose between phone and email password recovery. Tapping a row ticks its
 * checkbox, clears the other, and opens the matching screen with loginType; the close button
 * reports a cancel and finishes all SDK activities.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.util.ResourceUtil;

/**
 * 选择找回密码方式Activity
 */
public class OSSelectRecoveryModeActivity extends BaseActivity {

    private CheckBox phoneCheck;
    private CheckBox emailCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_select_recovery_mode"));
        phoneCheck = findViewById(getIdRes("cb_phone_verify_code"));
        emailCheck = findViewById(getIdRes("cb_email_code"));
        findViewById(getIdRes("iv_back")).setOnClickListener(v -> finish());

        findViewById(getIdRes("iv_close")).setOnClickListener(view -> {
            notifyLoginCancel();
            ActivityStack.getInstance().finishAll();
        });

        findViewById(ResourceUtil.getIdId("rl_phone_reset_pwd")).setOnClickListener(v -> {
            phoneCheck.setChecked(true);
            emailCheck.setChecked(false);
            Intent intent = new Intent(this, OSPhoneRegisterActivity.class);
            // OSPhoneRegisterActivity treats only fromType 1 as registration, so 2 gives its
            // recovery layout and SMS type "3".
            intent.putExtra("fromType", 2);// 找回密码
            intent.putExtra("loginType", BaseActivity.loginType);
            startActivity(intent);
        });
        findViewById(ResourceUtil.getIdId("rl_email_reset_pwd")).setOnClickListener(v -> {
            phoneCheck.setChecked(false);
            emailCheck.setChecked(true);
            Intent intent = new Intent(this, OSForgetPasswordActivity.class);
            intent.putExtra("loginType", BaseActivity.loginType);
            startActivity(intent);
        });
    }
}
