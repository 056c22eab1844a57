package com.sensoro.beacon.kit;

/**
 * Stand-in for the Sensoro beacon SDK's Beacon (the device SDK is not served by any registry):
 * one beacon as the scanner sees it, with the members the beacon SDK code reads. A test or a run
 * makes one and hands it to SensoroManager.putBeacon to say it is in range.
 */
public class Beacon {
    public enum Proximity { PROXIMITY_IMMEDIATE, PROXIMITY_NEAR, PROXIMITY_FAR }

    public enum MovingState { DISABLED, STILL, MOVING }

    private final String serialNumber;
    private final Proximity proximity;
    private final MovingState movingState;

    public Beacon(String serialNumber, Proximity proximity, MovingState movingState) {
        this.serialNumber = serialNumber;
        this.proximity = proximity;
        this.movingState = movingState;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public MovingState getMovingState() {
        return movingState;
    }
}
