package com.sollavan.android.cobo.widget;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CoboTimer {

    public static synchronized CoboTimer getInstance() {
        if (sInstance == null)
            sInstance = new CoboTimer();
        return sInstance;
    }

    static CoboTimer sInstance;
    ArrayList<Timer> TimerStore = new ArrayList<Timer>();

    // Public : Remove
    public void removeTimer(Timer timer) {
        timer.cancel();
        TimerStore.remove(timer);
    }

    /**
     * cancel does not interrupt a task that is already running, so a task in the middle of its
     * sleep still calls run.
     */
    public void removeAllTimer() {
        for ( Timer t: TimerStore ) {
            t.cancel();
        }
        TimerStore.clear();
    }

    // Public : Add
    public void addTimer(final int time, final CoboTimerTask task) {

        // Each task gets its own Timer thread. The period of Long.MAX_VALUE means it effectively
        // runs once. The delay comes from sleeping, so task.run executes on that background thread
        // after time ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                task.run();
            }

        },0,Long.MAX_VALUE);
        TimerStore.add(timer);
    }

    public interface CoboTimerTask {
        void run();
    }
}
