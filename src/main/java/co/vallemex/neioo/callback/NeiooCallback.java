package co.vallemex.neioo.callback;

import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

/**
 * Receives space and campaign events.
 */
public interface NeiooCallback {
	/**
	 * This function is called when user enters a space.
	 * @param space the entered space
	 */
	public void onEnterSpace(NeiooSpace space);
	
	/**
	 * 
	 * @param campaign the shake campaign that has come into range
	 */
	public void inShakeRange(NeiooCampaign campaign);
	/**
	 * 
	 * @param beacon the beacon that triggered the campaign
	 * @param campaign the triggered campaign
	 */
	public void onCampaignTriggered(NeiooBeacon beacon, NeiooCampaign campaign);
	/**
	 * 
	 * @param campaign the shake campaign that is no longer in range
	 */
	public void outShakeRange(NeiooCampaign campaign);
	/**
	 * This function is called when a space has been exited.
	 * @param space the exited space
	 */
	public void onExitSpace(NeiooSpace space);
}
