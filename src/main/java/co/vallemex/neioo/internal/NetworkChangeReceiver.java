/*
 * Receives connectivity broadcasts and is registered by UploadScheduler after five failed uploads
 * in a row. On the first broadcast with an active network that is connected or connecting, it
 * unregisters itself and resumes draining the pending queue.
 */
package co.vallemex.neioo.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

class NetworkChangeReceiver extends BroadcastReceiver {

    final UploadScheduler scheduler;

    NetworkChangeReceiver(UploadScheduler uploader) {
        this.scheduler = uploader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = scheduler.connectivity.getActiveNetworkInfo();
        // if the network connectivity restored, should upload pending reports again
        if (info != null && info.isConnectedOrConnecting()) {
            // Unregistering first keeps later broadcasts from restarting the loop; broadcasts with
            // no usable network leave the receiver registered.
            scheduler.unregisterReceiver();
            scheduler.uploadPending();
        }
    }

}
