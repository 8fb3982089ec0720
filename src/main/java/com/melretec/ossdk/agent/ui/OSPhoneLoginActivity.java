/*
 * Phone-number login screen with two drop-down popups, one for area codes and one for saved phone
 * accounts. `onCreate` binds the views, attaches the listeners, then builds the popups and loads
 * the defaults from `ConfigManager` and `AccountUtils`. Choosing an entry in a popup comes back
 * through the `AreaCodePopup` callbacks, which fill in the area code, phone and password fields.
 * Deleting an entry removes it from both stored record lists and notifies `ListenerRegistry`.
 * Leaving by the back or close icon returns to `OS3LoginActivity` instead of cancelling the login.
 * When an existing user is passed in, the hardware back key is swallowed.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.observer.ListenerRegistry;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.Logger;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.widget.AreaCodePopup;

import java.util.List;

public class OSPhoneLoginActivity extends BaseActivity implements AreaCodePopup.DeleteListener,
        AreaCodePopup.SelectionListener {

    private LinearLayout phoneLayout;
    private TextView areaCodeText;
    private CheckBox rememberPwdCheck;
    private ImageView showPwdImage;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private ImageView multiPhoneImage;
    private ImageView backImage;
    /**
     * Set only from the `currUserInfo` extra; while it is non-null, the back key is blocked.
     */
    private UserInfo currUser;
    private AreaCodePopup areaPopup;
    private AreaCodePopup userPopup;
    /**
     * Starts true, so the first tap on the eye icon reveals the password.
     */
    private boolean passwordHidden = true;
    private List<UserInfo> userList;
    /**
     * Time of the last accepted login in milliseconds; starting at 0 lets the first attempt
     * through.
     */
    private long lastLoginTime = 0L;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_phone_login"));
        bindViews();
        setListeners();
        initPopupsAndDefaults();
    }

    private void initPopupsAndDefaults() {
        // Both popups report back to this activity, so they are built only after the listeners and
        // views exist.
        areaPopup = AreaCodePopup.createAreaCodePopup(this, this);
        userList = AccountUtils.getPhoneLoginRecords();

        userPopup = AreaCodePopup.createUserPopup(this, userList, this, this);
        rememberPwdCheck.setChecked(ConfigManager.getInstance().isPasswordEnabled());
        areaCodeText.setText(ConfigManager.getInstance().getAreaCode(this));
    }

    private void bindViews() {
        phoneLayout = (LinearLayout) findViewById(getIdRes("ll_phone_num"));
        areaCodeText = (TextView) findViewById(getIdRes("tv_area_code"));
        rememberPwdCheck = (CheckBox) findViewById(getIdRes("ck_savepwd"));
        showPwdImage = (ImageView) findViewById(getIdRes("iv_show_pwd"));
        phoneEdit = (EditText) findViewById(getIdRes("et_phone_num"));
        passwordEdit = (EditText) findViewById(getIdRes("et_pwd"));
        multiPhoneImage = (ImageView) findViewById(getIdRes("iv_multi_phone"));
        backImage = (ImageView) findViewById(getIdRes("iv_back"));
        // The back icon is given the home image, because here it leads to `OS3LoginActivity`
        // rather than the previous screen.
        backImage.setImageResource(ResourceUtil.getDrawableId("fyos_home"));

        Intent intent = getIntent();
        if (intent != null) {
            currUser = (UserInfo) intent.getSerializableExtra("currUserInfo");
            if (currUser != null) {
                // The phone field is pre-filled with the passed user's nickname, not the phone
                // number.
                phoneEdit.setText(currUser.getNickName());
            }
        }
    }

    private void setListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login chooser is started before this activity finishes, so the flow never
                // ends up with no screen.
                openLoginActivity();
                finish();
            }
        });


        findViewById(getIdRes("iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginActivity();
                finish();
            }
        });

        findViewById(getIdRes("btn_register")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OSPhoneRegisterActivity.class);
                intent.putExtra("loginType", loginType);
                // Passes `fromType2` = 1, unlike the email screen, which passes 2 when it opens
                // phone registration.
                intent.putExtra("fromType2", 1);
                intent.putExtra("fromType", 1);
                startActivity(intent);
            }
        });

        findViewById(getIdRes("btn_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                // Only emptiness is checked here, with no phone-number format check; the password
                // must also pass `CommonUtil.isValidPassword`.
                if (!CommonUtil.isNotEmpty(phone) || TextUtils.isEmpty(phone)) {
                    showToastByKey("fyos_account_is_not_phone_num");
                    return;
                }
                if (TextUtils.isEmpty(password) || !CommonUtil.isValidPassword(password)) {
                    showToastByKey("fyos_input_correct_pwd");
                    return;
                }
                // The area code is read from the label text, which the area popup or a selected
                // saved account may have changed.
                String areaCode = areaCodeText.getText().toString();
                // click too fast
                if (System.currentTimeMillis() - lastLoginTime > 2 * 1000) {
                    lastLoginTime = System.currentTimeMillis();
                    ApiClient.getInstance().loginByPhone(activity, areaCode, phone,
                            password, rememberPwdCheck.isChecked());
                    // A statistic event is reported only for login attempts that get past the
                    // repeat-tap guard.
                    ApiClient.getInstance().reportStatistic("104", null, 0);
                } else {
                    Logger.debug("click login too fast");
                    showToastByKey("fyos_click_so_fast");
                }
            }
        });

        findViewById(getIdRes("rela_forget_pwd")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OSSelectRecoveryModeActivity.class);
                intent.putExtra("loginType", loginType);
                startActivity(intent);
            }
        });

        areaCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is resized to the phone row's current width on every open, so it lines
                // up with that row.
                areaPopup.setWidth(phoneLayout.getWidth());
                areaPopup.showAsDropDown(phoneLayout);
                areaPopup.update();
            }
        });

        showPwdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordHidden) {// show pwd
                    showPwdImage.setImageResource(ResourceUtil.getDrawableId("fyos_pwd_show"));
                    passwordHidden = false;
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {// hide pwd
                    showPwdImage.setImageResource(ResourceUtil.getDrawableId("fyos_pwd_hide"));
                    passwordHidden = true;
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        multiPhoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the icon closes an open list instead of reopening it.
                if (userPopup.isShowing()) {
                    userPopup.dismiss();
                } else {
                    hideKeyboard();
                    // reload the saved phone records before showing the list
                    userList = AccountUtils.getPhoneLoginRecords();
                    // With no saved records nothing is shown, and the previous popup is kept.
                    if (!userList.isEmpty()) {
                        // A new popup is built from the reloaded list, so entries added or removed
                        // since the screen opened are shown.
                        userPopup = AreaCodePopup.createUserPopup(activity, userList,
                                OSPhoneLoginActivity.this, OSPhoneLoginActivity.this);
                        userPopup.setWidth(phoneLayout.getWidth());
                        // Making the popup focusable lets it take touches and be dismissed by
                        // outside taps while it is open.
                        userPopup.setFocusable(true);
                        userPopup.showAsDropDown(phoneLayout);
                        userPopup.update();
                    }
                }
            }
        });
    }

    @Override
    public void onAreaCodeSelected(String areaPath, String areaCode) {
        areaCodeText.setText(areaCode);
    }

    @Override
    public void onUserSelected(UserInfo userInfo) {
        String phone = userInfo.getPhoneNum();
        String areaCode = userInfo.getAreaCode();
        areaCodeText.setText(areaCode);
        phoneEdit.setText(phone);
        // The stored password is filled in as well, so a selected account can log in without
        // retyping it.
        passwordEdit.setText(userInfo.getPassword());
    }

    @Override
    public void onDeleteUser(UserInfo userInfo) {
        // The account is dropped from both the phone and the quick-login records, the open list is
        // redrawn, and registered listeners are told to update.
        AccountUtils.removePhoneLoginRecord(userInfo);
        AccountUtils.removeQuickLoginRecord(userInfo);
        userList.remove(userInfo);
        userPopup.refresh();
        ListenerRegistry.getInstance().dispatch();
    }

    private void openLoginActivity() {
        Intent intent = new Intent(activity, OS3LoginActivity.class);
        // Always asks for login type 0, whatever type this screen was started with.
        intent.putExtra("isVisible", false);
        intent.putExtra("loginType", 0);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currUser != null) {
                // Returning true consumes the back key, so a screen opened with a current user
                // cannot be left with hardware back.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
