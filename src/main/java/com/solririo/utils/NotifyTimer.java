package com.solririo.utils;

import java.util.Timer;
import java.util.TimerTask;

public class NotifyTimer {

    private Timer timer;
    private volatile boolean pause = false;
    private CallBack callback;

    public interface CallBack {

        void execute();
    }

    /**
     * Starts paused; the task fires immediately and then every 7 seconds but skips the callback
     * until Resume is called.
     */
    public NotifyTimer(final CallBack callback) {
        this.callback = callback;
        pause = true;
        timer = new Timer();
        timer.schedule(new TimerTask(){
            public void run(){
                // The flag is volatile, so Pause and Resume from another thread are seen here.
                if (pause) {return;}
                callback.execute();
            }
        },0, 7 * 1000);
    }

    //暂停
    public void Pause() {
        pause = true;
    }
    //恢复
    public void Resume() {
        pause = false;
    }
    //停止
    public void Stop() {
        // A cancelled Timer cannot be rescheduled; create a new NotifyTimer to restart.
        timer.cancel();
    }
}
