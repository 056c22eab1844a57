/*
 * Main-thread runnable posted from inShakeRange; like CampaignTriggerTask, it hands each of the
 * campaign's actions to the service's action executor.
 */
package co.vallemex.neioo;

import co.vallemex.neioo.model.NeiooAction;
import co.vallemex.neioo.model.NeiooCampaign;

class ShakeCampaignTask implements Runnable {

	final NeiooCampaign campaign;
	final NeiooService service;

	ShakeCampaignTask(NeiooService service, NeiooCampaign campaign) {
		this.service = service;
		this.campaign = campaign;
	}

	public void run() {
		for (NeiooAction action : campaign.getActions())
			service.actionExecutor.handleAction(campaign, action);
	}
}
