/*
 * Builds a cancelable, untitled warning dialog whose message is chosen from a dialog type and an
 * error code. show() stores both in static fields and returns an instance that has not been
 * displayed, and onCreate reads them when the dialog is first shown.
 */
package com.melretec.ossdk.agent.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melretec.ossdk.agent.util.ResourceUtil;

public class WarmDialog extends Dialog {

    /**
     * These are static, so they hold the values from the most recent show call, which applies to
     * whichever instance is created next.
     */
    static int dialogType; 
    static int errorCode; 

    private WarmDialog(@NonNull Context context) {
        this(context, ResourceUtil.getStyleId("FyosDialogStyle"));
    }

    private WarmDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    private static WarmDialog createDialog(Activity context, int thetype) {

        dialogType = thetype;
        WarmDialog dialog = new WarmDialog(context);

        return dialog;
    }

    /**
     * The returned dialog still has to be shown by the caller. Only then does onCreate choose the
     * text.
     */
    public static WarmDialog show(Activity context, int thetype, int theErrorCode) {

        errorCode = theErrorCode;

        return createDialog(context, thetype);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Context context = getContext();

        // Must be requested before setContentView, which the next lines call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("fyos_dialog_warm"), null);
        setContentView(view);

        int reStringId = ResourceUtil.getStringId("fyos_warm_content");
        TextView tvContent = (TextView) view.findViewById(ResourceUtil.getIdId("warm_content"));

        // For both type 100 and type 200, code 9 and code 2 each have their own message. Codes 5
        // and 17 share an account message, and any other code gets the service-check text. Any
        // other dialog type keeps the default warm content.
        if (dialogType == 100) {
            if (errorCode == 9) {
                reStringId = ResourceUtil.getStringId("fyos_warm_content");
            } else if (errorCode == 2) {
                reStringId = ResourceUtil.getStringId("fyos_init_required_version_update");
            } else if (errorCode != 5 && errorCode != 17) {
                reStringId = ResourceUtil.getStringId("fyos_please_check_google_service");
            } else {
                reStringId = ResourceUtil.getStringId("fyos_init_account_invalid");
            }
        } else if (dialogType == 200) {
            if (errorCode == 9) {
                reStringId = ResourceUtil.getStringId("fyos_please_install_google_service");
            } else if (errorCode == 2) {
                reStringId = ResourceUtil.getStringId("fyos_click_pay_required_version_update");
            } else if (errorCode != 5 && errorCode != 17) {
                reStringId = ResourceUtil.getStringId("fyos_please_check_google_service");
            } else {
                reStringId = ResourceUtil.getStringId("fyos_click_pay_account_invalid");
            }
        }
        tvContent.setText(reStringId);

        View tvClose = view.findViewById(ResourceUtil.getIdId("tv_close"));
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
