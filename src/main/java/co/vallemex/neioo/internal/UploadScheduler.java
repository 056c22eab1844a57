/*
 * Sends the stored report queue to the server one record at a time. uploadPending peeks at the
 * head record and posts a BucketUploadTask on a Handler. The uploading flag, set by that task and
 * cleared by its callback, keeps a second upload from starting in the meantime.
 * UploadRetryCallback receives each result and chains to the next record, retries, or registers
 * NetworkChangeReceiver to resume once the network returns.
 */
package co.vallemex.neioo.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import co.vallemex.neioo.internal.model.SessionRecord;
import co.vallemex.neioo.internal.utils.ApiClient;
import co.vallemex.neioo.internal.utils.JsonResultListener;

class UploadScheduler {

    final ReportManager manager;

    ConnectivityManager connectivity;
    Handler handler;
    ApiClient client;

    private Context context;

    // whether an upload is in progress
    boolean uploading;

    // actual amount of failed upload attempts
    int failures;

    private BroadcastReceiver receiver;

    public UploadScheduler(ReportManager manager, Context context, String appKey) {
        this.manager = manager;
        this.uploading = false;
        this.failures = 0;
        this.receiver = new NetworkChangeReceiver(this);
        this.context = context;
        this.connectivity = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.client = new ApiClient(context, appKey);
        // new Handler() binds to the constructing thread's Looper, so that thread must have one,
        // and uploads and retries run on it.
        this.handler = new Handler();
    }

    private void postUpload(final SessionRecord record, final JsonResultListener callback) {
        handler.post(new BucketUploadTask(this, record, callback));
    }

    final void registerReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.receiver, filter);
    }

    final void unregisterReceiver() {
        this.context.unregisterReceiver(this.receiver);
    }

    public void uploadPending() {
        // An upload in flight calls uploadPending again when it succeeds, retries when it fails,
        // or waits for the network.
        if (uploading) {
            return;
        }

        SessionRecord pendingReport = manager.storage.peekQueue();
        // An empty or unreadable queue head gives null, and nothing is posted.
        if (pendingReport != null) {
            this.postUpload(pendingReport, new UploadRetryCallback(this));
        }

    }

    public void setEnabled(boolean enabled) {
        // Passes the flag to the client as its SSL setting; ReportManager calls this with true
        // during construction.
        client.setUseSsl(enabled);
    }

}
