/*
 * Base of every SDK screen: keeps the static login type from the "loginType" extra, registers the
 * screen with ActivityStack, and looks up the SDK's resources by name.
 */
package com.melretec.ossdk.agent.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.ToastUtil;

public class BaseActivity extends Activity {

    /** 0 login, otherwise switch account; decides which listener gets the result. */
    public static int loginType = 0;
    protected Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // A screen started without the extra keeps the current type.
        loginType = getIntent().getIntExtra("loginType", loginType);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public int getLayoutRes(String name) {
        return ResourceUtil.getLayoutId(name);
    }

    public int getIdRes(String name) {
        return ResourceUtil.getIdId(name);
    }

    /** Callers pass string names and hand the result to getString. */
    public int getStringId(String name) {
        return ResourceUtil.getStringId(name);
    }

    public String getStringRes(String name) {
        return getString(ResourceUtil.getStringId(name));
    }

    public void showToastByKey(String key) {
        ToastUtil.showCustomToast(getStringRes(key));
    }

    public void showToast(String msg) {
        ToastUtil.showToast(msg);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void notifyLoginCancel() {
        if (loginType == 0) {
            OSLoginListener listener = FoyoOSSDK.getInstance().getLoginListener();
            if (listener != null) {
                listener.osLoginCancel();
            }
        } else {
            OSSwitchAccountListener listener = FoyoOSSDK.getInstance().getSwitchAccountListener();
            if (listener != null) {
                listener.osLoginCancel();
            }
        }
    }
}
