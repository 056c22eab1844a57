package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * callback contract between the scheduler and the trigger entry instances
 */

public interface TriggerCallback {
    /**
     * type is 0 for a near event and 1 for a far event, as sent by TriggerEntry.
     */
    void onTrigger(BeaconReading beacon, int type);
}
