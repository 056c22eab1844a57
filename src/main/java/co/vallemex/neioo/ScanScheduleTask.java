/*
 * On each periodic tick, posts a scan start to the main thread and a conditional stop 5000 ms
 * later.
 */
package co.vallemex.neioo;

class ScanScheduleTask implements Runnable {

	final NeiooService service;

	ScanScheduleTask(NeiooService service) {
		this.service = service;
	}

	public void run() {
		service.mainHandler.post(new ScanStartTask(this));
		service.mainHandler.postDelayed(new ScanStopTask(this), 5000);
	}
}
