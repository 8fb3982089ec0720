/*
 * Runs a phone-number flow that registers an account when fromType is 1 and recovers a password
 * for any other value. The user picks an area code (from ConfigManager or the AreaCodePopup) and
 * enters a phone number. Tapping the send-code button passes the canStartCountDown check, then
 * starts a countdown and requests an SMS code; the serial returned by the server is kept in the
 * static serial field. Tapping next checks the code length, checks the agreement in register mode
 * and limits repeat clicks. It then verifies the code through ApiClient, and on success hands area
 * code, phone, serial and code to OSSettingPwdActivity.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.ToastUtil;
import com.melretec.ossdk.agent.widget.AreaCodePopup;
import com.melretec.ossdk.agent.widget.SendAgainButton;

/**
 * 手机号注册/找回密码 Activity
 */
public class OSPhoneRegisterActivity extends BaseActivity implements AreaCodePopup.SelectionListener {

    private EditText phoneEdit;
    private EditText msgCodeEdit;
    private CheckBox agreementCheck;
    private TextView agreementText;
    private SendAgainButton sendCodeButton;
    /**
     * Static, so it is shared by every instance and keeps its value after this screen closes. It
     * starts empty, is set only by sendCodeListener.onSuccess, and is passed unchanged as serialNo
     * to verification.
     */
    public static String serial = "";
    private TextView titleText;
    private TextView areaCodeText;
    private LinearLayout phoneNumLayout;
    private LinearLayout agreementLayout;
    private Button emailRegisterButton;
    /**
     * Stays 0 when the extra is missing; only 1 selects register mode, so 0 and 2 both give the
     * recovery layout.
     */
    private int fromType = 0;// 1 注册，2 找回密码

    /**
     * Stays 0 unless the "fromType2" extra is present and is an Integer.
     */
    private int secondFromType; // 为 1 时邮箱注册按钮跳转到邮箱注册界面
    /**
     * Time in milliseconds of the last accepted next click; starting at 0 lets the first click
     * through.
     */
    private long lastClickTime;
    private AreaCodePopup areaCodePopup;
    private View rootView;

    /**
     * On success only the serial is kept; the SMS code argument is ignored. On failure the countdown
     * is ended so the button can be pressed again at once.
     */
    private ApiClient.SendCodeCallback sendCodeListener = new ApiClient.SendCodeCallback() {
        @Override
        public void onSuccess(String serialNo, String smscode) {
            serial = serialNo;
        }

        @Override
        public void onError(int code, String msg) {
            ToastUtil.showCustomToast(msg);
            sendCodeButton.finishCountDown();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = getLayoutInflater().inflate(getLayoutRes("fyos_activity_phone_register"), null);
        setContentView(rootView);
        fromType = getIntent().getIntExtra("fromType", 0);
        Bundle bundle = getIntent().getExtras();
        // The instanceof check skips an extra of another type instead of failing the cast.
        if (bundle != null && bundle.get("fromType2") instanceof Integer) {
            secondFromType = (Integer) bundle.get("fromType2");
        }
        areaCodePopup = AreaCodePopup.createAreaCodePopup(this, this);
        // bindViews must run first, because setListeners, updateView and setAgreementText all use
        // the fields it fills.
        bindViews();
        setListeners();
        updateView();
        setAgreementText();
    }

    /**
     * Returns true only when fromType is 1. It is the single switch for the title, the agreement
     * row, the email button, the agreement check and the SMS type.
     */
    private boolean isRegisterMode() {
        if (fromType == 1) {
            return true;
        }
        return false;
    }

    private void updateView() {
        areaCodeText.setText(getStringRes("fyos_area_code"));
        titleText.setText(isRegisterMode() ? ResourceUtil.getStringId("fyos_vip_add") : ResourceUtil.getStringId("fyos_find_pwd_by_phone_num"));
        agreementLayout.setVisibility(isRegisterMode() ? View.VISIBLE : View.GONE);
        emailRegisterButton.setVisibility(isRegisterMode() ? View.VISIBLE : View.GONE);
        agreementCheck.setChecked(ConfigManager.getInstance().isAgreementAccepted());
        // The area code saved in ConfigManager is what the user sees first; it replaces the text
        // set at the top of this method.
        areaCodeText.setText(ConfigManager.getInstance().getAreaCode(this));
    }

    private void bindViews() {
        titleText = findViewById(getIdRes("tv_title"));
        phoneEdit = findViewById(getIdRes("et_phone_num"));
        msgCodeEdit = findViewById(getIdRes("et_msg_code"));
        agreementCheck = findViewById(getIdRes("cb_register_agreement"));
        agreementText = findViewById(getIdRes("tv_agreement"));
        sendCodeButton = findViewById(getIdRes("btn_send_code"));
        areaCodeText = findViewById(getIdRes("tv_area_code"));
        phoneNumLayout = findViewById(getIdRes("ll_phone_num"));
        agreementLayout = findViewById(getIdRes("lin_agreenment"));
        emailRegisterButton = findViewById(getIdRes("btn_email_register"));
    }

    private void setAgreementText() {
        String text = getString(ResourceUtil.getStringId("fyos_need_agreement"));
        SpannableString spanString = new SpannableString(text);
        int color = Color.parseColor("#ff9703");
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(color);
        // Colours every character except the first and last; for a 10-character string that is
        // indices 1 to 8. The string needs at least two characters, or end is less than start.
        spanString.setSpan(orangeSpan, 1, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spanString);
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

        findViewById(getIdRes("btn_next")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes inner spaces as well as trimming, so "138 0000 0000" becomes
                // "13800000000".
                final String phone = phoneEdit.getText().toString().trim().replace(" ", "");
                final String areaCode = areaCodeText.getText().toString();
                final String smscode = msgCodeEdit.getText().toString().trim();
                if (CommonUtil.isNotEmpty(phone) && !TextUtils.isEmpty(phone)) {
                    int length = smscode.length();
                    // Accepts only codes of 4 to 6 characters: "12345" passes, "123" and "1234567"
                    // show the invalid-code toast.
                    if (TextUtils.isEmpty(smscode) || length > 6 || length < 4) {
                        showToastByKey("fyos_please_input_valid_code");
                        return;
                    }

                    if (isRegisterMode()) {
                        // The agreement box is required only in register mode.
                        if (!agreementCheck.isChecked()) {
                            showToastByKey("fyos_agreement");
                            return;
                        }
                    }
                    // A click within 2000 ms of the last accepted one does nothing. The time is
                    // stored before the request, so slow responses do not allow a second submit.
                    if (System.currentTimeMillis() - lastClickTime > 2000) { // 防止快速连续点击
                        lastClickTime = System.currentTimeMillis();
                        // Uses whatever serial the last successful send stored; it is still empty
                        // if no code was sent.
                        submitVerifyCode(areaCode, phone, serial, smscode);
                    }
                } else {
                    showToastByKey("fyos_account_is_not_phone_num");
                }
            }
        });

