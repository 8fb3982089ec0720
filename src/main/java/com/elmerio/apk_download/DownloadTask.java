/*
 * Downloads an OBB expansion file on a background thread using an HTTP range request, resuming at
 * the byte offset stored in the given FileInfo. The URL, target path and version all come from the
 * ObbHelper singleton, so ObbHelper.onCreate and setURL must run before download is called. While
 * writing, the thread broadcasts DownloadService.ACTION_UPDATE with current and total byte counts
 * and records progress through DBHelper, keyed by version. Calling setPause(true) from another
 * thread makes the loop save progress and stop at its next read. Errors and unexpected responses
 * ask DownloadService to retry with MSG_RETRY.
 */
package com.elmerio.apk_download;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask {
    /**
     * Supplies the starting offset, and the total length that goes into every broadcast and
     * database update.
     */
    private FileInfo mFileInfo;
    /**
     * The download loop checks isPause between reads; isFinished is set only once the stream ends
     * or the server answers with something other than 206.
     */
    private boolean isPause;
    private boolean isFinished;

    DownloadTask(FileInfo mFileInfo){
        this.mFileInfo = mFileInfo;
        setPause(false);
        isFinished = false;
    }

    /**
     * Returns at once, because the work runs on a new DownloadThread; callers learn of progress
     * only through the broadcasts and service messages that thread sends.
     */
    void download(){
        new DownloadThread(mFileInfo).start();
    }

    private class DownloadThread extends Thread{
        private FileInfo data;

        private DownloadThread(FileInfo fi){
            data = fi;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            InputStream is = null;
            try {
                URL url = new URL(ObbHelper.getInstance().getURL());
                conn = (HttpURLConnection)url.openConnection();
                // Asking for identity encoding keeps the server from compressing the body, so the
                // byte counts read match positions in the file.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");

                long startPos = data.getProgress();
                // Asks for bytes from the saved offset up to the stored length; for example,
                // progress 1000 and length 5000 give "bytes=1000-5000".
                conn.setRequestProperty("Range", "bytes=" + startPos + "-" + data.getLength());

                File obbFile = new File(ObbHelper.getInstance().getObbPath());

                // Mode "rwd" writes content to the device synchronously on each write, and seeking
                // to startPos makes a resumed download continue after the bytes already saved.
                raf = new RandomAccessFile(obbFile,"rwd");
                raf.seek(startPos);

                Intent intent = new Intent(DownloadService.ACTION_UPDATE);
                // Only a 206 partial response is written; any other status ends the task as paused
                // and finished and sends MSG_RETRY.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
                    is = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int len = -1;
                    // Holds the time of the last progress report, so updates go out at most about
                    // once every 500 ms.
                    long time = System.currentTimeMillis();
                    while( (len = is.read(buffer)) != -1){
                        //当退出的时候，保存进度到数据库中
                        if (isPause()) {
                            // Reports and stores the offset reached so far, so a later task can
                            // resume from it; returning here skips isFinished, which leaves the
                            // task paused but not finished.
                            intent.putExtra("current", startPos);
                            intent.putExtra("total", mFileInfo.getLength());
                            DownloadService.getInstant().sendBroadcast(intent);
                            DBHelper.getInstance().upgrade(ObbHelper.getInstance().getVersion(), startPos, mFileInfo.getLength());
                            raf.close();
                            is.close();
                            conn.disconnect();
                            return;
                        }
                        raf.write(buffer, 0, len);
                        // startPos also tracks the running file offset; for example, 1000 plus a
                        // full 8192-byte read gives 9192.
                        startPos += len;
                        if (System.currentTimeMillis() - time > 500){
                            time = System.currentTimeMillis();
                            intent.putExtra("current", startPos);
                            intent.putExtra("total", mFileInfo.getLength());
                            DownloadService.getInstant().sendBroadcast(intent);
                            DBHelper.getInstance().upgrade(ObbHelper.getInstance().getVersion(), startPos, mFileInfo.getLength());
                        }
                    }
                    //下载完了之后将进度更新到数据库
                    intent.putExtra("current", startPos);
                    intent.putExtra("total", mFileInfo.getLength());
                    DBHelper.getInstance().upgrade(ObbHelper.getInstance().getVersion(), startPos, mFileInfo.getLength());
                    // The final report is sent without the 500 ms check, so receivers see the last
                    // offset even when the previous report was recent.
                    DownloadService.getInstant().sendBroadcast(intent);

                    isFinished = true;
                } else {
                    // Marking the task both paused and finished lets callers treat it as done
                    // while the service handles the retry.
                    isPause = true;
                    isFinished = true;
                    DownloadService.getInstant().sendMessage(DownloadService.MSG_RETRY, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception from connecting, reading or writing ends the task without setting
                // isFinished, and the service is asked to retry.
                DownloadService.getInstant().sendMessage(DownloadService.MSG_RETRY, null);
            } finally {
                // The null checks let cleanup run when a failure happened before a resource was
                // opened; if one close throws, the closes after it are skipped.
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    boolean isPause() {
        return isPause;
    }

    void setPause(boolean pause) {
        isPause = pause;
    }

    boolean isFinished() {
        return isFinished;
    }
}
