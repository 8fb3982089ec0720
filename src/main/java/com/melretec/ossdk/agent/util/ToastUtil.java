/*
 * Shows short messages through two cached Toast objects built on OSApplication.sContext. One is a
 * standard text toast reused across calls, so a new message replaces the old one. The other is a
 * centered toast that receives a freshly inflated custom layout on every call.
 */
package com.melretec.ossdk.agent.util;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melretec.ossdk.agent.ui.OSApplication;

/**
 * Toast工具
 */
public class ToastUtil {
    private static Toast currentToast;
    // Apart from currentToast, which showToast reuses: setText on a toast with its own view throws.
    private static Toast customToast;

    public static void showToast(String message) {
        showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    private static void showToastWithDuration(String message, int duration) {
        // Updating the one cached toast means a quick second call changes the message on screen
        // instead of queuing another toast.
        if (currentToast != null) {
            currentToast.setText(message);
            currentToast.setDuration(duration);
        } else {
            currentToast = Toast.makeText(OSApplication.sContext, message, duration);
        }
        if (currentToast != null) {
            currentToast.show();
        }
    }

    public static void showCustomToast(String message) {
        // A new view is inflated on each call and swapped in with setView, while gravity and
        // duration are only set when the toast is first created.
        View myView = LayoutInflater.from(OSApplication.sContext).inflate(ResourceUtil.getLayoutId("fyos_view_toast"), null);

        TextView tvToast = (TextView) myView.findViewById(ResourceUtil.getIdId("tv_toast"));

        if (customToast == null) {
            customToast = new Toast(OSApplication.sContext);
            // 设置toast中的所有控件居中显示
            customToast.setGravity(Gravity.CENTER, 0, 0);
            customToast.setDuration(Toast.LENGTH_SHORT);
        }

        if (myView != null && customToast != null) {
            // 把我们自己写的view连接到toast上
            customToast.setView(myView);
            // The text goes into the new view's TextView, found by the tv_toast id.
            tvToast.setText(message);
            customToast.show();
        }

    }
}