        agreementText.setOnClickListener(v -> {
            String url = ConfigManager.getInstance().getAgreementContent();
            // An empty agreement URL leaves the click with no effect.
            if ("".equals(url)) {
                return;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        emailRegisterButton.setOnClickListener(v -> {
            // fromType2 为 1 时跳转到邮箱注册界面，否则返回上一界面
            if (secondFromType == 1) {
                // Passes fromType2 = 1 onward, so the email screen also receives the flag.
                Intent intent = new Intent(activity, OSEmailRegisterActivity.class);
                intent.putExtra("fromType2", 1);
                intent.putExtra("loginType", BaseActivity.loginType);
                startActivity(intent);
            } else {
                finish();
            }
        });

        // SendAgainButton asks canStartCountDown first; only when it returns true is
        // onCountDownStarted called, and that sends the request.
        sendCodeButton.setCountDownListener(new SendAgainButton.CountDownListener() {
            @Override
            public void onCountDownStarted() {
                String phone = phoneEdit.getText().toString().trim().replace(" ", "");
                String areaCode = areaCodeText.getText().toString().trim();
                // SMS type "1" is sent in register mode and "3" otherwise. The phone is stripped
                // of inner spaces, as verification strips it.
                ApiClient.getInstance().sendSmsCode(activity,isRegisterMode() ? "1" : "3", areaCode, phone, sendCodeListener);
            }

            @Override
            public void onCountDownFinished() {
            }

            @Override
            public boolean canStartCountDown() {
                // Returning false shows the not-a-phone-number toast and keeps the countdown from
                // starting.
                String num = phoneEdit.getText().toString().trim().replace(" ", "");
                if (CommonUtil.isNotEmpty(num) && !TextUtils.isEmpty(num)) {
                    return true;
                } else {
                    showToastByKey("fyos_account_is_not_phone_num");
                }
                return false;
            }

            @Override
            public void onSendBlocked() {
                showToastByKey("fyos_please_input_valid_num");
            }
        });
        areaCodeText.setOnClickListener(v -> {
            // The popup width is set to match the phone row on each show, because the row's width
            // is known only after layout.
            areaCodePopup.setWidth(phoneNumLayout.getWidth());
            areaCodePopup.showAsDropDown(phoneNumLayout);
            areaCodePopup.update();
        });
    }

    /**
     * Success opens OSSettingPwdActivity with all four inputs plus fromType and loginType, and
     * leaves this screen on the stack. Failure shows the server's message.
     */
    private void submitVerifyCode(final String areaCode, final String mobile, final String serialNo, final String smscode) {
        ApiClient.getInstance().verifySmsCode(activity,areaCode, mobile, serialNo, smscode, new ApiClient.VerifyCodeCallback() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(activity, OSSettingPwdActivity.class);
                intent.putExtra("fromType", fromType);
                intent.putExtra("areaCode", areaCode);
                intent.putExtra("mobile", mobile);
                intent.putExtra("serial", serialNo);
                intent.putExtra("smscode", smscode);
                intent.putExtra("loginType", BaseActivity.loginType);
                startActivity(intent);
            }

            @Override
            public void onError(String msg) {
                showToast(msg);
            }
        });
    }

    @Override
    public void onAreaCodeSelected(String name, String areaCode) {
        // The view is looked up again from rootView rather than relying on the field, which
        // onDestroy sets to null.
        areaCodeText = rootView.findViewById(getIdRes("tv_area_code"));
        areaCodeText.setText(areaCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        areaCodeText = null;
    }

    @Override
    public void onUserSelected(UserInfo user) {

    }
}
