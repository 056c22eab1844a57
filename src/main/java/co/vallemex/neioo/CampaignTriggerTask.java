/*
 * Runnable posted to the service's main-thread handler when a campaign triggers; it hands each of
 * the campaign's actions, in iteration order, to the service's action executor.
 */
package co.vallemex.neioo;

import co.vallemex.neioo.model.NeiooAction;
import co.vallemex.neioo.model.NeiooCampaign;

class CampaignTriggerTask implements Runnable {

	final NeiooCampaign campaign;
	final NeiooService service;

	CampaignTriggerTask(NeiooService service, NeiooCampaign campaign) {
		this.service = service;
		this.campaign = campaign;
	}

	@Override
	public void run() {

		for (NeiooAction action : campaign.getActions()) {
			service.actionExecutor.handleAction(campaign, action);
		}
	}
}
