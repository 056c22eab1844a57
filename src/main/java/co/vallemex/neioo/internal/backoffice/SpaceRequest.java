/*
 * Runnable posted to the manager's handler that asks the backoffice for the space and campaigns of
 * one beacon serial number, handing the reply to a SpaceResponseHandler tied to this request.
 */
package co.vallemex.neioo.internal.backoffice;

import com.loopj.android.http.RequestParams;

class SpaceRequest implements Runnable {
	final String serialNumber;
	final SpaceFetcher fetcher;

	SpaceRequest(SpaceFetcher sf, String sn) {
		fetcher = sf;
		serialNumber = sn;
	}

	@Override
	public void run() {
		RequestParams params = new RequestParams();
		// The serial number is sent as the beacon_sn query parameter.
		params.add("beacon_sn", serialNumber);
		fetcher.manager.apiClient.getRequest("api/space_campaigns",
				params, new SpaceResponseHandler(this));
	}
}
