/*
 * Shows a draggable floating ball over the host activity, docks it at a side edge and opens a web
 * menu when it is tapped. The touch listener on the icon moves the window and records the drop
 * position in offsetX/offsetY. dispatchTouchAction checks that position against a close target in
 * a bottom dialog, which can hide the ball for good through SdkConfig.floatClosed.
 * startEdgeAnimation schedules an EdgeSlider on the main handler, which slides the icon partly
 * past the edge and dims it. Any new press or slide cancels the slide that is pending.
 */
package com.melretec.ossdk.agent.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.response.Urls;
import com.melretec.ossdk.agent.ui.OSApplication;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.DeviceUtils;
import com.melretec.ossdk.agent.util.LanguageUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.SdkConfig;

public class FloatBallWidget {

    /**
     * Set by EdgeSlider when a slide finishes and cleared only by startEdgeAnimation(true). While
     * it is set, a tap goes down the drag branch: it re-snaps the ball and restarts the timer, so
     * the menu opens only on a later tap.
     */
    private boolean isDocked = false;
    /**
     * The width and height of the screen
     */
    private int screenWidth, screenHeight;
    /**
     * status bar height
     */
    private int statusBarHeight;

    private View floatView;
    private ImageView floatIcon;

    /**
     * The window's top-left position from the last drag. It stays 0 until the first drag and is
     * read both to pick the snap side and for the close-target hit test.
     */
    private float offsetX = 0, offsetY = 0;

    /**
     * Half of slideDistance is how far, in pixels, the icon scrolls past the screen edge when
     * docked.
     */
    private int ballWidth, slideDistance;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private WebViewDialog floatMenu;

    private Activity activity;
    private Handler mainHandler;

    private Dialog closeDialog; 
    private TextView closeText; 
    /**
     * A value of 0 means the close text has not been measured yet, and dispatchTouchAction then
     * uses defaults.
     */
    private int closeLeft = 0, closeCenterY = 0; 

    /**
     * Holds at most one pending slide, because each start or press removes the previous one from
     * the handler first.
     */
    private Runnable edgeSlider; 
    private boolean floatShown = false;


    /**
     * Order matters. The layout params must exist before addView. Screen sizes must be read before
     * initCloseDialog, which sizes its content to screenWidth.
     */
    public FloatBallWidget(Activity activity) {
        this.activity = activity;
        CommonUtil.dpToPx(this.activity, 10.0F);
        ballWidth = CommonUtil.dpToPx(activity, 60.0F);

        slideDistance = CommonUtil.dpToPx(activity, 35.0F); 
        mainHandler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        createLayoutParams();
        // The window is added before the screen sizes are read, so the snap and slide code only
        // runs on user input after those fields are set.
        windowManager.addView(createFloatView(this.activity), layoutParams);


        setFullScreen();
        screenWidth = DeviceUtils.getScreenWidth();
        screenHeight = DeviceUtils.getScreenHeight();
        statusBarHeight = DeviceUtils.getStatusBarHeight();
        initCloseDialog();

        initFloatMenu();
    }

    private WindowManager.LayoutParams createLayoutParams() {
        /**
         * Create the layout params of the float window
         */
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input with the activity underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-left gravity, x and y are absolute screen offsets, which the drag math and the
        // checks x == 0 and x == screenWidth rely on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.y = 0;
        return layoutParams;
    }

