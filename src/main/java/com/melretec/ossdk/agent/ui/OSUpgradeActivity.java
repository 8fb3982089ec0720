/*
 * Asks a player logged in with a non-VIP (guest) account to bind it. Binding finishes the login and
 * opens the user centre's upgrade; with bindtips "1" the player may also go on without binding,
 * while "2" leaves binding as the only way on.
 */
package com.melretec.ossdk.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.util.LoginNotifier;

public class OSUpgradeActivity extends BaseActivity {

    private boolean canSkip;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, OSUpgradeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_upgrade"));
        canSkip = "1".equals(ConfigManager.getInstance().getBindTips());

        findViewById(getIdRes("btn_upgrade")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLogin();
                FoyoOSSDK.getInstance().upgrade();
            }
        });
        View laterButton = findViewById(getIdRes("btn_later"));
        laterButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLogin();
            }
        });
    }

    private void finishLogin() {
        LoginNotifier.notifyLoginSuccess();
        ActivityStack.getInstance().finishAll();
    }

    @Override
    public void onBackPressed() {
        if (canSkip) {
            finishLogin();
        }
    }
}
