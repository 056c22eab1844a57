/*
 * Runs a caller's callback on an activity's UI thread about 100 ms after startRefresh is called.
 * Each instance creates at most one worker Thread, whose run() sleeps and then posts the callback
 * through runOnUiThread.
 */
package com.sollavan.android.cobo.thread;

import android.app.Activity;

public class RefreshRunnable implements Runnable{
    private static final String TAG = RefreshRunnable.class.getName();

    public interface Callback{
        public void runCode();
    }

    private Thread refreshThread;
    private Callback callback;
    private Activity attachedActivity;

    public Thread startRefresh(Activity activity, Callback callback){
        if(refreshThread == null){
            refreshThread = new Thread(this);
        }

        // The activity and callback are stored before start() so that run() on the worker sees
        // them.
        attachedActivity = activity;
        this.callback = callback;
        this.refreshThread.start();
        return refreshThread;
    }

    @Override
    public void run() {
        //Delay for 0.1 second.
        try {
            Thread.sleep(100l);
        } catch (InterruptedException e) {
            // An interrupt only cuts the delay short, and the callback is still posted afterwards.
            e.printStackTrace();
        }

        //run on UI thread
        attachedActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.runCode();
            }
        });
    }
}
