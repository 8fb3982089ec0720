/*
 * Collects an email address and password for account registration and sends them to the server
 * through `ApiClient`, after checking them locally. `onCreate` reads the caller's `fromType2`
 * extra, then binds the views, attaches the click handlers and fills in hints and defaults from
 * `ConfigManager`. The register handler runs its checks in a fixed order: email, then password
 * length, then agreement, then a two-second repeat-tap guard. Other handlers open the agreement
 * URL, toggle password masking, close the whole login flow, or switch to phone registration.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.ToastUtil;

public class OSEmailRegisterActivity extends BaseActivity {

    /**
     * Copied from the `fromType2` extra; the phone-register button opens a new screen only when
     * this is 2.
     */
    private int fromType;
    private EditText accountEdit;
    private Button phoneRegisterButton;
    private EditText passwordEdit;
    private CheckBox agreementCheck;
    private TextView agreementText;
    private ImageView showPwdImage;
    /**
     * Time of the last accepted register tap in milliseconds; starting at 0 lets the first tap
     * always pass.
     */
    private long lastClickTime;
    private boolean passwordVisible = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("fyos_activity_email_register"));
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extras must hold `fromType2`; a missing bundle or key makes unboxing the null value
        // throw a `NullPointerException`.
        fromType = (Integer) bundle.get("fromType2");
        // Views are bound before listeners and defaults are applied, because both later steps read
        // these fields.
        bindViews();
        setListeners();
        fillDefaults();
    }


    private void fillDefaults() {
        String text = getString(ResourceUtil.getStringId("fyos_need_agreement"));
        SpannableString ss = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff9703"));
        // Colors every character except the first and last, so the string needs at least two
        // characters; for a 10-character text the span covers indices 1 to 8.
        ss.setSpan(colorSpan, 1, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(ss);
        accountEdit.setHint(ConfigManager.getInstance().getAccountHint());
        agreementCheck.setChecked(ConfigManager.getInstance().isAgreementAccepted());
        // The phone-register button is hidden entirely (`GONE`) when mobile registration is
        // disabled in the config.
        phoneRegisterButton.setVisibility(ConfigManager.getInstance().isMobileEnabled() ? View.VISIBLE : View.GONE);
    }

    private void bindViews() {
        accountEdit = findViewById(getIdRes("et_account"));
        passwordEdit = findViewById(getIdRes("et_pwd"));
        agreementCheck = findViewById(getIdRes("cb_register_agreement"));
        showPwdImage = findViewById(getIdRes("iv_show_pwd"));
        agreementText = findViewById(getIdRes("tv_agreement"));
        phoneRegisterButton = findViewById(getIdRes("btn_phone_register"));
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
                // The cancel notification is sent before the activity stack is cleared, while the
                // screens still exist.
                notifyLoginCancel();
                ActivityStack.getInstance().finishAll();
            }
        });

        findViewById(getIdRes("btn_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountEdit.getText().toString().trim().replace(" ", "");
                String password = passwordEdit.getText().toString().trim();
                if (!CommonUtil.isValidEmail(account) || TextUtils.isEmpty(account)) {
                    ToastUtil.showCustomToast(getString(getStringId("fyos_account_is_not_email")));
                    return;
                }
                int length = password.length();
                // The length is counted after trimming: "  abcde " becomes 5 characters and is
                // rejected, while 6 to 20 characters pass.
                if (TextUtils.isEmpty(password) || length < 6 || length > 20) {
                    ToastUtil.showCustomToast(getString(getStringId("fyos_input_correct_pwd")));
                    return;
                }
                if (!agreementCheck.isChecked()) {
                    ToastUtil.showCustomToast(getString(getStringId("fyos_agreement")));
                    return;
                }
                // A tap within two seconds of the last accepted one is dropped without a message;
                // taps at t and t+1500 ms send a single request.
                if (System.currentTimeMillis() - lastClickTime > 2 * 1000) {
                    lastClickTime = System.currentTimeMillis();
                    ApiClient.getInstance().registerByEmail(OSEmailRegisterActivity.this,
                            account, password, agreementCheck.isChecked());
                }
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String agreementContent = ConfigManager.getInstance().getAgreementContent();
                // An empty agreement setting leaves the link inert instead of launching a view
                // intent with an empty URI.
                if ("".equals(agreementContent)) {
                    return;
                }
                Uri uri = Uri.parse(agreementContent);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });

        showPwdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips on every tap, and each tap swaps the eye icon and the input type
                // together so they stay paired.
                if (!passwordVisible) { // show pwd
                    passwordVisible = true;
                    showPwdImage.setImageResource(ResourceUtil.getDrawableId("fyos_pwd_show"));
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {  // hide pwd
                    passwordVisible = false;
                    showPwdImage.setImageResource(ResourceUtil.getDrawableId("fyos_pwd_hide"));
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        findViewById(getIdRes("btn_phone_register")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a caller that passed `fromType2` = 2 gets a new phone-register screen;
                // otherwise this screen closes and the one below it in the back stack reappears.
                if (fromType == 2) {
                    Intent intent = new Intent(activity, OSPhoneRegisterActivity.class);
                    intent.putExtra("fromType", 1);
                    intent.putExtra("fromType2", 2);
                    intent.putExtra("loginType", loginType);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });
    }

}
