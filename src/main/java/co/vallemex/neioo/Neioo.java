/*
 * Process-wide facade that holds one static instance and forwards every engine call to a
 * NeiooClient built from the context and app key. setUp creates that instance once; later calls
 * return the existing one and ignore their arguments, including a different key. The
 * three-argument setUp goes through the two-argument one and then sets the callback, so it also
 * replaces the callback on an instance that already exists. Until setUp succeeds, getInstance
 * returns null.
 */
package co.vallemex.neioo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.exception.NeiooException;
import co.vallemex.neioo.internal.NeiooClient;
import co.vallemex.neioo.internal.NeiooEngine;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.Map;
import java.util.Set;

public class Neioo implements NeiooEngine {
	private static Neioo instance;

	private NeiooEngine mNeiooManager;

	static Neioo getInstance() {
		return instance;
	}

	/**
	 * Set up Neioo SDK
	 * 
	 * @param context
	 *            Context
	 * @param appKey
	 *            Your unique application identifier at Neioo
	 * @return Instance of Neioo
	 * @throws NeiooException
	 */
	public static Neioo setUp(Context context, String appKey)
			throws NeiooException {
		// avoid duplicate initialization
		if (instance == null) {
			// The key is checked only when no instance exists yet; a null or empty key then throws
			// with code -10001 and leaves instance null.
			if (appKey == null || appKey.length() == 0) {
				throw new NeiooException(-10001);
			}
			instance = new Neioo(context, appKey);
		}
		return instance;
	}

	/**
	 * 
	 * Set up Neioo SDK
	 * 
	 * @param context
	 *            Context
	 * @param appKey
	 *            Your unique application identifier at Neioo
	 * @param callback
	 *            Callback when action is triggered
	 * @return Instance of Neioo
	 * @throws NeiooException
	 */
	public static Neioo setUp(Context context, String appKey,
			NeiooCallback callback) throws NeiooException {
		// If the key check throws, the callback is never set and the exception reaches the caller.
		instance = Neioo.setUp(context, appKey);
		instance.setCallback(callback);
		return instance;
	}

	private Neioo(Context context, String appKey) {
		// The constructor is private, so setUp is the only way an instance and its NeiooClient are
		// created.
		mNeiooManager = new NeiooClient(context, appKey);
	}

	@Override
	public boolean isEnabled() {
		return mNeiooManager.isEnabled();
	}

	@Override
	public void disable() {
		mNeiooManager.disable();

	}

	/**
	 * TargetApi only silences lint for this call; no API level is checked at runtime.
	 */
	@TargetApi(18)
	@Override
	public boolean enable() {
		return mNeiooManager.enable();
	}

	@Override
	public void pause() {
		this.mNeiooManager.pause();
	}

	@Override
	public void setCallback(NeiooCallback callback) {
		this.mNeiooManager.setCallback(callback);
	}

	@Override
	public Set<NeiooSpace> getCurrentSpaces() {
		return mNeiooManager.getCurrentSpaces();
	}

	@Override
	public Set<NeiooCampaign> getShakeCampaigns() {
		return mNeiooManager.getShakeCampaigns();

	}

	@Override
	public NeiooCampaign getNotificationCampaign(Intent intent)
			throws NeiooException {
		return mNeiooManager.getNotificationCampaign(intent);
	}

	@Override
	public void setCampaignEngaged(NeiooCampaign campaign) {
		mNeiooManager.setCampaignEngaged(campaign);
	}

	@Override
	public void addCriteriaData(String key, String value) {
		mNeiooManager.addCriteriaData(key, value);
	}

	@Override
	public void removeCriteriaData(String key) {
		mNeiooManager.removeCriteriaData(key);
	}

	@Override
	public Map<String, String> getCriteriaData() {
		return mNeiooManager.getCriteriaData();

	}

	@Override
	public void clearCriteriaData() {
		mNeiooManager.clearCriteriaData();

	}

}
