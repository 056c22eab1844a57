package co.vallemex.neioo.internal.model;

/**
 * One reading of a beacon, filled in by a scanner back end's subclass: serial number, proximity
 * (0 immediate, 1 near, 2 far) and moving state (0 disabled, 1 still, 2 moving); -1 until the
 * scanner gives a known value. The serial number is the beacon's one id, whichever name a caller
 * reads it under.
 */
public class BeaconReading {
    protected String serialNumber;
    protected int proximity = -1;
    protected int movingState = -1;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDevice() {
        return serialNumber;
    }

    public String getBeaconId() {
        return serialNumber;
    }

    public int getProximity() {
        return proximity;
    }

    public int getMovingState() {
        return movingState;
    }

    public int getMotionState() {
        return movingState;
    }
}
