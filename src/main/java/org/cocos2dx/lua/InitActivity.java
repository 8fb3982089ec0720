/*
 * Runs the launch screen that makes sure the data file at ObbHelper's path is present and intact
 * before the game starts, and shows an auto-advancing image slideshow meanwhile. onCreate checks
 * the network and the write permission, sets up the ObbHelper and DBHelper singletons, then asks
 * the server for the file's MD5, URL, size and an updatable flag. The handler reads that reply and
 * chooses one path: enter the game, send the user to the store, offer a download, or check the
 * MD5. Download progress comes back through mReceiver, and a finished download leads to checkMd5.
 * The fields md5, downloadUrl and obbSize carry the reply between these steps.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solririo.net.api.ElmerioApi;
import com.solririo.net.bean.DownloadBean;
import com.solririo.net.bean.DownloadReq;
import com.solririo.utils.GlobalConst;
import com.solririo.utils.MD5Util;
import com.google.gson.Gson;
import com.lhsgz.novastar.R;
import com.elmerio.apk_download.DBHelper;
import com.elmerio.apk_download.DownloadService;
import com.elmerio.apk_download.FileInfo;
import com.elmerio.apk_download.ObbHelper;
import com.elmerio.threekindom.view.DownloadDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.galsanix.android.view.PageControl;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity for the launch screen. It implements the uncaught-exception interface, but its handler
 * only logs.
 */
