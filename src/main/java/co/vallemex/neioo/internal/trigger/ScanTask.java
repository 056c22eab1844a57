/*
 * Periodic task that, for each registered trigger, takes the reading stored under that trigger's
 * ID in the shared beacon map, feeds it to the entry, and removes it so the same reading is not
 * fed twice.
 */
package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Scan scheduled task
 */

class ScanTask implements Runnable{
    final TriggerScheduler scheduler;

    ScanTask(TriggerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
            for (String triggerID : scheduler.entries.keySet()) {
                TriggerEntry entry = scheduler.entries.get(triggerID);
                // The map is keyed by serial number, so a trigger ID must equal a beacon serial to
                // match; a trigger with no fresh reading is skipped this round.
                BeaconReading beacon = scheduler.beacons.get(entry.getId());
                if (beacon != null) {
                    entry.onBeacon(beacon);
                    scheduler.beacons.remove(entry.getId());
                }
            }
    }
}
