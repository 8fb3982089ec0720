/*
 * Calls ApiClient.reportStatistic with event "110" from two Timers that share the static
 * reportIntervalSeconds value. The short timer fires at 10 s and 30 s, reporting 10 and then 20,
 * and cancels itself after its second run. The long timer fires every 60 s starting at 60 s,
 * reporting 30 the first time and 60 after that. start calls stop first, so calling it again
 * restarts both schedules and resets the counters.
 */
package com.melretec.ossdk.agent.util;

import com.melretec.ossdk.agent.response.ApiClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定期上报
 */
public class ReportScheduler {
    /**
     * Shared by both tasks; each task sets it right before passing it to reportStatistic, so the
     * value sent depends on which task is running.
     */
    private static int reportIntervalSeconds = 10; // 默认上报间隔
    private static int shortTickCount = 0;// 短计时次数
    private static int longTickCount = 0;// 长计时次数

    private static Timer shortTimer, longTimer;
    private static TimerTask shortTimerTask, longTimerTask;

    public static void start() {
        stop();
        if (shortTimer == null) {
            shortTimer = new Timer();
        }
        if (longTimer == null) {
            longTimer = new Timer();
        }

        // 20秒上报
        shortTimerTask = new TimerTask() {
            @Override
            public void run() {
                shortTickCount++;
                if (shortTickCount == 1) {
                    reportIntervalSeconds = 10;
                }
                if (shortTickCount > 1) {
                    reportIntervalSeconds = 20;
                }
                ApiClient.getInstance().reportStatistic("110", null, reportIntervalSeconds);
                if (shortTickCount >= 2) {
                    // 两次之后不再上报; the task cancels itself, so this thread reads no field that
                    // stop() may clear meanwhile.
                    cancel();
                }
            }
        };
        // 60秒上报
        longTimerTask = new TimerTask() {
            @Override
            public void run() {
                longTickCount++;
                if (longTickCount == 1) {
                    reportIntervalSeconds = 30;
                }
                if (longTickCount > 1) {
                    reportIntervalSeconds = 60;
                }
                ApiClient.getInstance().reportStatistic("110", null, reportIntervalSeconds);
            }
        };

        // Delays and periods are in milliseconds.
        shortTimer.schedule(shortTimerTask, 10000, 20000);
        longTimer.schedule(longTimerTask, 60000, 60000);
    }

    public static void stop() {
        if (shortTimer != null) {
            // A cancelled Timer cannot take new tasks, so it is dropped here and start creates a
            // fresh one.
            shortTimer.cancel();
            shortTimer = null;
        }
        if (shortTimerTask != null) {
            shortTimerTask.cancel();
            shortTimer = null;
        }
        if (longTimer != null) {
            longTimer.cancel();
            longTimer = null;
        }
        if (longTimerTask != null) {
            longTimerTask.cancel();
            longTimerTask = null;
        }
        // Resetting these lets the next start report 10 and 30 again on the first runs.
        reportIntervalSeconds = 10;
        shortTickCount = 0;
        longTickCount = 0;
    }
}
