/*
 * Plugs Sensoro scanning into the BeaconSource contract: starting registers this source's listener
 * with the SDK manager for the context and starts its service, and stopping stops that service.
 */
package co.vallemex.neioo.internal.beaconmanager.sensoro;

import android.content.Context;

import com.sensoro.beacon.kit.BeaconManagerListener;
import com.sensoro.cloud.SensoroManager;

import co.vallemex.neioo.internal.beaconmanager.BeaconSource;

/**
 * BeaconManager for sensoro beacons
 */

public class SensoroBeaconManager extends BeaconSource {
    private BeaconManagerListener listener;

    public SensoroBeaconManager() {
        // One listener is created per source and reused on every start, so repeated starts
        // register the same object.
        this.listener = new SensoroBeaconListener(this);
    }

    @Override
    public void startScanning(Context context) throws Exception {
        SensoroManager manager = SensoroManager.getInstance(context);
        // Set before startService, so the listener is already in place when the service begins.
        manager.setBeaconManagerListener(this.listener);
        manager.startService();
    }

    @Override
    public void stopScanning(Context context) {
        // Only the service is stopped; the listener stays registered with the SDK manager.
        SensoroManager manager = SensoroManager.getInstance(context);
        manager.stopService();
    }
}
