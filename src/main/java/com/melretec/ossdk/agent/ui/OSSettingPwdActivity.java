/*
 * Last step of the phone flows: takes the new password and, with the verified area code, phone,
 * serial and SMS code, registers by phone (fromType 1) or resets the password by phone (any other
 * value). ResponseHandler finishes the login or reopens phone login.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;

public class OSSettingPwdActivity extends BaseActivity {

    private int fromType; // 1 注册，其他 找回密码
    private String areaCode;
    private String mobile;
    private String serial;
    private String smscode;
    private EditText passwordEdit;
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_setting_pwd"));
        Intent intent = getIntent();
        // A missing extra gives 0, which takes the reset-password path rather than registration.
        fromType = intent.getIntExtra("fromType", 0);
        areaCode = intent.getStringExtra("areaCode");
        mobile = intent.getStringExtra("mobile");
        serial = intent.getStringExtra("serial");
        smscode = intent.getStringExtra("smscode");

        TextView titleText = findViewById(getIdRes("tv_title"));
        // The title follows the same fromType test as the request chosen on confirm.
        titleText.setText(fromType == 1 ? ResourceUtil.getStringId("fyos_vip_add") : ResourceUtil.getStringId("fyos_find_pwd_by_phone_num"));
        passwordEdit = findViewById(getIdRes("et_pwd"));

        findViewById(getIdRes("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen; the other SDK screens stay open.
                finish();
            }
        });

        findViewById(getIdRes("iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The game's login or switch-account listener hears of the cancel before every SDK
                // screen recorded in ActivityStack is finished.
                notifyLoginCancel();
                ActivityStack.getInstance().finishAll();
            }
        });

        findViewById(getIdRes("btn_sure")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped, so the value checked is the one sent.
                String password = passwordEdit.getText().toString().trim();
                // Validation runs before the click-time check, so a rejected password does not
                // start the two-second wait.
                if (!CommonUtil.isValidPassword(password)) {
                    showToastByKey("fyos_input_correct_pwd");
                    return;
                }
                // 防止快速连续点击
                if (System.currentTimeMillis() - lastClickTime > 2000) {
                    // lastClickTime starts at 0, so the first valid tap always passes; after a tap
                    // at 10000 ms, another at 11500 ms is ignored because only 1500 ms have gone
                    // by.
                    lastClickTime = System.currentTimeMillis();
                    if (fromType == 1) {
                        // activity is this screen, set in BaseActivity.onCreate; the collected
                        // area code, phone, serial and SMS code go along with the new password.
                        ApiClient.getInstance().registerByPhone(activity, areaCode, mobile, serial, smscode, password);
                    } else {
                        ApiClient.getInstance().resetPasswordByPhone(activity, areaCode, mobile, serial, smscode, password);
                    }
                }
            }
        });
    }
}
