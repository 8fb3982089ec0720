/*
 * Hosts a web page inside a dialog window that fills part of the screen according to orientation.
 * The page gets a JsBridge exposed as OSJs. setUrl must come before show(). show() creates the
 * views through onCreate on first use, then loads the URL. The WebViewClient keeps same-origin
 * navigation inside the dialog and sends other links to an external app. It also drives a loading
 * spinner and swaps in a retry screen when the main page fails. It can run a one-time upgrade
 * script once a page finishes. dismiss() keeps the WebView, and only destroyWebView() tears it
 * down.
 */
package com.melretec.ossdk.agent.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.bridge.JsBridge;
import com.melretec.ossdk.agent.ui.OSApplication;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.Logger;
import com.melretec.ossdk.agent.util.ResourceUtil;

public class WebViewDialog extends Dialog
{

    private WebView webView;
    private ImageView loadingView;
    private LinearLayout errorLayout;
    private TextView retryButton;
    private ImageView closeButton;
    private Activity activity;
    private JsBridge jsBridge;
    private String url = "";

    private boolean pendingUpgrade;


    public WebViewDialog(@NonNull Activity context, int theme)
    {
        super(context, theme);
        // The activity supplies display metrics, inflation, animations and the launcher for
        // outside links, and is handed to the JsBridge.
        this.activity = context;
    }

    /**
     * Returning false from the alert, confirm and prompt hooks leaves those dialogs to the
     * WebView's default handling; the other callbacks do nothing or defer to the base class.
     */
    private WebChromeClient chromeClient = new WebChromeClient()
    {
        @Override
        public void onReceivedTitle(WebView webView, String title)
        {
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult)
        {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult)
        {
            return false;
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult)
        {
            return false;
        }

        @Override
        public void onReceivedIcon(WebView webView, Bitmap bitmap)
        {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback)
        {
        }

        @Override
        public void onHideCustomView()
        {
        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            return super.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            return super.getVideoLoadingProgressView();
        }
    };

    private void setFullscreen()
    {
        // Below KitKat the window keeps its status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFullscreen();
        // Touch-outside cancel set here is turned off again by show(), which runs after onCreate.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // requestWindowFeature has to precede setContentView, which happens inside initContent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initContent();
    }

    public void setPendingUpgrade(boolean pendingUpgrade)
    {
        this.pendingUpgrade = pendingUpgrade;
    }

    private void adjustWindowSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // In portrait the window is centered, narrower than the screen and taller than half of it.
        // In landscape it is pinned left at full height. For a 1920x1080 landscape screen that
        // gives width 960 plus the converted 120 offset and height 1080.
        if (height > width)
        {
            layoutParams.width = width - CommonUtil.pxToDp(activity, 420.0F);
            layoutParams.height = height / 2 + CommonUtil.pxToDp(activity, 500.0F);
            layoutParams.gravity = Gravity.CENTER;
        }
        else
        {
            layoutParams.width = width / 2 + CommonUtil.pxToDp(activity, 120.0F);
            layoutParams.height = height;
            layoutParams.gravity = Gravity.LEFT;
        }

        layoutParams.alpha = 1.0f;//透明度
        layoutParams.dimAmount = 0f;    // 背景不变暗

        getWindow().setAttributes(layoutParams);
        getWindow().setWindowAnimations(ResourceUtil.getStyleId("FyosDialogWindowAnim"));
    }

    private void initContent()
    {
        setContentView(LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId("fyos_view_web"), null));
        adjustWindowSize();
        // initViews must run before bindListeners, which uses the retry and close views it looks
        // up.
        initViews();
        bindListeners();
    }

    private final WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Only the dialog's own origin stays in this web view, which holds the JS bridge;
            // links elsewhere go to the system browser.
            Uri uri = Uri.parse(url);
            Uri own = Uri.parse(WebViewDialog.this.url);
            if (TextUtils.equals(uri.getScheme(), own.getScheme()) && TextUtils.equals(uri.getAuthority(), own.getAuthority()))
            {
                return false;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The spinner stays visible and rotating until onPageFinished hides it and clears the
            // animation.
            loadingView.setVisibility(View.VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(activity, ResourceUtil.getAnimId("fyos_rotate_animation"));
            loadingView.startAnimation(rotateAnimation);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loadingView.setVisibility(View.GONE);
            loadingView.clearAnimation();
            // The upgrade script runs once, on the first page to finish after
            // setPendingUpgrade(true). The flag is then cleared, so a retry or later navigation
            // does not repeat it.
            if (pendingUpgrade)
            {
                // evaluateJavascript is used above KitKat, and KitKat and older run the script
                // through a javascript: URL instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                {
                    webView.evaluateJavascript("javascript:__openUpgradeType__()", new ValueCallback()
                    {
                        @Override
                        public void onReceiveValue(Object value)
                        {
                        }
                    });
                }
                else
                {
                    webView.loadUrl("javascript:__openUpgradeType__()");
                }
                pendingUpgrade = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // On API 23 and above the request-based overload below handles errors, so this one
            // acts only on older versions and the error screen is not shown twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return;
            }

            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            // Failed sub-resources such as images are ignored; only a failed main page hides the
            // web view and shows the retry screen.
            if (!request.isForMainFrame())
            {
                return;
            }
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)//Https 认证错误问题
        {
            // The base implementation cancels the load, so pages with certificate errors are not
            // shown.
            super.onReceivedSslError(view, handler, error);

        }
    };

    public void setUrl(String url)
    {
        // This is the page show() loads, the origin shouldOverrideUrlLoading keeps inside the
        // view, and the page the retry button reloads.
        this.url = url;
    }

    @Override
    public void show()
    {
        // super.show() creates the dialog the first time, running onCreate and initViews, so
        // webView exists only after this call. The touch-outside setting below must also follow it
        // to override the value set in onCreate.
        super.show();
        webView.loadUrl(this.url);
        setCanceledOnTouchOutside(false);

        Logger.debug("dialog Float Menu show");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews()
    {
        webView = (WebView) findViewById(ResourceUtil.getIdId("wv_container"));
        loadingView = (ImageView) findViewById(ResourceUtil.getIdId("iv_loading"));
        errorLayout = (LinearLayout) findViewById(ResourceUtil.getIdId("lin_net_error"));
        retryButton = (TextView) findViewById(ResourceUtil.getIdId("tv_retry"));
        closeButton = (ImageView) findViewById(ResourceUtil.getIdId("close_self"));
        //JsBridge的环境管理
        jsBridge = new JsBridge();
        // The bridge gets both the activity and this dialog, so calls from the page can act on
        // either.
        jsBridge.setActivity(activity);
        jsBridge.setDialog(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts reach the bridge as the global object OSJs.
        webView.addJavascriptInterface(jsBridge, "OSJs");

        settings.setDomStorageEnabled(true);
        // The cache path comes from OSApplication.sContext, which must be set before the dialog is
        // first shown.
        settings.setAppCachePath(OSApplication.sContext.getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setBackgroundColor(activity.getResources().getColor(ResourceUtil.getColorId("fyos_base_background")));
    }

    private void bindListeners()
    {
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Retry restores the web view and reloads the configured url, not the URL that
                // failed.
                webView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                webView.loadUrl(url);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing only dismisses, so the WebView and its page survive for the next show().
                WebViewDialog.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss()
    {
        // Dismissing keeps the WebView, so a later show() reuses it and loads url again.
        super.dismiss();
    }

    /**
     * 必须确定要清空webview时调用
     */
    public void destroyWebView()
    {
        if (webView != null)
        {
            // Loading an empty document first stops the current page before history is cleared and
            // the view destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
        }
    }

}
