/*
 * Main-thread step of each tick that starts scanning if Bluetooth permits.
 */
package co.vallemex.neioo;

class ScanStartTask implements Runnable {
	final ScanScheduleTask owner;

	ScanStartTask(ScanScheduleTask owner) {
		this.owner = owner;
	}

	public void run() {
		owner.service.startScanIfEnabled();
	}
}
