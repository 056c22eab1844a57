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
    public synchronized void removeTimer(Timer timer) {
        timer.cancel();
        TimerStore.remove(timer);
    }

    /**
     * cancel stops any task whose delay has not yet elapsed; a task that is already running
     * still completes.
     */
    public synchronized void removeAllTimer() {
        for ( Timer t: TimerStore ) {
            t.cancel();
        }
        TimerStore.clear();
    }

    // Public : Add
    public synchronized void addTimer(final int time, final CoboTimerTask task) {

        // Each task gets its own Timer thread and runs once. task.run executes on that background
        // thread after time ms, then the timer is cancelled and removed from the store.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    task.run();
                } finally {
                    removeTimer(timer);
                }
            }

        }, time);
        TimerStore.add(timer);
    }

    public interface CoboTimerTask {
        void run();
    }
}
