/*
 * Handles the result of a queued upload. Success resets the failure count, drops the uploaded
 * record from the queue head and starts the next upload. Failure retries the same head after five
 * seconds, for at most five attempts in all, then resets the count and waits for a connectivity
 * broadcast.
 */
package co.vallemex.neioo.internal;

import co.vallemex.neioo.internal.utils.JsonResultListener;

import org.json.JSONObject;

class UploadRetryCallback implements JsonResultListener {

    final UploadScheduler scheduler;

    UploadRetryCallback(UploadScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onFailure(JSONObject json) {
        this.scheduler.failures++;
        // Example: the fifth failure in a row raises failures to 5, fails this check and switches
        // to waiting for the network.
        if (this.scheduler.failures < 5) {
            // BucketUploadCallback has already cleared the uploading flag, so the delayed
            // uploadPending goes ahead.
            this.scheduler.handler.postDelayed(new UploadRetryTask(this), 5000L);
        } else {
            // failed times achieve maximum value, wait for connectivity change
            this.scheduler.failures = 0;
            this.scheduler.registerReceiver();
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        scheduler.failures = 0;
        scheduler.manager.storage.dropFirstQueued();
        scheduler.uploadPending();
    }
}
