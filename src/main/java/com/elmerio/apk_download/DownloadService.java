/*
 * Runs one download at a time: startDownload launches an InitThread that asks the server for the
 * file size (falling back to ObbHelper's configured size), pre-sizes the local obb file, and posts
 * MSG_INIT or MSG_RETRY to a Handler. The handler callback runs on the Looper of the thread that
 * called Init; it turns MSG_INIT into an ACTION_STATE broadcast plus a DownloadTask, and MSG_RETRY
 * into an ACTION_RETRY broadcast carrying a decremented retry count. isInit, mTask and
 * initThreadName are read and changed under the class lock, and only the newest InitThread may
 * post results. startDownload does nothing until Init has run.
 */
package com.elmerio.apk_download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService {

    /**
     * Computed once when the class loads, so DBHelper.onCreate must already have run or the
     * package part of the path is missing.
     */
    public static final String DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/obb/" + DBHelper.getPackageName();

    public static final String ACTION_UPDATE = "UPDATE";
    public static final String ACTION_RETRY = "RETRY";
    public static final String ACTION_STATE = "STATE";
    public static final int MSG_INIT = 0;
    public static final int MSG_RETRY = 1;

    @SuppressLint("StaticFieldLeak")
    private static DownloadService instance;

    private Context mContext;

    private DownloadTask mTask;
    private Handler mHandler;

    /**
     * Name of the newest InitThread; each thread compares its own name with this so results from a
     * superseded thread are dropped.
     */
    private String initThreadName;

    /**
     * Decremented on every MSG_RETRY and broadcast as the "count" extra; neither Init nor clear
     * resets it.
     */
    private int retryCnt = 2;
    private boolean isInit = false;

    public static DownloadService getInstant(){
        if(instance == null){
            instance = new DownloadService();
        }
        return instance;
    }

    public void Init(Context context){

        synchronized (DownloadService.class){

            // Re-initializing first tears down the previous context, task and handler through
            // clear.
            if(isInit){
                clear();
            }

            mContext = context;
            mHandler = new Handler(new MHandlerCallback());
            isInit = true;
        }
    }

    public void startDownload(FileInfo fileInfo){

        synchronized (DownloadService.class){
            if(!isInit)return;

            // A new attempt starts only when no task is running; a paused or finished task is
            // marked paused before being replaced, and a call while a task is active does nothing.
            // While an InitThread is still probing (mTask null), another call starts a second
            // thread that supersedes the first.
            if(mTask == null || mTask.isPause() || mTask.isFinished()){
                if(mTask != null) {
                    mTask.setPause(true);
                }
                InitThread thread = new InitThread(fileInfo);
                initThreadName = thread.getName();
                thread.start();
            }
        }
    }

    public void stopDownload(){

        synchronized(DownloadService.class){
            if(mTask != null && !mTask.isPause() && !mTask.isFinished()){
                mTask.setPause(true);
            }
        }
    }

    /**
     * Drops messages after clear; the Handler delivers them on its Looper, so the callback runs
     * there and not on the InitThread.
     */
    void sendMessage(int what, Object obj){

        if(!isInit) return;

        if(mHandler != null){
            mHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    void sendBroadcast(Intent intent){

        if(!isInit) return;

        if(mContext != null){
            mContext.sendBroadcast(intent);
        }
    }

    public void clear(){

        synchronized (DownloadService.class) {
            if(!isInit) return;
            isInit = false;
            // stopDownload takes the same class lock, which a Java monitor lets the holding thread
            // re-enter.
            stopDownload();

            mContext = null;
            mTask = null;
            // Removing queued messages keeps pending MSG_INIT or MSG_RETRY from reaching the
            // callback after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * 下载初始化线程
     */
    private class InitThread extends Thread{

        private FileInfo mFileInfo = null;

        private InitThread(FileInfo fileInfo){
            mFileInfo = fileInfo;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            long fileSize = -1;
            try{
                URL url = new URL(ObbHelper.getInstance().getURL());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3 * 1000);
                conn.setReadTimeout(3 * 1000);
                conn.setRequestMethod("GET");

                // A non-200 response leaves fileSize at -1 and leads to MSG_RETRY below; a 200
                // without a usable length (getContentLength gives -1) takes the size from
                // ObbHelper.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK &&(
                        (fileSize = conn.getContentLength()) <= 0)
                ){
                    // 通过HTTP协议获取不到文件大小，只能从本地配置文件获取
                    fileSize = ObbHelper.getInstance().getObbSize();
                }

                // Checked before touching the file, so a superseded thread does not resize the obb
                // file that a newer attempt is using.
                synchronized (DownloadService.class){
                    if(!getName().equals(initThreadName)){
                        return;
                    }
                }

                if(fileSize <= 0){
                    sendMessageFromThreadName(MSG_RETRY, null, getName());
                    return;
                }

                File dir = new File(DOWNLOAD_PATH);
                if(!dir.exists()){
                    dir.mkdir();
                }

                File file = new File(ObbHelper.getInstance().getObbPath());
                if(!file.exists()){
                    file.createNewFile();
                }
                // setLength allocates the full size up front, e.g. a 100 MB file before any byte
                // is downloaded; "rwd" writes content to the device synchronously.
                raf = new RandomAccessFile(file, "rwd");
                raf.setLength(fileSize);
                // The size travels in the caller's FileInfo, which becomes the MSG_INIT payload.
                mFileInfo.setLength(fileSize);
                sendMessageFromThreadName(MSG_INIT, mFileInfo, getName());

            }catch (Exception e){
                e.printStackTrace();

                // Any failure, such as a 3-second timeout, a bad URL or an I/O error, becomes a
                // retry message subject to the same newest-thread check.
                sendMessageFromThreadName(MSG_RETRY, null, getName());

            }finally {
                try{
                    if(raf != null){
                        raf.close();
                    }
                    if(conn != null){
                        conn.disconnect();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Checking and sending happen under the class lock, so startDownload cannot change
         * initThreadName between them.
         */
        private void sendMessageFromThreadName(int what, Object obj, String name){
            synchronized (DownloadService.class){
                if(name.equals(initThreadName)){
                    sendMessage(what, obj);
                }
            }
        }
    }

    class MHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            // Returning false makes Handler fall back to its own handleMessage, which a plain
            // Handler leaves empty.
            if(!isInit) return false;
            switch (msg.what) {
                case MSG_INIT: {
                    FileInfo fileInfo = (FileInfo) msg.obj;
                    Intent i = new Intent(ACTION_STATE);
                    sendBroadcast(i);
                    // The new task becomes mTask, whose isPause and isFinished decide what
                    // startDownload and stopDownload do next.
                    mTask = new DownloadTask(fileInfo);
                    mTask.download();

                    break;
                }
                case MSG_RETRY: {
                    retryCnt--;

                    // Any current task is paused and dropped, so the next startDownload begins
                    // with a fresh InitThread.
                    if (mTask != null) {
                        mTask.setPause(true);
                        mTask = null;
                    }

                    Intent i = new Intent(ACTION_RETRY);
                    i.putExtra("count", retryCnt);
                    sendBroadcast(i);
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }
}
