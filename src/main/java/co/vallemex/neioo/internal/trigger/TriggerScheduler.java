/*
 * Registers trigger entries by ID and drives them with one ScanTask, which a single-thread
 * scheduled executor runs every 1000 ms. The task starts when an entry is added while the
 * scheduler is not running, and it is cancelled when the last entry is removed. The entries and
 * beacons maps are package-visible so ScanTask can read them, and beacons is the manager's own
 * map, shared rather than copied.
 */
package co.vallemex.neioo.internal.trigger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Beacon trigger registry and scheduling implementation
 */

class TriggerScheduler {
    // parent reference
    final TriggerManager manager;

    // callback
    private TriggerCallback callback;

    // synced beacon map, controller reference
    Map<String, BeaconReading> beacons;

    // registered triggers entries
    Map<String, TriggerEntry> entries;

    // scanner scheduler
    private ScheduledExecutorService executor;

    // scheduled task
    private Future<?> scheduledTask;

    // actual task,
    private Runnable task;

    // states whether the scheduler is ongoing
    private boolean running;

    // constructor
    public TriggerScheduler(TriggerManager manager, Map beacons) {
        this.manager = manager;
        this.running = false;
        // A single worker thread means scan runs never overlap.
        this.executor = Executors.newScheduledThreadPool(1);
        this.task  = new ScanTask(this);
        this.beacons = beacons;
        this.entries = new ConcurrentHashMap<String, TriggerEntry>();
    }

    private void startScheduler() {
        this.running = true;
        // With an initial delay of 0, the first scan runs at once and then one runs each second; a
        // run longer than a second delays the next one instead of overlapping it.
        this.scheduledTask = this.executor.scheduleAtFixedRate(this.task, 0, 1000, TimeUnit.MILLISECONDS);
    }

    private void stopScheduler() {
        this.running = false;
        if(this.scheduledTask != null) {
            // cancel(false) lets a run already in progress finish; the executor stays alive, so a
            // later addEntry can schedule the task again.
            this.scheduledTask.cancel(false);
        }
    }

    public void setCallback(TriggerCallback callback) {
        this.callback = callback;
    }

    public void addEntry (String triggerID) {
        // Adding an ID that is already registered does nothing, which keeps the existing entry and
        // its filter state.
        if(!this.entries.containsKey(triggerID)) {
            // The entry captures the callback set at this moment; a later setCallback does not
            // reach it.
            TriggerEntry entry = new TriggerEntry(triggerID, this.callback);
            this.entries.put(entry.getId(), entry);

            if(!this.isRunning()) {
                this.startScheduler();
            }
        }
    }

    public void removeEntry(String triggerID) {
        // Removing an unknown ID changes nothing, but the size check still stops the scheduler
        // when no entries remain.
        this.entries.remove(triggerID);
        if(this.entries.size() == 0) {
            this.stopScheduler();
        }
    }

    public boolean isRunning() {
        return this.running;
    }
}
