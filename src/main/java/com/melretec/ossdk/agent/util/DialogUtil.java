/*
 * Builds the SDK's two dialogs from layout resources looked up by name through ResourceUtil: a
 * non-cancelable loading spinner with a message, and a registration-success dialog whose close and
 * login buttons end the login flow. Neither builder shows its dialog; callers use showDialog and
 * dismissDialog, which skip dialogs already in the target state and print and swallow exceptions
 * from show or dismiss. Closing the success dialog reports login success to the game through
 * LoginNotifier and then calls ActivityStack.finishAll.
 */
package com.melretec.ossdk.agent.util;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.manager.ActivityStack;

public class DialogUtil {

    /**
     * 加载中
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(ResourceUtil.getLayoutId("fyos_dialog_loading"), null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(ResourceUtil.getIdId("dialog_loading_view"));// 加载布局
        TextView tipTextView = (TextView) v.findViewById(ResourceUtil.getIdId("tipTextView"));// 提示文字
        ImageView imgLoading = (ImageView) v.findViewById(ResourceUtil.getIdId("img_loading"));// 转动图标

        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context,
            ResourceUtil.getAnimId("fyos_rotate_animation"));
        // 使用ImageView显示动画
        imgLoading.startAnimation(hyperspaceJumpAnimation);

        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, ResourceUtil.getStyleId("FyosDialogStyle"));// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false);
        // WRAP_CONTENT here and on the window attributes below lets the dialog size itself to the
        // spinner and message.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));// 设置布局
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Only horizontal centering is set here, whereas the success dialog uses CENTER.
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);

        return loadingDialog;
    }

    /**
     * 注册成功弹层
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static Dialog createRegisterSuccessDialog(Context context, String email) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(ResourceUtil.getLayoutId("fyos_view_register_succ"), null);// 得到加载view
        ImageView backIv = (ImageView) v.findViewById(ResourceUtil.getIdId("iv_back"));// 返回按钮
        ImageView closeIv = (ImageView) v.findViewById(ResourceUtil.getIdId("iv_close"));// 关闭按钮
        Button loginButton = (Button) v.findViewById(ResourceUtil.getIdId("btn_login"));// 去登录按钮

        // The back arrow in the shared layout has no role in this dialog, so it is hidden.
        backIv.setVisibility(View.GONE);

        Dialog successDialog = new Dialog(context, ResourceUtil.getStyleId("@android:style/Theme.Translucent"));

        successDialog.setCancelable(false);// 不可以用“返回键”取消
        successDialog.setCanceledOnTouchOutside(false);
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        successDialog.setContentView(v, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));// 设置布局
        Window window = successDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Orientation is judged by comparing pixel dimensions, and a square screen takes the
        // landscape sizes; at density 2 the portrait size is 640 x 540 px.
        if (height > width) {
            // 竖屏
            lp.width = CommonUtil.dpToPx(context, 320);
            lp.height = CommonUtil.dpToPx(context, 270);
        } else {
            // 横屏
            lp.width = CommonUtil.dpToPx(context, 342);
            lp.height = CommonUtil.dpToPx(context, 260);
        }
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        // The listeners capture successDialog, context and email from this method, which Java
        // allows because they are effectively final.
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                onDialogClosed();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail page opens first, then the dialog closes and login success is reported,
                // so the game gets the success callback while the user is sent to the browser.
                openMailLogin(context, email);
                successDialog.dismiss();
                onDialogClosed();
            }
        });

        return successDialog;
    }

    /**
     * 关闭弹层: 1、通知登录成功；2、关闭自己
     */
    private static void onDialogClosed() {
        LoginNotifier.notifyLoginSuccess();
        ActivityStack.getInstance().finishAll();
    }

    /**
     * 打开邮箱登录
     */
    private static void openMailLogin(Context context, String email) {
        Uri uri;
        // Matching uses contains on the whole address, so any address containing "@gmail" picks
        // that provider; addresses that match none fall back to the same page as the Gmail case.
        if (email.contains("@gmail")) {
            uri = Uri.parse("http://mail.google.com/");
        } else if (email.contains("@outlook")) {
            uri = Uri.parse("http://login.live.com/");
        } else if (email.contains("@yahoo")) {
            uri = Uri.parse("http://login.yahoo.com/");
        } else if (email.contains("@icloud")) {
            uri = Uri.parse("http://www.icloud.com/");
        } else {
            uri = Uri.parse("http://mail.google.com/");
        }
        // For startActivity to work, context must be an Activity or the intent needs a new-task
        // flag, and the device needs an app that handles web links, else ActivityNotFoundException
        // is thrown.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * 显示dialog
     */
    public static void showDialog(Dialog dialog) {
        // The isShowing check turns repeated calls into no-ops; an exception from show, such as
        // when the owning activity is already gone, is printed and ignored.
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭dialog
     */
    public static void dismissDialog(Dialog dialog) {
        // Mirror of showDialog: only a showing dialog is dismissed, and a failure such as a
        // detached window is printed and ignored.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
