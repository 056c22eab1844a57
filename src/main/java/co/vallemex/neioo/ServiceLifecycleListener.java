/*
 * Switches service modes. Background resumes the action executor and starts periodic scans.
 * Foreground pauses actions, stops the schedule and stops the service when startedFromApp is true.
 */
package co.vallemex.neioo;

import co.vallemex.neioo.internal.utils.AppLifecycleCallbacks;

class ServiceLifecycleListener extends AppLifecycleCallbacks {

	final NeiooService service;

	ServiceLifecycleListener(NeiooService service) {
		this.service = service;
	}

	@Override
	public void onBackground() {
		service.actionExecutor.resume();
		service.schedulePeriodicScan();
	}

	@Override
	public void onForeground() {
		service.actionExecutor.pause();
		service.stopPeriodicScan();
		if (service.startedFromApp)
			service.stopSelf();
	}

}
