package co.vallemex.neioo.internal.trigger;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Filters proximity change
 */

class ProximityFilter {

    // listener
    private NearListener listener;

    // threshold
    private int threshold = 3;
    /**
     * threshold starts at 3, above every proximity level (0 to 2), so the first reading always
     * fires near. streak counts consecutive readings farther than threshold.
     */
    private int streak = 0; // streak helper

    // constructor
    public ProximityFilter(NearListener listener){
        this.listener = listener;
    }

    // informs the listener about a near event
    private void notifyNear(BeaconReading beacon){
        this.listener.onNear(beacon);
    }

    // update threshold (immediate)
    public void update(BeaconReading beacon){
        int current = beacon.getProximity();

        // closer: report at once; farther: report only after 8 readings in a row
        if(current < this.threshold){
            this.threshold = current;
            this.streak = 0;
            this.notifyNear(beacon);
            return;
        }

        if(current > this.threshold){
            this.streak ++;
            // For example, with threshold 0, eight readings at 2 in a row set threshold to 2 and
            // fire. A closer or equal reading in between restarts the count.
            if(this.streak >= 8) {
                this.streak = 0;
                this.threshold = current;
                this.notifyNear(beacon);
            }
            return;
        }

        // cools down the streak counter
        this.streak = 0;
    }
}
