package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Provides a 'far' event callback
 */

public interface FarListener {
    /**
     * Called by StateTracker when a beacon enters moving state 2.
     */
    void onFar(BeaconReading beacon);
}
