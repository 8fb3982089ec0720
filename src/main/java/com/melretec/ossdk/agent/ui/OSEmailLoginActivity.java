/*
 * Email login screen: it checks the typed email and password, throttles repeat clicks, and hands
 * valid input to ApiClient.loginByEmail with the save-password choice. A dropdown popup lists
 * saved users and fills both fields from the one tapped. Back and close both reopen
 * OS3LoginActivity with its back arrow hidden. When the start intent carries currUserInfo, the
 * account field is prefilled with its nickname and the hardware back key is swallowed. Other
 * buttons open the register screen and a recovery screen chosen by the mobile flag.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melretec.ossdk.agent.account.AccountAdapter;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.Logger;
import com.melretec.ossdk.agent.util.ResourceUtil;

import java.util.List;

public class OSEmailLoginActivity extends BaseActivity {

    private ImageView backButton;
    private RelativeLayout accountLayout;
    private ListView accountList;
    private EditText accountInput;
    private ImageView showPasswordButton;
    private EditText passwordInput;
    private ImageView multiAccountButton;
    private CheckBox savePasswordCheck;
    private boolean passwordHidden = true;
    /**
     * Starts at 0, so the first click always passes the 2000 ms gap check.
     */
    private long lastLoginClickTime = 0;
    private int fromType = 0; // 来源页面类型，0：手机，1：邮箱
    private List<UserInfo> userInfos;
    private AccountAdapter userAdapter;

    private View popupView;
    private PopupWindow accountPopup;
    private UserInfo currentUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_email_login"));

        Intent intent = getIntent();
        if (intent != null) {
            // currUserInfo is optional; it must be read before initViews, which uses it to prefill
            // the account field.
            this.fromType = intent.getIntExtra("fromType", 0);
            this.currentUser = (UserInfo) intent.getSerializableExtra("currUserInfo");
        }

        // Order matters: initViews finds savePasswordCheck for fillDefaults, and
        // initAccountPopup creates accountPopup and accountList before the multi-account listener
        // uses them.
        initViews();
        initAccountPopup();
        setListeners();
        fillDefaults();
    }

    private void fillDefaults() {
        // The save-password box starts checked only when the config password flag is "1".
        savePasswordCheck.setChecked(ConfigManager.getInstance().isPasswordEnabled());
    }

    private void initViews() {
        savePasswordCheck = (CheckBox) findViewById(getIdRes("ck_savepwd"));
        showPasswordButton = (ImageView) findViewById(getIdRes("iv_show_pwd"));
        accountInput = (EditText) findViewById(getIdRes("et_account"));
        passwordInput = (EditText) findViewById(getIdRes("et_pwd"));
        multiAccountButton = (ImageView) findViewById(getIdRes("iv_multi_account"));
        accountLayout = (RelativeLayout) findViewById(getIdRes("rela_account"));

        backButton = (ImageView) findViewById(getIdRes("iv_back"));
        // The back icon is swapped for fyos_home, and pressing it returns to the chooser screen.
        backButton.setImageResource(ResourceUtil.getDrawableId("fyos_home"));
        if (currentUser != null) { // 设置当前用户信息
            // Prefilled with the nickname, while picking from the popup fills the email instead.
            accountInput.setText(currentUser.getNickName());
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh OS3LoginActivity with isVisible false and loginType 0, then
                // finishes this screen; close does the same.
                backToOS3Login();
                finish();
            }
        });

        findViewById(getIdRes("iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToOS3Login();
                OSEmailLoginActivity.this.finish();
            }
        });

        findViewById(getIdRes("btn_register")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(activity, OSEmailRegisterActivity.class);
                in.putExtra("loginType", loginType);
                // The register screen gets fromType2 = 2 rather than fromType.
                in.putExtra("fromType2", 2);
                startActivity(in);
            }
        });

        findViewById(getIdRes("btn_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // Both inputs are trimmed first; the account must pass isValidEmail and be
                // non-empty, and the password must be non-empty and pass isValidPassword. Each
                // failure shows its own toast.
                if (CommonUtil.isValidEmail(account) && !TextUtils.isEmpty(account)) {
                    if (!TextUtils.isEmpty(password) && CommonUtil.isValidPassword(password)){
                        // Example: a click at t=10000 ms logs in and records 10000; a click at
                        // 11500 (gap 1500) only shows a toast; a click at 12500 (gap 2500) logs in
                        // again.
                        if (System.currentTimeMillis() - lastLoginClickTime > 2000) {
                            lastLoginClickTime = System.currentTimeMillis();
                            ApiClient.getInstance().loginByEmail(activity, account, password, savePasswordCheck.isChecked());
                            // Statistic "104" is reported at click time, right after the login
                            // call, whatever its result.
                            ApiClient.getInstance().reportStatistic("104", null, 0);
                        } else {
                            Logger.debug("click login too fast");
                            showToastByKey("fyos_click_so_fast");
                        }
                    } else {
                        showToastByKey("fyos_input_correct_pwd");
                    }
                } else {
                    showToastByKey("fyos_account_is_not_email");
                }
            }
        });

        findViewById(getIdRes("rela_forget_pwd")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in;
                // With mobile enabled, the user chooses a recovery mode; otherwise the email
                // password reset opens directly.
                if (ConfigManager.getInstance().isMobileEnabled()) {
                    in = new Intent(activity, OSSelectRecoveryModeActivity.class);
                } else {
                    in = new Intent(activity, OSForgetPasswordActivity.class);
                }
                in.putExtra("loginType", loginType);
                startActivity(in);
            }
        });

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordHidden) {
                    showPasswordButton.setImageResource(ResourceUtil.getDrawableId("fyos_pwd_show"));
                    passwordHidden = false;
                    // Showing sets the text class with the visible-password variation; hiding
                    // restores the text class together with the password variation.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    showPasswordButton.setImageResource(ResourceUtil.getDrawableId("fyos_pwd_hide"));
                    passwordHidden = true;
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        multiAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //多账号弹窗加载
                if (accountPopup.isShowing()) {
                    accountPopup.dismiss();
                } else {
                    hideKeyboard();
                    // The user list is reloaded on every open; with no saved users, nothing is
                    // shown.
                    userInfos = AccountUtils.getUserList();
                    if (userInfos.size() > 0) {
                        if (userAdapter == null) {
                            userAdapter = new AccountAdapter(activity, 0);
                            userAdapter.setPopupWindow(accountPopup);
                            userAdapter.setUsers(userInfos);
                            accountList.setAdapter(userAdapter);
                        } else {
                            userAdapter.setUsers(userInfos);
                            userAdapter.notifyDataSetChanged();
                        }

                        // The width is matched to the account row at show time, replacing the 90
                        // px width given at creation.
                        accountPopup.setWidth(accountLayout.getWidth()); // 弹窗宽度和输入框一样
                        accountPopup.setFocusable(true);
                        accountPopup.showAsDropDown(accountLayout);
                        accountPopup.update();
                    }
                }
            }
        });
    }

    private void initAccountPopup() {
        popupView = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId("fyos_list_user"), null);
        accountList = (ListView) popupView.findViewById(ResourceUtil.getIdId("lv_userlist"));
        // 创建PopupWindow实例
        accountPopup = new PopupWindow(popupView, 90, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置透明背景
        accountPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 点击外边可消失
        accountPopup.setOutsideTouchable(true);
        accountPopup.setFocusable(true);
        // 设置ItemClick监听
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (accountList == null) {
                    return;
                }

                // position indexes userInfos, the list loaded when the popup was last opened.
                UserInfo userInfo = userInfos.get(position);
                if (userInfo == null) {
                    return;
                }

                String email = userInfo.getEmail();
                accountInput.setText(email);
                // Fills the saved email and password; the popup then closes.
                passwordInput.setText(userInfo.getPassword());
                accountPopup.dismiss();
            }
        });
        accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void backToOS3Login() {
        Intent in = new Intent(activity, OS3LoginActivity.class);
        in.putExtra("isVisible", false);
        in.putExtra("loginType", 0);
        startActivity(in);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a current user supplied, the back key is consumed and the screen stays; other keys
        // pass through.
        if (currentUser != null) { // 有当前用户信息时屏蔽返回键
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
