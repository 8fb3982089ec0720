/*
 * Offers one-tap login with a saved account. Records come from AccountUtils.getQuickLoginRecords,
 * and the first is shown by default. When more than one exists, a popup list lets the user switch
 * the current account. The throttled login button checks the stored user id and token through
 * ApiClient. Success passes to LoginNotifier; failure sends the user to the email or phone login
 * screen with that account and closes this one. A listener registered with ListenerRegistry
 * reloads the records when fired and closes the screen when none remain. It is removed in
 * onDestroy.
 */
package com.melretec.ossdk.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.account.AccountAdapter;
import com.melretec.ossdk.agent.listener.OSCheckLoginListener;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.observer.Listener;
import com.melretec.ossdk.agent.observer.ListenerRegistry;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.LoginNotifier;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.SdkConfig;
import com.melretec.ossdk.agent.util.ToastUtil;

import java.util.List;

/**
 * 快速登录界面
 */
public class OSQuickLoginActivity extends BaseActivity {
    private ListView userListView;
    private TextView accountText;
    /**
     * Reloaded each time the display is refreshed and each time the popup opens; popup positions
     * index into this list.
     */
    private List<UserInfo> userList;
    /**
     * Null while no record has been loaded; the login button and icon update return early in that
     * case.
     */
    private UserInfo currentUser;
    private ImageView multiAccountButton;
    private PopupWindow popupWindow;
    private AccountAdapter userAdapter;
    private ImageView backButton;
    private RelativeLayout accountLayout;
    private long lastClickTime = 0;
    /**
     * Set from the required "isVisible" extra; false hides the back button but keeps its space
     * (INVISIBLE).
     */
    private boolean isVisible;// 控制返回按钮是否可见
    private Listener sessionListener;

