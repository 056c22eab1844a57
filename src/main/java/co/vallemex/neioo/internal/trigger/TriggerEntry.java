package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Trigger entry/ instance used internally by the TriggerScheduler
 */

public class TriggerEntry implements FarListener, NearListener {

    // unique identifier accross all type of trigger options
    private String id;

    // trigger state filter
    private ProximityFilter filter;

    // trigger state tracker
    private StateTracker tracker;

    // callback, provided by the scheduler class
    private TriggerCallback callback;

    // constructor
    // each entry has its own filter and state tracker
    public TriggerEntry(String id, TriggerCallback callback) {
        this.id = id;
        this.callback = callback;
        this.filter = new ProximityFilter(this);
        this.tracker = new StateTracker(this);
    }

    public String getId() {
        return this.id;
    }

    /**
     * Proximity is checked before moving state, so for one reading a near event fires before a far
     * event.
     */
    public void onBeacon(BeaconReading beacon) {
        this.filter.update(beacon);
        this.tracker.update(beacon);
    }

    @Override
    public void onNear(BeaconReading beacon) {
        // Type 0 is near and type 1 is far.
        this.callback.onTrigger(beacon, 0);
    }

    @Override
    public void onFar(BeaconReading beacon) {
        this.callback.onTrigger(beacon, 1);
    }
}
