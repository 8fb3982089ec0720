/*
 * Installs itself as the process-wide default handler for uncaught exceptions. On a crash it
 * writes a trace file with the time, app and device details and the stack trace. It then schedules
 * a delayed upload of every file in the log directory and finally hands the crash to the previous
 * handler, or kills the process if there is none. init must run first, because it sets PATH and
 * mContext, which both the dump and the upload use.
 */
package com.melretec.ossdk.agent.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.listener.OSCrashInfoListener;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.Logger;

import org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "OSSDK-CrashHandler";
    private final String FILE_NAME = "crash";
    private final String FILE_NAME_SUFFIX = ".trace";
    /**
     * Created eagerly, so getInstance always returns the same object.
     */
    private static CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;
    private String PATH;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        PATH = context.getExternalCacheDir() + "/gamesdk/log/";
        // The previous default handler is saved before this one replaces it, so uncaughtException
        // can pass crashes on to it.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context is kept and later supplies the package details in dumpPhoneInfo.
        mContext = context.getApplicationContext();
        Logger.debug("CrashHandler init");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The file is written before the upload is scheduled, so the directory scan finds it; the
        // upload itself runs 10 seconds later on the main looper.
        dumpExceptionToSDCard(ex);
        uploadExceptionToServer();
        ex.printStackTrace();

        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    private void dumpExceptionToSDCard(Throwable ex) {

        File dir = new File(PATH);
        // Creates the parent directory, then the full path with mkdirs.
        if (!dir.getParentFile().exists()) {
            dir.getParentFile().mkdir();
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        long current = System.currentTimeMillis();
        // The timestamp is precise to the second, so two dumps within the same second get the same
        // name, and FileWriter overwrites the earlier file.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(current));
        File file = new File(PATH + FILE_NAME + time + FILE_NAME_SUFFIX);
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            dumpPhoneInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            Log.e(TAG, "Write file successfully : " + file.getPath());
            pw.close();

        } catch (Exception e) {
            // Any exception, including NameNotFoundException from dumpPhoneInfo, is only logged
            // here.
            Log.e(TAG, "dump crash info failed : " + e);
        }
    }

    /**
     * Each value is printed with an explicit "\n" and then println adds another, so blank lines
     * separate the fields.
     */
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("App Version: ");
        pw.print(pi.versionName + "\n");
        pw.print("_");
        pw.println(pi.versionCode+ "\n");

        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE + "\n");
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT + "\n");

        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER + "\n");

        pw.print("Model: ");
        pw.println(Build.MODEL + "\n");

        pw.print("CPU ABI: ");
        // Uses SUPPORTED_ABIS on API 21 and later, and the single CPU_ABI value before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            pw.println(Arrays.toString(Build.SUPPORTED_ABIS) + "\n");
        } else {
            pw.println(Build.CPU_ABI+ "\n");
        }
    }

    public void uploadExceptionToServer() {
        //延迟一会儿再去上传
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dealFile2Str();
            }
        }, 10000L);
    }

    private void dealFile2Str() {

        File file = new File(PATH);
        // If PATH is missing or is not a directory, nothing is uploaded.
        if (file.isDirectory()) {
            String[] names = file.list();
            int size = names.length;
            for (int i = 0; i < size; i++) {
                File logFile = new File(PATH + names[i]);
                if (logFile.isFile()) {
                    String text = CommonUtil.readFileAsString(logFile);


                    // JSONObject.quote escapes quotes and newlines, so the trace fits as a JSON
                    // string inside the markdown payload.
                    String msg = "{\"msgtype\":\"markdown\",\"markdown\":" +
                            "{\"title\":\"Crash\",\"text\":" + JSONObject.quote(text) + "}," +
                            "\"at\":{\"atMobiles\":[\"\"],\"isAtAll\":false}}";

                    // Empty files are skipped; the listener and both uploads see only files with
                    // content.
                    if (!text.isEmpty()) {
                        OSCrashInfoListener listener = FoyoOSSDK.getInstance().getCrashInfoListener();
                        if ( null!=listener){
                            listener.crashInfo(msg,text);
                        }
                        // The second argument is size + i + 0x30, and 0x30 is 48; with 3 files and
                        // i = 1 that gives 52, while uploadLogFile receives i + 0x30 = 49.
                        ApiClient.getInstance().onEvent(msg,size+ (i + 0x30));
                        ApiClient.getInstance().uploadLogFile(logFile, text, i + 0x30);
                    }
                }
            }
        }
    }
}