    private void setFullScreen() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        setFullScreenFromKitKat();
    }

    private void setFullScreenFromKitKat() {
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createFloatView(Context context) {
        /**
         * Create the float view
         */

        int layoutId = ResourceUtil.getLayoutId("fyos_view_float");
        floatView = LayoutInflater.from(context).inflate(layoutId, null);
        // If floating is disabled in the config, the view is added as GONE, and showFloat can make
        // it visible later.
        int floatingVisibility = ConfigManager.getInstance().isFloatingEnabled() ? View.VISIBLE : View.GONE;
        floatView.setVisibility(floatingVisibility);
        int iconId = ResourceUtil.getIdId("iv_float");
        floatIcon = (ImageView) floatView.findViewById(iconId);
        int drawableId = ResourceUtil.getDrawableId("fyos_float");
        floatIcon.setImageResource(drawableId);
        floatIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        floatIcon.setAdjustViewBounds(true);
        // Returning true consumes every event, so the icon keeps receiving MOVE and UP after DOWN.
        floatIcon.setOnTouchListener(new View.OnTouchListener() {
            private float x;
            private float y;
            private float downX;
            private float downY;
            private boolean tapPending = false;

            @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                x = event.getRawX();
                y = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: 
                        tapPending = true;
                        // These are local coordinates within the icon. Subtracting them from the
                        // raw coordinates keeps the grab point under the finger while the window
                        // moves.
                        downX = event.getX();
                        downY = event.getY();
                        onFloatPressed();
                        break;
                    case MotionEvent.ACTION_UP: 
                        // A tap opens the menu only if no move passed the 20 px threshold.
                        if (tapPending && !isDocked) {
                            showFloatMenu(); 
                        } else {
                            // Snaps to the nearer side: with screenWidth 1080, a drop at offsetX
                            // 400 sets x to 0 and one at 700 sets x to 1080. Drops in the top band
                            // (offsetY at or below 0) or in the bottom band keep their x, and
                            // EdgeSlider then handles them as off-side positions.
                            if (offsetX <= screenWidth / 2) {
                                if (offsetY > 0
                                    && offsetY < screenHeight - statusBarHeight - 30) {
                                    layoutParams.x = 0;
                                }
                            }
                            if (offsetX > screenWidth / 2) {
                                if (offsetY > 0
                                    && offsetY < screenHeight - statusBarHeight - 30) {
                                    layoutParams.x = screenWidth;
                                }
                            }
                            windowManager.updateViewLayout(floatView, layoutParams);
                            // Waits 3 s before sliding the docked ball past the edge.
                            startEdgeAnimation(true);
                        }
                        // Runs after the snap so the close dialog is dismissed and a drop on the
                        // close target can still hide the ball.
                        dispatchTouchAction(event.getAction());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = Math.abs(event.getX() - downX);
                        float moveY = Math.abs(event.getY() - downY);
                        // A move of more than 20 px from the grab point on either axis drags the
                        // ball and ends the tap; smaller moves keep tapPending set.
                        if (moveX > 20 || moveY > 20) {
                            tapPending = false;
                            float windowX = x - downX;
                            float windowY = y - downY;
                            layoutParams.x = (int) windowX;
                            layoutParams.y = (int) windowY;
                            windowManager.updateViewLayout(floatView, layoutParams);
                            offsetX = windowX;
                            offsetY = windowY;
                            // Only moves past the threshold update the close target's highlight.
                            dispatchTouchAction(event.getAction());
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        return floatView;
    }

    private void initCloseDialog() {
        // Uses the same 158 dp height that updateCloseLocation uses in its centre calculation.
        int height = CommonUtil.dpToPx(OSApplication.sContext, 158.0F);
        View dialogView = LayoutInflater.from(this.activity).inflate(ResourceUtil.getLayoutId("fyos_pop_bottom"),
                                                                     null);
        closeText = (TextView) dialogView.findViewById(ResourceUtil.getIdId("tv_close_float"));
        closeDialog = new Dialog(this.activity, ResourceUtil.getStyleId("FyosDialogStyle"));

        // Sized to screenWidth, so it must run after the constructor has read the screen sizes.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, height);
        closeDialog.setContentView(dialogView, layoutParams);
        closeDialog.setCancelable(true);
        closeDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = closeDialog.getWindow();
        WindowManager.LayoutParams dialogParams = dialogWindow.getAttributes();
        dialogParams.format = PixelFormat.RGBA_8888;
        dialogParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(dialogParams);
    }

    private void updateCloseLocation() {
        int[] screenSize = CommonUtil.getScreenSize();
        final int bottomHeight = screenSize[1];
        // Posted so the measurement runs after the newly shown dialog has been laid out. Until
        // then the defaults in dispatchTouchAction apply.
        closeText.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                closeText.getLocationInWindow(location);
                closeLeft = location[0];
                // Takes the text's window y plus half the 158 dp dialog height, minus the screen
                // height from CommonUtil.getScreenSize, as an absolute value.
                closeCenterY = Math.abs(
                    location[1] + CommonUtil.dpToPx(OSApplication.sContext, 158.0F) / 2 - bottomHeight);
            }
        });
    }

    private void dispatchTouchAction(int action) {
        // Defaults for the first drag before any measurement: horizontally at the screen centre,
        // vertically at 60 px.
        if (closeLeft == 0) {
            closeLeft = screenWidth / 2;
        }
        if (closeCenterY == 0) {
            closeCenterY = 60;
        }
        // The hit box is the close text's size centred on (closeLeft, closeCenterY). It is
        // compared with the ball window's top-left corner, not with the finger.
        int tvLeft = closeLeft - closeText.getWidth() / 2;
        int tvRight = closeLeft + closeText.getWidth() / 2;
        int tvTop = closeCenterY - closeText.getHeight() / 2;
        int tvBottom = closeCenterY + closeText.getHeight() / 2;
        if (action == MotionEvent.ACTION_MOVE) {
            // The first qualifying move of a drag shows the dialog and starts measuring the close
            // text.
            if (closeDialog != null && !closeDialog.isShowing()) {
                closeDialog.show();
                updateCloseLocation();
            }
            // Switches the text to the focus icon and orange while the ball is over the target,
            // and back to the normal icon and white otherwise.
            if (offsetX > tvLeft && offsetX < tvRight && offsetY > tvTop
                && offsetY < tvBottom) {
                Drawable topDrawable = OSApplication.sContext.getResources()
                    .getDrawable(
                        ResourceUtil.getDrawableId(
                            "fyos_float_close_focus"));
                topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
                                      topDrawable.getMinimumHeight());
                closeText.setCompoundDrawables(null, topDrawable, null, null);
                closeText.setCompoundDrawablePadding(CommonUtil.dpToPx(OSApplication.sContext, 10.0F));
                closeText.setTextColor(Color.parseColor("#ff7635"));
            } else {
                Drawable topDrawable = OSApplication.sContext.getResources()
                    .getDrawable(
                        ResourceUtil.getDrawableId(
                            "fyos_float_close_nomal"));
                topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
                                      topDrawable.getMinimumHeight());
                closeText.setCompoundDrawables(null, topDrawable, null, null);
                closeText.setCompoundDrawablePadding(CommonUtil.dpToPx(OSApplication.sContext, 10.0F));
                closeText.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (closeDialog != null && closeDialog.isShowing()) {
                closeDialog.dismiss();
            }
            // Dropping on the target cancels the pending slide and hides the ball. It also sets
            // SdkConfig.floatClosed, which makes later showFloat calls do nothing.
            if (offsetX > tvLeft && offsetX < tvRight && offsetY > tvTop
                && offsetY < tvBottom) {
                mainHandler.removeCallbacks(edgeSlider);
                hideFloat();
                SdkConfig.floatClosed = true;
                floatShown = false;
            }
        }
    }

    private void initFloatMenu() {
        if (floatMenu == null) {
            floatMenu = new WebViewDialog(this.activity,
                                   ResourceUtil.getStyleId("@android:style/Theme.Translucent"));
        }
    }

    public void showMenu(boolean isUpdate) {
        showFloatMenu();
        floatMenu.setPendingUpgrade(true);
    }

    private void showFloatMenu() {
        if (floatMenu == null) {
            Log.e("OSSDK", "showFloatMenu mFloatMenu is null !");
            return;
        }

        // Restarts the 3 s dock timer even when no user is signed in and the menu is not shown.
        startEdgeAnimation(true); 

        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (userInfo == null) {
            return;
        }
        String url = Urls.ApiUrls.getFloatingUrl();
        // Adds the current user's id and token, device id, area, language, orientation and fixed
        // zone and SDK values as query parameters.
        url += ("?userid=" + userInfo.getUserId() + "&token=" + userInfo.getToken())
            + "&gid=" + SdkConfig.platformId + "&puid=" + DeviceUtils.getDeviceId()
            + "&area=" + ConfigManager.getInstance().getAreaCode(activity)
            + "&lang=" + LanguageUtil.getLanguageCode()
            + "&zoneid=" + "1"
            + "&mobileState=" + ConfigManager.getInstance().getMobile()
            + "&isVertical=" + CommonUtil.getOrientationFlag(activity)
            + "&sdk_ver=" + "2.1";
        floatMenu.setUrl(url);
        floatMenu.show();
        // Calls FoyoOSSDK.getInstance().onResume(activity) after the menu dialog is shown.
        FoyoOSSDK.getInstance().onResume(activity);
    }

    public boolean isFloatShown() {
        return floatShown;
    }

    public void showFloat() {
        
        // Does nothing for a finishing activity, so the window is not updated for it.
        if (activity!=null && activity.isFinishing()){
            return;
        } 
        // Only a drop on the close target blocks showing. hideFloat does not set this flag.
        if (!SdkConfig.floatClosed) {
            floatShown = true;
            startEdgeAnimation(true); 
            floatView.setVisibility(View.VISIBLE);
            windowManager.updateViewLayout(floatView, layoutParams);
        }
    }

    public void hideFloat() {
        // Does not cancel a pending slide, which then still runs on the hidden view.
        floatShown = false;
        floatView.setVisibility(View.GONE);
    }

    public void destroy() {
        mainHandler.removeCallbacks(edgeSlider);
        // Removes the window at once. After this, showFloat would update a view that is no longer
        // attached.
        windowManager.removeViewImmediate(floatView);
        if (floatMenu != null) {
            floatMenu.destroyWebView();
        }
    }

    public void startEdgeAnimation(boolean animate) {
        if (edgeSlider != null) {
            // Cancels the old slide so that two sliders never scroll the icon at the same time.
            mainHandler.removeCallbacks(edgeSlider);
        }
        // The slide runs from 0 to slideDistance/2 px over 150 ms. The argument only chooses
        // between a 3 s delay and an immediate start.
        edgeSlider = new EdgeSlider(0, slideDistance / 2, 150L);
        if (animate) {
            isDocked = false;
            mainHandler.postDelayed(edgeSlider, 3000);
        } else {
            mainHandler.post(edgeSlider);
        }
    }

    @SuppressLint({"NewApi", "Range"})
    /**
     * Called when the floating window is pressed, make it visible
     */
    public void onFloatPressed() {
        // Restores full opacity and scrolls the icon fully back on screen before a drag or tap
        // starts.
        floatIcon.setAlpha(255);
        floatIcon.scrollTo(0, 0); 
        if (edgeSlider != null) {
            mainHandler.removeCallbacks(edgeSlider);
        }
    }

    /**
     * Slides the float icon partly behind the screen edge and dims it.
     */
    @SuppressLint("NewApi")
    private class EdgeSlider implements Runnable {

        private int startOffset;
        private int endOffset;
        private long startTime;
        private long duration;
        /**
         * Holds startOffset - endOffset, which is negative here because the slide grows from 0
         * outward.
         */
        private int distance;
        private Interpolator interpolator = new DecelerateInterpolator(); 
        /**
         * Starts at -1 so the first run always reposts. -1 never equals a non-negative endOffset.
         */
        private int lastOffset;

        public EdgeSlider(int startOffset, int endOffset, long duration) {
            this.duration = duration;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            startTime = -1;
            distance = startOffset - endOffset;
            lastOffset = -1;
        }

        @Override
        @SuppressLint({"NewApi", "Range"})
        public void run() {


            // A non-positive duration jumps straight to the end offset without docking or dimming.
            if (duration <= 0) {
                floatIcon.scrollTo(0, endOffset);
                return;
            }

            // The first run only records the start time. Frames are computed from the next run
            // onward, 8 ms apart.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {

                // Progress is scaled to 0..1000 and clamped, so late frames land exactly on the
                // end.
                long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / duration;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
                // Example: with slideDistance 70 px, endOffset is 35 and distance is -35. At full
                // progress deltaY is -35 and lastOffset is 35, which ends the loop.
                int deltaY = Math.round(distance * interpolator.getInterpolation(normalizedTime / 1000f));
                lastOffset = startOffset - deltaY;

                // For balls left in the top or bottom band, the icon is scrolled vertically by
                // seven times the offset, up for the top band and down for the bottom band.
                if ((layoutParams.y < 0) && (layoutParams.x != 0) && (layoutParams.x != screenWidth)) {
                    floatIcon.scrollTo(0, lastOffset * 7);
                }

                if (layoutParams.y > (screenHeight - statusBarHeight - 30)
                    && (layoutParams.x != 0) && (layoutParams.x != screenWidth)) {
                    floatIcon.scrollTo(0, lastOffset * -7);
                }

                // A positive x scroll moves the content left, past the left edge. A negative one
                // moves it right, for the right edge.
                if (layoutParams.x == 0) {
                    floatIcon.scrollTo(lastOffset, 0);
                } else if (layoutParams.x == screenWidth) {
                    floatIcon.scrollTo(-lastOffset, 0);
                } else {
                    // Positions that are not at a side edge dock after their first computed frame.
                    isDocked = true;
                    floatIcon.setAlpha(180);
                    windowManager.updateViewLayout(floatView, layoutParams);
                    return;
                }
            }
            // Reposts every 8 ms until the interpolated offset reaches the end, then docks and
            // dims the icon.
            if (endOffset != lastOffset) {
                mainHandler.postDelayed(this, 8);
            } else {
                isDocked = true;
                floatIcon.setAlpha(180);
                windowManager.updateViewLayout(floatView, layoutParams);
            }
        }
    }
}
