/*
 * A dialog in the R.style.DownloadDialog theme that shows a message and a single download button.
 * Callers must set the message, the button label and the listener before the dialog is first
 * shown, because onCreate copies them into the views only once; later setter calls do not change
 * views that already exist. Touching outside the dialog does not dismiss it.
 */
package com.elmerio.threekindom.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lhsgz.novastar.R;

public class DownloadDialog extends Dialog {
    private Button download;
    private String messageStr,downloadStr;
    private TextView messageTv;
    /**
     * Stays null until setDownloadOnclickListener is called; until then, clicks on the button do
     * nothing.
     */
    private onDownloadOnclickListener downloadOnclickListener;

    public DownloadDialog(Context context) {
        super(context, R.style.DownloadDialog);
    }

    public DownloadDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DownloadDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Invoked by the download button.
     */
    public interface onDownloadOnclickListener {
        void onDownloadClick();
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public void setDownloadOnclickListener(String str, onDownloadOnclickListener downloadOnclickListener) {
        // A null label keeps the earlier one, so the button shows its layout text unless some
        // label was given.
        if (str != null) {
            downloadStr = str;
        }
        this.downloadOnclickListener = downloadOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_dialog);
        setCanceledOnTouchOutside(false);
        // The views must be found first, because initData writes to them and initEvent attaches
        // the click handler.
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadOnclickListener != null) {
                    downloadOnclickListener.onDownloadClick();
                }
            }
        });
    }

    private void initData() {
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (downloadStr != null) {
            download.setText(downloadStr);
        }
    }

    private void initView() {
        download = (Button) findViewById(R.id.download);
        // The message view is looked up with an id from com.facebook.R, so the download_dialog
        // layout must contain a view with that id.
        messageTv = (TextView) findViewById(com.facebook.R.id.message);
    }

    public void setMessage(String message) {
        messageStr = message;
    }
}
