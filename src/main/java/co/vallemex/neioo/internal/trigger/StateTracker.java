package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * State tracker, listens to movement changes
 */

public class StateTracker {

    // last state, used for state transition detection
    private int lastState = -1;


    // listener
    private FarListener listener;

    // constructor
    public StateTracker(FarListener listener) {
        this.listener = listener;
    }

    // informs the listener about a 'far' event
    private void notifyFar(BeaconReading beacon) {
        this.listener.onFar(beacon);
    }

    // update the building blocks: moving state
    public void update(BeaconReading beacon) {
        // 'far' event detected, make sure beacon is moving now and not previously
        if (beacon.getMovingState() == 2) {
            // Fires once per transition into moving state 2, including the very first reading.
            // Further moving readings stay silent.
            if (lastState == -1 || lastState != 2) {
                this.notifyFar(beacon);
            }
        }

        // Recorded for every reading, so any non-moving reading rearms the far event.
        this.lastState = beacon.getMovingState();
    }
}
