/*
 * Links the Android bind lifecycle to NeiooClient. When the binder arrives, it stores the service
 * on the client and replays the client's callback and every criteria entry, so state set before
 * binding is not lost. On disconnect it clears the reference.
 */
package co.vallemex.neioo.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.vallemex.neioo.ServiceBinder;

class NeiooServiceConnection implements ServiceConnection {

    final NeiooClient client;

    NeiooServiceConnection(NeiooClient manager) {
        this.client = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        /*
         * hand the callback and the criteria to the service once bound
         */
        client.service = ((ServiceBinder) service).getService();
        // The callback may still be null here if setCallback was never called.
        client.service.setCallback(client.callback);
        // add criteria
        for (String key : client.criteria.keySet()) {
            client.service.getScanner().addCriteriaData(key, client.criteria.get(key));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.service = null;
    }
}
