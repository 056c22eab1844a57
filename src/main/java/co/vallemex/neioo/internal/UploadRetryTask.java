/*
 * A delayed runnable that retries an upload by calling uploadPending on the scheduler it reaches
 * through its retry callback.
 */
package co.vallemex.neioo.internal;

class UploadRetryTask implements Runnable {
    final UploadRetryCallback callback;

    UploadRetryTask(UploadRetryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.scheduler.uploadPending();
    }
}
