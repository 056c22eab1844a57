/*
 * Ties beacon scanning to trigger evaluation. The constructor shares one ConcurrentHashMap of
 * latest readings between the event listener, which fills it, and the scheduler, whose periodic
 * task drains it for each registered trigger; a second map holds pending readings. start and stop
 * control the BeaconManager scanners and the running flag, while addTrigger and removeTrigger
 * register entries and let the scheduler start or stop its task. onBeacon, onBeacons and onTrigger
 * have empty bodies here.
 */
package co.vallemex.neioo.internal.trigger;

import android.content.Context;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import co.vallemex.neioo.internal.beaconmanager.BeaconManager;
import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Parent manager class for trigger functionality
 */

public class TriggerManager implements TriggerCallback {
    // application context
    private Context context;

    // scanner is a beaconmanager
    private BeaconManager scanner;

    // states ongoing scanning phase
    private boolean running = false;

    // trigger scheduler
    private TriggerScheduler scheduler;
    // sync'd beacon map, linking to the scheduler
    ConcurrentHashMap<String, BeaconReading> beacons;

    //temporary discovered beacons
    ConcurrentHashMap<String, BeaconReading> pendingBeacons;

    // constructor
    public TriggerManager (Context context){
        this.context = context;
        this.beacons = new ConcurrentHashMap<String, BeaconReading>();
        this.pendingBeacons = new ConcurrentHashMap<>();
        // The scheduler keeps this very map, so the readings the listener stores are the ones
        // ScanTask consumes.
        this.scheduler = new TriggerScheduler(this, this.beacons);
        // Must be set before any addTrigger, because each entry captures the scheduler's callback
        // when it is created.
        this.scheduler.setCallback(this);
        this.scanner = new BeaconManager();
        this.scanner.setListener(new TriggerEventListener(this));
    }

    /**
     * Empty hook, invoked by the event listener and by reportPending.
     */
    public void onBeacon(BeaconReading beacon) {
    }

    public void onBeacons(ArrayList<BeaconReading> beacons) {
    }

    /**
     * Replays each pending reading through onBeacon without clearing the map; if a key is removed
     * during the loop, get returns null for it.
     */
    private void reportPending(){
        Set<String> k = pendingBeacons.keySet();
        for (String i : k){
            this.onBeacon(pendingBeacons.get(i));
        }
    }

    public void addTrigger(String triggerID) {
        this.scheduler.addEntry(triggerID);
    }

    public void removeTrigger(String triggerID) {
        this.scheduler.removeEntry(triggerID);
    }

    /**
     * Receives events from every TriggerEntry, with type 0 for near and 1 for far; the body is
     * empty.
     */
    @Override
    public void onTrigger(BeaconReading beacon, int type) {

    }

    public void start() throws Exception {
        try{
            this.scanner.startScanners(this.context);
            this.running = true;
        }catch (Exception e){
            // A failed start leaves running false and rethrows the original exception.
            this.running = false;
            throw e;
        }
    }
    public void stop(boolean report){
        this.scanner.stopScanners(this.context);
        // With report true, pending readings are replayed through onBeacon after the scanners
        // stop; the trigger scheduler keeps running until its last entry is removed.
        if (report) this.reportPending();
        this.running = false;
    }

    public boolean isRunning(){
        return this.running;
    }
}
