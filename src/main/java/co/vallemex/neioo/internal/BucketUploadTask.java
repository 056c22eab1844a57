/*
 * A runnable posted on the scheduler's handler. It marks an upload as in progress and sends one
 * queued record as JSON to the report-bucket create endpoint.
 */
package co.vallemex.neioo.internal;

import co.vallemex.neioo.internal.model.SessionRecord;
import co.vallemex.neioo.internal.utils.JsonResultListener;

class BucketUploadTask implements Runnable {

    final JsonResultListener callback;
    final SessionRecord bucket;
    final UploadScheduler uploader;

    BucketUploadTask(UploadScheduler uploader, SessionRecord bucket, JsonResultListener callback) {
        this.bucket = bucket;
        this.callback = callback;
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.uploading = true;
        // BucketUploadCallback clears the uploading flag set just above, whether the request
        // succeeds or fails.
        uploader.client.postJson("objects/report_bucket/create.json", bucket.getJson(), new BucketUploadCallback(this));
    }
}