@SuppressLint("NewApi")
public class InitActivity extends Activity implements Thread.UncaughtExceptionHandler {
    /**
     * The what codes of the handler's messages, 0 to 2. The timer posts CHANGE_PIC, the server
     * request posts SHOW_RESPONSE, and the hashing thread posts MD5_RESULT.
     */
    public static final int MD5_RESULT = 1;
    public static final int CHANGE_PIC = 2;
    public static final int SHOW_RESPONSE = 0;
    /**
     * Request codes passed to requestPermissions. They are also the keys of PERMISSION_TIPS, so
     * onRequestPermissionsResult can look up the matching explanation text.
     */
    public static final int REQUEST_WRITE_ASK_PERMISSIONS = 100;
    public static final int REQUEST_READ_ASK_PERMISSIONS = 101;
    private static final String TAG = "ThreeKindoms";
    /**
     * Maps a permission request code to its explanation text. onCreate fills it before
     * checkConnectState can call checkPermission, which reads it.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> PERMISSION_TIPS = new HashMap<>();
    /**
     * Index of the slide on show, kept in step with pageControl. The fling and timer code wrap it
     * through 0..6, so both assume seven slides.
     */
    private static int pageNum;
    private String READ_WRITE_PERMISSION_DENIED;
    private String GO_TO_SETPANEL;
    /**
     * Dialog kinds for showMsg. PERMISSION_TYPE asks for the permission again, QUIT_TYPE leads on
     * to the settings prompt, and SET_PERMISSION opens the app's settings page.
     */
    private int QUIT_TYPE = 1;
    private int PERMISSION_TYPE = 0;
    private int SET_PERMISSION = 2;
    private TextView mFileName;
    private ProgressBar mProgressBar;
    /**
     * Expected MD5 and download URL from the last server reply. The handler sets them, and
     * checkMd5 and reSetObbAndDbFile read them.
     */
    private String md5;
    private String downloadUrl;
    /**
     * Data file size in whole megabytes, floored from the byte count the server sends. It is shown
     * in the download prompts.
     */
    private int obbSize;
    /**
     * Period of the slideshow timer in milliseconds.
     */
    public int TIME = 5000;
    /**
     * Set when the app settings page is opened, so that onResume runs the startup checks again
     * when the user comes back.
     */
    private boolean isOpenAppCenter = false;
    private DownloadDialog downloadDialog;
    ViewFlipper flipper;
    PageControl pageControl;
    /**
     * The timer thread can't touch views. The task only posts CHANGE_PIC to the handler, and the
     * handler turns the slide on the main thread.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = CHANGE_PIC;
            handler.sendMessage(message);
        }
    };
    /**
     * Set once the store has been opened. onResume then shows the update dialog again, so
     * returning from the store never gets past this screen.
     */
    private boolean isUpdateApk = false;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The strings are loaded before super.onCreate. The permission dialogs read these fields
        // and the tips map later.
        READ_WRITE_PERMISSION_DENIED = this.getString(R.string.text_no_writer_permission);
        GO_TO_SETPANEL = this.getString(R.string.text_go_setting);
        PERMISSION_TIPS.put(REQUEST_WRITE_ASK_PERMISSIONS, getResources().getString(R.string.text_write_permission_request1));
        PERMISSION_TIPS.put(REQUEST_READ_ASK_PERMISSIONS, getResources().getString(R.string.text_read_permission_request2));

        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The immersive flags apply only from KitKat on. The listener below sets them again each
        // time the system bars are shown, so the bars hide again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // 系统UI可见性变化时重新隐藏状态栏和导航栏
            getWindow().getDecorView()
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(final int visibility) {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    });

        }
        // The progress bar runs 0..100, matching the whole-percent value mReceiver computes from
        // the download's byte counts.
        setContentView(R.layout.activity_init);
        mFileName = (TextView) findViewById(R.id.id_fileName);
        mProgressBar = (ProgressBar) findViewById(R.id.id_progressBar);
        mProgressBar.setMax(100);
        mFileName.setText(R.string.text_check_data);

        // The receiver is registered before the checks start, so progress, retry and state
        // broadcasts from a later download are caught. onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_UPDATE);
        filter.addAction(DownloadService.ACTION_RETRY);
        filter.addAction(DownloadService.ACTION_STATE);
        registerReceiver(mReceiver, filter);
        // Starts the chain of network check, permission check, then server request. Each later
        // step runs from a dialog, a callback or the handler.
        checkConnectState();

        //飘窗
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        pageControl = (PageControl) findViewById(R.id.pageControl);
        // Starts at slide 0 on each create, because the field is static and could keep a value
        // from an earlier instance.
        pageNum = 0;
        /**
         * View Flipper
         */
        final Context context = this;
        // Only onFling acts; every other gesture is ignored.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            // 主要捕获向左、向右拖动事件
            // e1为此次拖动开始点，e2为此次拖动结束点
            // vX、vY为此次拖动的横向、竖向速度
            @SuppressLint("NewApi")
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, final float vX,
                                   float vY) {
                // A fling counts only when it is mostly horizontal and faster than 300 px/s. For
                // example, vX = -800 and vY = 100 is a left drag and shows the next slide, while
                // vX = 200 is ignored.
                if (Math.abs(vX) > Math.abs(vY) && Math.abs(vX) > 300) {
                    // 如果向右拖动
                    if (e1.getX() < e2.getX()) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.right_out));
                        flipper.showPrevious();
                        // Wraps below 0 to 6, so swiping right on the first slide lands on the
                        // seventh, matching the flipper's own wrap-around.
                        pageNum--;
                        if (pageNum < 0) {
                            pageNum = 6;
                        }
                    }
                    // 如果向左拖动
                    else {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.left_out));
                        flipper.showNext();
                        pageNum++;
                        if (pageNum > 6) {
                            pageNum = 0;
                        }
                    }
                    // Returning true consumes the fling. A fling that falls through returns false.
                    pageControl.setCurrentPage(pageNum);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            // 此函数在onTouchEvent()被调用后由主程序监听是否为长按事件
            @Override
            public void onLongPress(MotionEvent e) {

            }

        });

        // The listener always returns true so the flipper keeps getting the move and up events the
        // detector needs to see a fling.
        flipper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 将该Touch事件交给gestureDetector来处理
                // 此处返回true以继续接收后续触摸事件
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The first slide change comes one second after launch, then one every TIME milliseconds
        // (5 seconds). The timer is cancelled in enterGame and onDestroy.
        timer.schedule(task, 1000, TIME);

    }

    /**
     * With no active connection, shows a dialog that can't be cancelled and whose only button runs
     * this method again, so the user stays here until a network is up.
     */
    private void checkConnectState() {
        if (!checkNetWorkStatus(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.text_tip);
            builder.setMessage(R.string.text_connect_net_fail);
            builder.setPositiveButton(R.string.text_try, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkConnectState();
                }
            });
            builder.setCancelable(false);
            // Showing a dialog on a finishing activity would fail, so each dialog here is guarded
            // this way.
            if (!this.isFinishing()) {
                builder.show();
            }
        } else {
            // ObbHelper and DBHelper must be set up before the request, because the reply handler
            // reads the stored FileInfo. If the permission is missing, checkPermission shows a
            // dialog and onRequestPermissionsResult does these same three steps once it is
            // granted.
            if (checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_ASK_PERMISSIONS)) {
                ObbHelper.getInstance().onCreate(this);
                DBHelper.getInstance().onCreate(this);
                sendRequestWithHttpClient();
            }
        }
    }

    /**
     * Reached when the download service reports a retry count of 0. The download restarts only
     * after the user presses OK.
     */
    private void retryConnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_tip);
        builder.setMessage(R.string.text_net_error);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        if (!this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * 判断文件是否存在，不存在时返回true
     */
    boolean expansionFileMissing() {
        // True when nothing exists at ObbHelper's current path. It checks existence only, not size
        // or content.
        String obbPath = ObbHelper.getInstance().getObbPath();
        File obbFile = new File(obbPath);
        return !obbFile.exists();
    }
    /**
     * Shown when the server says this build can't update. The dialog can't be cancelled and its
     * only button opens the app's store page, so there is no way into the game from here.
     */
    private void jumpToStore(){
        AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
        builder.setMessage(R.string.text_cannot_update);
        builder.setTitle(R.string.text_tip);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Set before leaving, so onResume shows this dialog again when the user returns.
                isUpdateApk = true;
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                if (TextUtils.isEmpty(appPackageName)) return;

                // The market: scheme needs a store app. If no activity handles it, the same
                // package is opened as a web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        builder.setCancelable(false);
        if (!InitActivity.this.isFinishing()) {
            builder.show();
        }
    }
    /*
     * 下载完成OBB文件进入游戏
     * */
    private void enterGame() {
        // Stops the slideshow timer so no CHANGE_PIC messages reach a finished activity. The
        // download service is cleared before the game activity starts.
        timer.cancel();
        DownloadService.getInstant().clear();
        Intent intent = new Intent();
        intent.setClass(this, AppActivity.class);
        InitActivity.this.startActivity(intent);
        InitActivity.this.finish();
    }

    /*
     * 开始下载OBB
     */
    private void startDownload() {
        // Resumes from the FileInfo stored in DBHelper. Init must run before startDownload, which
        // then reports through the broadcasts mReceiver handles.
        FileInfo fileInfo = DBHelper.getInstance().getFileInfo();
        DownloadService.getInstant().Init(this);
        DownloadService.getInstant().startDownload(fileInfo);
    }

    /**
     * 检查MD5
     */
    private void checkMd5() {
        // Hashing a large file is slow, so it runs on a new thread and posts the result to the
        // handler as the string "true" or "false".
        mFileName.setText(R.string.text_check_data);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as "false", so any exception while reading or hashing counts as a
                // mismatch and leads to the download prompt.
                String md5Result = "false";
                try {
                    File file = new File(ObbHelper.getInstance().getObbPath());
                    String fileMd5 = MD5Util.getFileMD5String(file);
                    // On a mismatch the file and database are wiped on this thread before the
                    // result is posted, so the download that may follow starts from nothing.
                    if (!fileMd5.equals(md5)) {
                        reSetObbAndDbFile(InitActivity.this, downloadUrl);
                    } else {
                        md5Result = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.what = MD5_RESULT;
                message.obj = md5Result;
                handler.sendMessage(message);
            }
        }).start();
    }

    /*
     * 删除OBB文件和数据库并重置下载地址
     */
    private void reSetObbAndDbFile(Context context, String url) {
        // Deletes the data file and the DBHelper database, if each is a plain file. It then runs
        // both helpers' onCreate again with the context and stores the new URL in ObbHelper.
        File obbFile = new File(ObbHelper.getInstance().getObbPath());
        if (obbFile.isFile() && obbFile.exists()) {
            obbFile.delete();
        }
        File dbFile = new File(DBHelper.getDbPath());
        if (dbFile.isFile() && dbFile.exists()) {
            dbFile.delete();
        }
        ObbHelper.getInstance().onCreate(context);
        DBHelper.getInstance().onCreate(context);
        ObbHelper.getInstance().setURL(url);
    }

    /*
     * 从网络获取数据MD5 下载地址
     */
    private void sendRequestWithHttpClient() {
        // enqueue is itself asynchronous, so the callbacks run wherever Retrofit delivers them.
        // The reply is posted to the handler rather than read here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request carries the app version and a fixed tag string.
                DownloadReq request = new DownloadReq(GlobalConst.VERSION, "taiwan2_foyo-android_20190829");
                Call<DownloadBean> downloadbean = ElmerioApi.getInstance().getgetObbData(request);
                downloadbean.enqueue(new retrofit2.Callback<DownloadBean>() {
                    @Override
                    public void onResponse(@NonNull Call<DownloadBean> call, @NonNull Response<DownloadBean> response) {
                        // The body is null on an unsuccessful response. Gson then writes the text
                        // "null", the JSONObject constructor throws, and the handler gets a null
                        // object and shows the network error text.
                        DownloadBean bean = response.body();
                        String str = new Gson().toJson(bean);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(str);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Message message = new Message();
                        message.what = SHOW_RESPONSE;
                        message.obj = jsonObject;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(@NonNull Call<DownloadBean> call, @NonNull Throwable t) {
                        mFileName.setText(R.string.text_net_error);
                    }
                });
            }
        }).start();
    }

    /**
     * On Wi-Fi the download dialog opens at once. On any other network the user must confirm
     * first, and Cancel exits the process.
     */
    private void askDownload(String strMsg) {
        if (!isWifiConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.text_tip);
            builder.setMessage(strMsg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDownloadDialog(obbSize);
                }
            });
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InitActivity.this.onDestroy();
                    InitActivity.this.finish();
                    System.exit(0);
                }
            });
            if (!this.isFinishing()) {
                builder.show();
            }
        } else {
            showDownloadDialog(obbSize);
        }

    }

    /**
     * Builds the download prompt showing the size, e.g. obbSize 150 gives the message text
     * followed by "150M". Both its button and the back key start the download, so the prompt can't
     * be closed without downloading.
     */
    private void showDownloadDialog(int obbSize) {
        downloadDialog = new DownloadDialog(InitActivity.this);
        downloadDialog.setMessage(getString(R.string.text_downloadmessage) + obbSize + "M");
        downloadDialog.setDownloadOnclickListener(getString(R.string.text_downloadbutton),
                new DownloadDialog.onDownloadOnclickListener() {
                    @Override
                    public void onDownloadClick() {
                        startDownload();
                        downloadDialog.dismiss();
                    }
                });
        downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    startDownload();
                    downloadDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // The dialog is sized as a fixed fraction of the screen. On 1920x1080 pixels, width is
        // 1920*534/1212 = 845 and height is 1080*439/682 = 695. Multiplying first keeps the
        // integer division exact to the pixel.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = downloadDialog.getWindow().getAttributes();
        lp.width = width * 534 / 1212;
        lp.height = height * 439 / 682;
        downloadDialog.getWindow().setAttributes(lp);
        downloadDialog.setCancelable(false);
        downloadDialog.show();
    }

    /**
     * Created while the activity is built on the main thread, so it runs on the main looper. That
     * is how the timer, hashing and network threads all reach the views safely.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // SHOW_RESPONSE chooses the startup path from the server reply, MD5_RESULT acts on the
            // hash check, and CHANGE_PIC advances the slideshow.
            switch (msg.what) {
                case SHOW_RESPONSE:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // 响应体为空或无法解析
                    if (jsonObject == null) {
                        // No usable reply: the screen stays on the error text and nothing retries
                        // automatically.
                        mFileName.setText(R.string.text_net_error);
                        break;
                    }
                    // optString and optInt return the given defaults when a key is missing, so md5
                    // and downloadUrl are never null here.
                    md5 = jsonObject.optString("obbMd5", "");
                    downloadUrl = jsonObject.optString("obbPath", "");
                    // Integer division already floors. For example, 157286400 bytes gives 150 MB,
                    // and anything under 1 MB gives 0.
                    obbSize = (int) Math.floor((jsonObject.optInt("obbSize", 0)) / 1024 / 1024);
                    // With no stored record, the files are reset and a zeroed FileInfo stands in.
                    // Version 0 skips the version check below, and progress 0 equal to length 0
                    // leaves the file-exists test to decide.
                    FileInfo db_obbInfo = DBHelper.getInstance().getFileInfo();
                    FileInfo obbInfo;
                    if (db_obbInfo == null) {
                        reSetObbAndDbFile(InitActivity.this, downloadUrl);
                        obbInfo = new FileInfo(0, 0L, 0L);
                    } else {
                        obbInfo = db_obbInfo;
                    }
                    // The raw byte size is passed to ObbHelper, or -1 if the key is missing. The
                    // file is marked as present unless the reply has no MD5.
                    boolean updatable = jsonObject.optBoolean("updatable", false);
                    ObbHelper.getInstance().setObbSize(jsonObject.optLong("obbSize",-1));
                    ObbHelper.getInstance().setObbExist(true);
                    // An empty MD5 means this build needs no data file, so the game starts at
                    // once, before the updatable flag is checked.
                    if ("".equals(md5)) {
                        ObbHelper.getInstance().setObbExist(false);
                        enterGame();
                    } else {
                        // Not updatable sends the user to the store. Reaching the version check
                        // requires both an MD5 and updatable true.
                        if (!updatable) {
                            mFileName.setText(R.string.text_cannot_update);
                            jumpToStore();
                        } else {
                            //本地记录的Version与当前不一样,强制重新下载
                            if(obbInfo.getVersion() != 0 && obbInfo.getVersion() != ObbHelper.getInstance().getVersion()){
                                // A nonzero stored version that differs from ObbHelper's wipes
                                // everything and asks to download again, even if the file exists.
                                reSetObbAndDbFile(InitActivity.this, downloadUrl);
                                askDownload(getString(R.string.text_ask_download1) + obbSize + getString(R.string.text_ask_download2));
                            }
                            else if (downloadUrl!= null && !downloadUrl.equals("")) {
                                // A download is offered if the file is missing or the stored
                                // progress is below the stored length. For example, progress 40 of
                                // length 100 with the file present counts as an unfinished
                                // download.
                                ObbHelper.getInstance().setURL(downloadUrl);
                                if (expansionFileMissing() || (obbInfo.getProgress() < obbInfo.getLength())) {
                                    mFileName.setText(R.string.text_miss_obb);
                                    // Only a missing file triggers the wipe. A partial file and
                                    // its database record are left in place before the download is
                                    // offered.
                                    if(expansionFileMissing()){
                                        reSetObbAndDbFile(InitActivity.this, downloadUrl);
                                    }
                                    askDownload(getString(R.string.text_ask_download1) + obbSize + getString(R.string.text_ask_download2));
                                } else {
                                    // A complete-looking file still has its MD5 checked, but only
                                    // after the read permission is granted. If it isn't,
                                    // onRequestPermissionsResult calls checkMd5 once the
                                    // permission is given.
                                    if (checkPermission(InitActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_ASK_PERMISSIONS)) {
                                        checkMd5();
                                    }
                                }
                            } else {
                                if (checkPermission(InitActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_ASK_PERMISSIONS)) {
                                    checkMd5();
                                }
                            }
                        }
                    }
                    break;
                // A hash match enters the game. A mismatch has already wiped the files on the
                // hashing thread, and the user is offered the download again.
                case MD5_RESULT:
                    if (Boolean.parseBoolean((String) msg.obj)) {
                        mFileName.setText(R.string.text_check_correct);
                        enterGame();
                    } else {
                        mFileName.setText(R.string.text_data_uncorrect);
                        askDownload(getString(R.string.text_ask_download1) + obbSize + getString(R.string.text_ask_download2));
                    }
                    break;
                // Same next-slide step as a left fling, with pageNum wrapping from 6 back to 0.
                case CHANGE_PIC:
                    flipper.setInAnimation(AnimationUtils.loadAnimation(InitActivity.this, R.anim.right_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(InitActivity.this,
                            R.anim.left_out));
                    flipper.showNext();
                    pageNum++;
                    if (pageNum > 6) {
                        pageNum = 0;
                    }
                    pageControl.setCurrentPage(pageNum);
                default:
                    break;
            }
        }
    };

    /**
     * 由service传递replay给UI显示和校验md5
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate lets through only these three actions, so action
            // is one of the cases.
            String action = intent.getAction();
            switch (action) {
                case DownloadService.ACTION_UPDATE:
                    // Byte counts from the service. For example, current 52428800 of total
                    // 104857600 sets the bar to 50 and shows "50.00%  ( 50MB /100MB )".
                    long current = intent.getLongExtra("current", 0);
                    long total = intent.getLongExtra("total", 0);
                    mProgressBar.setProgress((int) Math.floor((current * 100f / total)));
                    // When current reaches or passes total, including both 0, the download counts
                    // as done and the file's MD5 is checked.
                    if (current < total) {
                        long currentInt = current / 1024 / 1024;
                        long totalInt = total / 1024 / 1024;
                        // The float multiply keeps the fraction for the two-decimal text, while
                        // the MB figures are floored by integer division.
                        float percent = (current * 100f) / total;
                        DecimalFormat df = new DecimalFormat("0.00");
                        String value = df.format(percent);
                        mFileName.setText(value + "%" + "  " + "(" + " " + currentInt + "MB" + " " + "/" + totalInt + "MB" + " " + ")");
                    } else {
                        mFileName.setText(R.string.text_load_complete);
                        checkMd5();
                    }

                    break;
                case DownloadService.ACTION_RETRY:
                    // A positive count restarts the download straight away. A count of 0 asks the
                    // user first, through retryConnect.
                    int count = intent.getIntExtra("count", 0);
                    if (count > 0) {
                        startDownload();
                    } else {
                        retryConnect();
                    }
                    break;
                // Sent by the service when the download itself begins.
                case DownloadService.ACTION_STATE:
                    mFileName.setText(R.string.text_downloading);
                    break;
            }
        }
    };

    /**
     * android 6.0 权限问题
     */
    public boolean checkPermission(final Activity activity, final String permission, final int customCode) {
        // Before Android 6.0, permissions are granted at install, so the caller may go on at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // When the permission is missing, the same explanation dialog is shown whether or not a
        // rationale is advised. Its OK button issues the request, and false tells the caller to
        // stop until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(customCode), permission, customCode);
            } else {
                // The same explanation dialog as the branch above.
                showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(customCode), permission, customCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a dialog that can't be cancelled. Its OK action depends on type, and only
     * PERMISSION_TYPE gets a Cancel button, which ends the process.
     */
    protected void showMsg(final int type, String msg, final String permission, final int customType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_tip);
        builder.setMessage(msg);
        builder.setIcon(R.mipmap.icon);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @SuppressLint("ObsoleteSdkInt")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // QUIT_TYPE doesn't open settings itself. It chains to a second dialog of
                        // type SET_PERMISSION using the go-to-settings text.
                        if (type == QUIT_TYPE) {
                            showMsg(SET_PERMISSION, GO_TO_SETPANEL, null, 0);
                        } else if (type == SET_PERMISSION) {
                            // Opens this app's system settings page in a new task. isOpenAppCenter
                            // makes onResume run checkConnectState again when the user returns.
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            isOpenAppCenter = true;
                            InitActivity.this.startActivity(intent);
                        } else {
                            ActivityCompat.requestPermissions(InitActivity.this, new String[]{permission}, customType);
                        }
                    }
                });
        // The cancel listener is empty. With setCancelable(false), the Cancel button is the only
        // way out besides OK.
        if (type == PERMISSION_TYPE) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InitActivity.this.onDestroy();
                    InitActivity.this.finish();
                    System.exit(0);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        if (!this.isFinishing())
            builder.show();
    }

    /**
     * Continues the startup steps that checkPermission paused, once the user answers the system
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            // A granted write permission runs the same three steps as checkConnectState's granted
            // branch.
            case REQUEST_WRITE_ASK_PERMISSIONS: {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(InitActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // An empty grantResults, as when the request was interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ObbHelper.getInstance().onCreate(this);
                    DBHelper.getInstance().onCreate(this);
                    sendRequestWithHttpClient();
                } else {
                    // A denial with no rationale advised goes to the settings path. One with a
                    // rationale advised shows the explanation again, with OK asking once more.
                    if (!showRationale) {
                        showMsg(QUIT_TYPE, READ_WRITE_PERMISSION_DENIED, null, 0);
                    } else {
                        showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(requestCode), Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                    }
                }
                return;
            }
            // A granted read permission resumes at the MD5 check, which was the step that asked
            // for it.
            case REQUEST_READ_ASK_PERMISSIONS: {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(InitActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkMd5();
                } else {
                    if (!showRationale) {
                        showMsg(QUIT_TYPE, READ_WRITE_PERMISSION_DENIED, null, 0);
                    } else {
                        showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(requestCode), Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
                    }
                }
                return;
            }
            default:
                break;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Puts the immersive flags back whenever the window regains focus, e.g. after a dialog
        // closes.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


    /**
     * Only logs the throwable; nothing is rethrown and no recovery is made.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(TAG, "uncaughtException   " + ex);
    }

    /**
     * True only when a connectivity service exists and its Wi-Fi network info reports connected.
     * askDownload uses it to skip the mobile-data warning.
     */
    static public boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission") NetworkInfo wifiNetworkInfo = null;
        if (cm != null) {
            wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return !(wifiNetworkInfo == null || !wifiNetworkInfo.isConnected());
    }
    @Override
    protected void onResume() {
        // After a visit to the store the update dialog comes back, so the user can't get past this
        // screen without updating.
        if(isUpdateApk) {
            jumpToStore();
        }
        // Runs the whole startup chain again after the settings page, so a permission granted
        // there is picked up. The flag is cleared so it runs only once.
        if(isOpenAppCenter){
            checkConnectState();
            isOpenAppCenter = false;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Stops the slideshow, clears the download service and unregisters the receiver registered in
     * onCreate. The exit buttons also call this directly before finish and System.exit.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        DownloadService.getInstant().clear();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation. OK ends the process, and Cancel or dismissing just closes
        // the dialog. Returning true stops the default back action from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.text_tip);
            builder.setMessage(R.string.text_back);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InitActivity.this.onDestroy();
                    InitActivity.this.finish();
                    System.exit(0);
                }
            });
            builder.setCancelable(true);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            if (!this.isFinishing()) {
                builder.show();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    public static boolean checkNetWorkStatus(Context context) {

        boolean result;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission") NetworkInfo netinfo = cm.getActiveNetworkInfo();

        if (netinfo != null && netinfo.isConnected()) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