    /**
     * Every caller of start supplies the "isVisible" extra that onCreate casts without a null
     * check.
     */
    public static void start(Activity activity, int type, boolean isVisible) {
        Intent intent = new Intent(activity, OSQuickLoginActivity.class);
        intent.putExtra("loginType", type);
        intent.putExtra("isVisible", isVisible);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("fyos_activity_quick_login"));
        // getExtras() and a boolean "isVisible" must both be present; a missing value makes the
        // unboxing cast throw.
        isVisible = (boolean) getIntent().getExtras().get("isVisible");
        // findViews must come before bindListeners, which sets listeners on backButton and
        // multiAccountButton. The popup is used only inside click handlers, so initPopup may run
        // after.
        findViews();
        bindListeners();
        initPopup();
        refreshView();
    }

    /**
     * Also run from sessionListener, so each event resets the selection to the first saved record.
     */
    private void refreshView() {
        if (isVisible) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        userList = AccountUtils.getQuickLoginRecords();
        if (!userList.isEmpty()) {
            currentUser = userList.get(0);//默认显示第一个用户
            updateAccountText();
        }
        updateAccountIcon();
        accountText.setHint("");
    }

    private void updateAccountText() {
        // Tag 0 shows the email. Tag 1 joins area code and number with no separator, so "86" and
        // "13800000000" display as "8613800000000". Any other tag leaves the text as it was.
        if (currentUser.getTag() == 0) {
            accountText.setText(currentUser.getEmail());
        } else if (currentUser.getTag() == 1) {
            accountText.setText(currentUser.getAreaCode() + currentUser.getPhoneNum());
        }
    }

    private void updateAccountIcon() {
        if (currentUser ==null) { return; }
        // Tag 0 gets the email icon and every other tag the phone icon. setBounds is needed
        // because setCompoundDrawables draws a drawable only with bounds already set.
        Drawable drawable = currentUser.getTag() == 0 ? getResources().getDrawable(ResourceUtil.getDrawableId("fyos_icon_email")) : getResources().getDrawable(ResourceUtil.getDrawableId("fyos_phone"));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        accountText.setCompoundDrawables(drawable, null, null, null);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OSQuickLoginActivity.this.finish();
            }
        });

        findViewById(getIdRes("iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel is reported only when the SDK has a login listener; all SDK
                // activities are finished either way.
                OSLoginListener loginListener = FoyoOSSDK.getInstance().getLoginListener();
                if (loginListener != null) {
                    loginListener.osLoginCancel();
                } else {
                    Log.e("OSSDK", "osLoginListener is null");
                }
                ActivityStack.getInstance().finishAll();
            }
        });

        findViewById(getIdRes("btn_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentUser == null) { return; }
                // Clicks within 2000 ms of the last accepted one are ignored. Statistic "104" is
                // reported only for an accepted click.
                if (System.currentTimeMillis() - lastClickTime > 2000) {
                    lastClickTime = System.currentTimeMillis();
                    quickLogin(currentUser.getUserId(), currentUser.getToken());
                    ApiClient.getInstance().reportStatistic("104", null, 0);
                }
            }
        });

        findViewById(getIdRes("rela_other_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, OS3LoginActivity.class);
                intent.putExtra("isVisible", true);
                intent.putExtra("loginType", 0);
                // Request code 1000 is matched in onActivityResult.
                startActivityForResult(intent, 1000);
            }
        });

        multiAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    userList = AccountUtils.getQuickLoginRecords();
                    // The list opens only with two or more records; with one there is nothing to
                    // switch to. The adapter is built once, and later opens refresh its selected
                    // user and data.
                    if (userList.size() > 1) {
                        if (userAdapter == null) {
                            userAdapter = new AccountAdapter(activity, currentUser, 3);
                            userAdapter.setPopupWindow(popupWindow);
                            userAdapter.setUsers(userList);
                            userListView.setAdapter(userAdapter);
                        } else {
                            userAdapter.setSelectedUser(currentUser);
                            userAdapter.setUsers(userList);
                            userAdapter.notifyDataSetChanged();
                        }
                        // The popup width follows the account row, overriding the 90 given in
                        // initPopup.
                        popupWindow.setWidth(accountLayout.getWidth());
                        popupWindow.setFocusable(true);
                        popupWindow.showAsDropDown(accountLayout);
                        popupWindow.update();
                    }
                }
            }
        });

        // When the registry fires, an empty record list closes the screen; otherwise the display
        // is rebuilt from the new records.
        sessionListener = new Listener() {
            @Override
            public void onEvent() {
                List<UserInfo> records = AccountUtils.getQuickLoginRecords();
                if (records.isEmpty()) {
                    activity.finish();
                } else {
                    refreshView();
                }
            }
        };
        ListenerRegistry.getInstance().addListener(sessionListener);
    }

    private void quickLogin(String userId, String token) {
        if (currentUser != null) {
            // Sends the saved password and tag along with the id and token; nothing happens when
            // no account is selected.
            ApiClient.getInstance().checkLogin(activity,userId, token, currentUser.getPassword(), currentUser.getTag(), new OSCheckLoginListener() {
                @Override
                public void checkSuccess(LoginRequest loginRequest) {
                    LoginNotifier.checkVipAndLogin(activity);
                    // Statistic "105" is reported after the VIP check and login hand-off has been
                    // started.
                    ApiClient.getInstance().reportStatistic("105", null, 0);

                }
                @Override
                public void checkFailed() {
                    ToastUtil.showCustomToast(ResourceUtil.getString("fyos_login_expired"));
                    // A nickname containing "@" is treated as an email account and opens
                    // OSEmailLoginActivity with fromType 1. Anything else opens
                    // OSPhoneLoginActivity with fromType 0. Both paths set SdkConfig.logLimit to
                    // 49 and pass the current account.
                    if (currentUser.getNickName().contains("@")) {//邮箱用户
                        SdkConfig.logLimit = 49;
                        Intent intent = new Intent(activity, OSEmailLoginActivity.class);
                        intent.putExtra("loginType", BaseActivity.loginType);
                        intent.putExtra("fromType", 1);
                        intent.putExtra("currUserInfo", currentUser);
                        startActivity(intent);
                    } else {//手机用户
                        SdkConfig.logLimit = 49;
                        Intent intent = new Intent(activity, OSPhoneLoginActivity.class);
                        intent.putExtra("loginType", BaseActivity.loginType);
                        intent.putExtra("fromType", 0);
                        intent.putExtra("currUserInfo", currentUser);
                        startActivity(intent);
                    }
                    // This screen is closed through ActivityStack once the login screen has been
                    // started.
                    ActivityStack.getInstance().finishActivity(activity);
                }
            });
        }
    }

    private void findViews() {
        backButton = findViewById(getIdRes("iv_back"));
        multiAccountButton = findViewById(getIdRes("iv_multi_account"));
        accountText = findViewById(ResourceUtil.getIdId("tv_account"));
        accountLayout = findViewById(getIdRes("rela_account"));
    }

    private void initPopup() {
        View popupView = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId("fyos_list_user"), null);
        userListView = popupView.findViewById(ResourceUtil.getIdId("lv_userlist"));
        // The 90 width is replaced by the account row's width before every show.
        popupWindow = new PopupWindow(popupView, 90, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that touches outside, with setOutsideTouchable, dismiss
        // the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 透明背景
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // userListView is set once in initPopup, before this listener is attached.
                if (userListView == null) {
                    return;
                }
                // The position indexes userList, which is the same list handed to the adapter when
                // the popup was last opened.
                currentUser = userList.get(position);
                updateAccountIcon();
                updateAccountText();
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 2000 from the other-login screen, opened with code 1000, closes this screen too.
        if (requestCode == 1000 && resultCode == 2000) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the registry from holding and calling this activity after it is
        // gone.
        if (sessionListener != null) {
            ListenerRegistry.getInstance().removeListener(sessionListener);
        }
    }

}
