/*
 * Builds and wires the SDK's internal parts: the back office, event tracker, beacon scanner, space
 * tracker and campaign engine. Its package-private fields are read by the handlers at event time,
 * so a callback set after construction still takes effect, and a null callback silences app
 * events. Public methods mostly delegate to one component.
 */
package co.vallemex.neioo.internal;

import android.content.Context;

import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.internal.backoffice.SpaceManager;
import co.vallemex.neioo.internal.cache.CacheManager;
import co.vallemex.neioo.internal.trigger.TriggerManager;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.Set;

public class NeiooCore {
	SpaceManager backOffice;
	ReportManager eventTracker;
	TriggerManager beaconScanner;
	CampaignEngine campaignEngine;
	SpaceTracker spaceTracker;
	NeiooCallback callback;
	
	public NeiooCore(Context context, String appKey){
		// The back office is created first because the space tracker below is built from it.
		this.backOffice = new SpaceManager(context, appKey);
		this.backOffice.setDebugMode(false);
		this.backOffice.setListener(new SpaceCacheListener(this, context));
		this.eventTracker = ReportManager.getInstance(context, appKey);
		this.beaconScanner = new BeaconEventHandler(this, context);
		this.spaceTracker = new SpaceTracker(backOffice);
		this.spaceTracker.setListener(new SpaceCallbackRelay(this));
		// Seeds the engine with criteria and trigger times cached from earlier runs, so repeat
		// limits survive restarts.
		this.campaignEngine = new CallbackCampaignEngine(this, CacheManager.getInstance(context).getCriteria(), 
				CacheManager.getInstance(context).getTriggerTimes(), context);
	}
	
	/**
	 * The engine ignores the device. It returns every shake campaign currently in range that
	 * passes its time, criteria and repeat checks.
	 */
	public Set<NeiooCampaign> getTriggerableCampaigns(String beaconDevice){
		return this.campaignEngine.getTriggerableCampaigns(beaconDevice);
	}
	
	public void startScanning() throws Exception{
		this.beaconScanner.start();
	}
	
	public void setCallback(NeiooCallback callback){
		this.callback = callback;
	}
	
	public void addCriteriaData(String attr, String value){
		this.campaignEngine.addCriteriaData(attr, value);
	}
	
	public void enableShake(){
		// enableShake and disableShake both stop the scanner and differ only in the flag passed.
		this.beaconScanner.stop(true);
	}
	
	public void removeCriteriaData(String attr){
		this.campaignEngine.removeCriteriaData(attr);
	}
	
	public void disableShake(){
		this.beaconScanner.stop(false);		
	}
	
	public boolean isEnabled(){
		return this.beaconScanner.isRunning();
	}
	
	public Set<NeiooSpace> getCurrentSpaces(){
		return this.backOffice.getSpaces();
	}
	
	public void clearCriteriaData(){
		this.campaignEngine.clearCriteriaData();
	}
}
