/*
 * Binder returned from onBind so that bound clients in the same process can reach the service
 * object directly.
 */
package co.vallemex.neioo;

import android.os.Binder;

public class ServiceBinder extends Binder {
	final NeiooService service;

	public ServiceBinder(NeiooService service) {
		this.service = service;
	}

	public NeiooService getService() {
		return service;
	}
}
