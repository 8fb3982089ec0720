/*
 * Login chooser screen that routes to Google, Facebook, guest, email or phone login. Third-party
 * and guest buttons start their login, ask ActivityStack to unwind to OSQuickLoginActivity and
 * close this screen, while email and phone open their own screens on top, passing loginType and a
 * fromType tag. The back arrow's visibility comes from the start intent, and a registry listener
 * hides it once no quick-login records remain; that listener is added in onCreate and removed in
 * onDestroy.
 */
package com.melretec.ossdk.agent.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.login.DeviceLogin;
import com.melretec.ossdk.agent.login.FacebookLogin;
import com.melretec.ossdk.agent.login.GooglePlugin;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.observer.Listener;
import com.melretec.ossdk.agent.observer.ListenerRegistry;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.SdkConfig;

public class OS3LoginActivity extends BaseActivity {

    private View emailLoginView;
    private View phoneLoginView;
    private View centerView;
    private Listener stateListener;

    /**
     * Both extras are read back in setupListeners; isVisible must be present, since it is fetched
     * through get() and unboxed.
     */
    public static void start(Context context, int type, boolean isVisible) {
        Intent intent = new Intent(context, OS3LoginActivity.class);
        intent.putExtra("isVisible", isVisible);
        intent.putExtra("loginType", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_3_login"));

        // setupListeners must run before updatePhoneLoginVisibility, because it is what assigns
        // phoneLoginView; swapping the two calls would dereference null.
        centerView = findViewById(getIdRes("center_occupied"));

        setupListeners();
        updatePhoneLoginVisibility();
    }

    private void updatePhoneLoginVisibility() {
        // The mobile flag "1" shows the phone entry and its spacer; otherwise both are GONE, so
        // they take no layout space.
        if (ConfigManager.getInstance().isMobileEnabled()) {
            centerView.setVisibility(View.VISIBLE);
            phoneLoginView.setVisibility(View.VISIBLE);
        } else {
            centerView.setVisibility(View.GONE);
            phoneLoginView.setVisibility(View.GONE);
        }
    }

    private void returnToQuickLogin() {
        // Called right after each third-party or guest login is started, before this screen
        // finishes.
        ActivityStack.getInstance().finishToActivity(OSQuickLoginActivity.class);
    }

    private void setupListeners() {
        ImageView backView = (ImageView) findViewById(getIdRes("iv_back"));
        // A missing extra makes the unboxing cast throw. INVISIBLE keeps the arrow's space,
        // whereas the later listener uses GONE and removes it.
        backView.setVisibility((boolean) getIntent().getExtras().get("isVisible") ? View.VISIBLE : View.INVISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back notifies a cancel and closes only this screen; the close button below
                // notifies too but finishes every screen held by ActivityStack.
                OS3LoginActivity.this.notifyLoginCancel();
                OS3LoginActivity.this.finish();
            }
        });

        findViewById(getIdRes("iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OS3LoginActivity.this.notifyLoginCancel();
                ActivityStack.getInstance().finishAll();
            }
        });

        //谷歌登录
        findViewById(getIdRes("tv_google_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry sets its own logLimit before starting: 49 for email and phone, 50
                // Google, 51 Facebook, 52 guest.
                SdkConfig.logLimit=50;
                GooglePlugin.getInstance().signIn();
                returnToQuickLogin();
                finish();
            }
        });

        //Facebook登录
        findViewById(getIdRes("tv_facebook_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkConfig.logLimit=51;
                FacebookLogin.getInstance().login();
                returnToQuickLogin();
                finish();
            }
        });

        //游客登录
        findViewById(getIdRes("tv_guest_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkConfig.logLimit=52;
                DeviceLogin.getInstance().login();
                returnToQuickLogin();
                finish();
            }
        });

        //游客登录
        findViewById(getIdRes("lin_quest_login_container")).setOnClickListener(new View.OnClickListener() {
            // Same guest flow as tv_guest_login, bound to the container view as well.
            @Override
            public void onClick(View view) {
                SdkConfig.logLimit=52;
                DeviceLogin.getInstance().login();
                returnToQuickLogin();
                finish();
            }
        });
        //邮箱登陆
        emailLoginView = findViewById(getIdRes("rl_email_login"));
        emailLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkConfig.logLimit=49;
                Intent in = new Intent(OS3LoginActivity.this, OSEmailLoginActivity.class);
                // loginType comes from BaseActivity; fromType is 1 here and 0 for phone, matching
                // the 0 phone, 1 email meaning in OSEmailLoginActivity.
                in.putExtra("loginType", loginType);
                in.putExtra("fromType", 1);
                startActivity(in);
            }
        });

        //手机登陆
        phoneLoginView = findViewById(getIdRes("rl_phone_login"));
        phoneLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkConfig.logLimit=49;
                Intent in = new Intent(OS3LoginActivity.this, OSPhoneLoginActivity.class);
                in.putExtra("loginType", loginType);
                in.putExtra("fromType", 0);
                startActivity(in);
            }
        });

        stateListener = new Listener() {
            @Override
            public void onEvent() {
                // Only hides the arrow; it is never shown again from here, even if records
                // reappear.
                if (AccountUtils.getQuickLoginRecords().isEmpty()) {
                    backView.setVisibility(View.GONE);
                }
            }
        };
        ListenerRegistry.getInstance().addListener(stateListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to FoyoOSSDK before the superclass handler sees them.
        FoyoOSSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel is notified after the superclass has handled the back press.
        notifyLoginCancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stateListener != null) {
            // Unregistering stops the registry from keeping this listener, and with it the
            // captured backView, after the screen is gone.
            ListenerRegistry.getInstance().removeListener(stateListener);
        }
    }
}
