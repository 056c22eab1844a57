/*
 * Handles the result of a report bucket POST. On either outcome it clears the scheduler's
 * uploading flag so the next uploadPending call can start, then passes the JSON to the task's
 * callback if one was given.
 */
package co.vallemex.neioo.internal;

import co.vallemex.neioo.internal.utils.JsonResultListener;

import org.json.JSONObject;

class BucketUploadCallback implements JsonResultListener {

    final BucketUploadTask task;

    BucketUploadCallback(BucketUploadTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(JSONObject json) {
        task.uploader.uploading = false;
        if (task.callback != null) {
            task.callback.onFailure(json);
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        task.uploader.uploading = false;
        if (task.callback != null) {
            task.callback.onSuccess(json);
        }
    }
}
