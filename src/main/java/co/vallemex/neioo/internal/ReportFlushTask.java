/*
 * A runnable that ReportManager runs every two minutes to close the current bucket and queue it
 * for upload through flushBucket.
 */
package co.vallemex.neioo.internal;

class ReportFlushTask implements Runnable {

    final ReportManager manager;

    ReportFlushTask(ReportManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.flushBucket();
    }
}
