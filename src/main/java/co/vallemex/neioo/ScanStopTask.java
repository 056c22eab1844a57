/*
 * After the 5-second window, stops the scan only when the scanner reports no current spaces.
 */
package co.vallemex.neioo;

class ScanStopTask implements Runnable {
	final ScanScheduleTask owner;

	ScanStopTask(ScanScheduleTask owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.service.scanner.getCurrentSpaces().size() == 0)
			owner.service.stopScan();
	}
}
