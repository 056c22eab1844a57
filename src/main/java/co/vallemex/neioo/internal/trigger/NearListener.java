package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Provides a 'near' event callback
 */

interface NearListener {
    /**
     * Called by ProximityFilter when the accepted proximity level changes.
     */
    void onNear(BeaconReading beacon);
}
