/*
 * Declares the public surface of the engine. It covers criteria data, notification campaigns and
 * shake control, and lists the spaces the user is in. NeiooException signals a failure to resolve
 * a campaign from a notification Intent.
 */
package co.vallemex.neioo.internal;

import android.content.Intent;

import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.exception.NeiooException;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.Map;
import java.util.Set;

public interface NeiooEngine {
	public void setCallback(NeiooCallback callback);
	// Criteria
	public void addCriteriaData(String criteriaKey, String criteriaValue);
	public void removeCriteriaData(String criteriaKey);
	public void clearCriteriaData();
	public Map<String, String> getCriteriaData();
	// Notification
	public void setCampaignEngaged(NeiooCampaign campaign);
	public NeiooCampaign getNotificationCampaign(Intent intent) throws NeiooException;
	// Shake
	public boolean isEnabled();
	public boolean enable();
	public void disable();
	public void pause();
	public Set<NeiooCampaign> getShakeCampaigns();
	public Set<NeiooSpace> getCurrentSpaces();
}
