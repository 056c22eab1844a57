/*
 * Converts a Sensoro SDK beacon into the shared BeaconReading model by copying its serial number
 * and mapping the SDK's proximity and moving-state enums onto small integer codes.
 */
package co.vallemex.neioo.internal.beaconmanager.sensoro;

import com.sensoro.beacon.kit.Beacon;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Extended beacon model to support Sensoro beacons.
 */

public class SensoroBeacon extends BeaconReading {

    public SensoroBeacon(Beacon beacon) {
        this.serialNumber = beacon.getSerialNumber();
        // Proximity codes are immediate 0, near 1 and far 2; any other SDK value leaves proximity
        // unassigned by this constructor.
        if (beacon.getProximity().equals(Beacon.Proximity.PROXIMITY_IMMEDIATE)){
            this.proximity = 0;
        }else if (beacon.getProximity().equals(Beacon.Proximity.PROXIMITY_NEAR)){
            this.proximity = 1;
        }else if (beacon.getProximity().equals(Beacon.Proximity.PROXIMITY_FAR)){
            this.proximity = 2;
        }

        // Moving-state codes are disabled 0, still 1 and moving 2; the trigger code treats 2 as
        // moving.
        if (beacon.getMovingState().equals(Beacon.MovingState.DISABLED)){
            this.movingState = 0;
        }else if (beacon.getMovingState().equals(Beacon.MovingState.STILL)){
            this.movingState = 1;
        }else if (beacon.getMovingState().equals(Beacon.MovingState.MOVING)){
            this.movingState = 2;
        }
    }
}
