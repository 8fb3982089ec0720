/*
 * Turns a button into a resend control gated by a CountDownListener. A click asks the listener
 * whether sending may start, then shows a seconds label and runs a once-per-second countdown
 * through a Handler. When the countdown ends, the button offers sending again and resets its
 * state. The counting flag and secondsLeft are shared between the click handler, the Handler ticks
 * and finishCountDown(). Together they make sure only one tick chain runs at a time.
 */
package com.melretec.ossdk.agent.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.melretec.ossdk.agent.util.ResourceUtil;

public class SendAgainButton extends AppCompatButton
{

    /**
     * 是否正在倒计时
     */
    private boolean counting = false;

    /**
     * 剩余的秒数
     */
    private int secondsLeft = 60;

    public SendAgainButton(Context context)
    {
        this(context, null);
    }

    public SendAgainButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SendAgainButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        setText(ResourceUtil.getStringId("fyos_send_verification_code"));
        // Clicks pass the listener gate first: with no listener, or when canStartCountDown returns
        // false, onSendBlocked is called (if a listener exists) and nothing else happens.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (countDownListener == null || !countDownListener.canStartCountDown())
                {
                    if (countDownListener != null)
                    {
                        countDownListener.onSendBlocked();
                    }
                    return;
                }
                // Each allowed click rewrites the label with the current count. A click during a
                // running countdown queues no extra tick, because counting is already true.
                setText(secondsLeft + " " + getResources().getString(ResourceUtil.getStringId("fyos_seconds")));
                if (!counting)
                {
                    counting = true;

                    if (countDownListener != null)
                    {
                        countDownListener.onCountDownStarted();
                    }

                    // The first tick runs at once, so the label goes from 60 to 59 straight away.
                    // About 58 seconds later the tick that finds 1 ends the countdown.
                    countDownHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Calling this from outside replaces the countdown click handler installed in initView, and
     * the button then stops counting.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        super.setOnClickListener(l);
    }

    /**
     * A Handler built with no arguments runs on the looper of the thread that creates the view, so
     * the setText calls in its ticks run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler countDownHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                if (secondsLeft > 1)
                {
                    secondsLeft--;
                    setText(secondsLeft + " " + getResources().getString(ResourceUtil.getStringId("fyos_seconds")));
                    sendEmptyMessageDelayed(1, 1000);
                }
                else
                {
                    setText(getResources().getString(ResourceUtil.getStringId("fyos_send_verification_code_again")));
                    // Resetting to 60 and clearing counting let the next allowed click start a
                    // full countdown.
                    secondsLeft = 60;
                    counting = false;

                    if (countDownListener != null)
                    {
                        countDownListener.onCountDownFinished();
                    }
                }
            }
        }
    };

    /**
     * Drops pending ticks and sends one with secondsLeft at 0, which takes the else branch at
     * once. It restores the label, resets the state and calls onCountDownFinished, even when no
     * countdown is running.
     */
    public void finishCountDown()
    {
        secondsLeft = 0;
        countDownHandler.removeMessages(1);
        countDownHandler.sendEmptyMessage(1);
    }

    private CountDownListener countDownListener;

    public void setCountDownListener(CountDownListener countDownListener)
    {
        this.countDownListener = countDownListener;
    }

    public interface CountDownListener
    {
        /**
         * canStartCountDown is asked on every click, but onCountDownStarted fires only when a new
         * countdown begins.
         */
        boolean canStartCountDown();

        void onCountDownStarted();

        void onSendBlocked();

        void onCountDownFinished();
    }

}
