/*
 * Drives the app's beacon campaign engine, which runs in a bound background service, and forwards
 * calls to it. enable caches the app key and starts and binds the service only when a Bluetooth
 * adapter exists and is on; pause and disable unbind and stop it. NeiooServiceConnection sets the
 * service reference asynchronously. Every call that reaches the scanner therefore checks it for
 * null and otherwise returns an empty result or keeps local state that is replayed on bind.
 * Criteria edits go to the cache, the local map and, when connected, the scanner, while campaign
 * events go to the shared ReportManager.
 */
package co.vallemex.neioo.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import co.vallemex.neioo.NeiooService;
import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.exception.NeiooException;
import co.vallemex.neioo.internal.backoffice.BackofficeParser;
import co.vallemex.neioo.internal.cache.CacheManager;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NeiooClient implements NeiooEngine {

    /* the bound background service */
    NeiooService service;
    /* whether the client has been bound to a service */
    private boolean bound = false;
    /* whether the engine has been enabled */
    private boolean enabled = false;
    /* connection to the engine service */
    private ServiceConnection connection;
    /* the campaign engine callback */
    NeiooCallback callback;
    /* current active application context */
    private Context context;
    /* app key of the current host */
    private String appKey;
    /* current criteria data */
    Map<String, String> criteria;

    /**
     * The connection is created once and reused for every bind and unbind, because unbindService
     * must receive the same object that was passed to bindService.
     */
    public NeiooClient(Context context, String appKey) {
        connection = new NeiooServiceConnection(this);
        this.appKey = appKey;
        this.context = context;
        this.criteria = new HashMap<String, String>();
    }

    /* bind to service, starting it if needed */
    private void startAndBind() {
        Intent intent = new Intent(context, NeiooService.class);
        intent.putExtra("start_from_app", true);
        // The service is started as well as bound, so it is not destroyed when the binding ends;
        // stopAndUnbind therefore calls stopService too.
        context.startService(intent);
        // bound records whether bindService accepted the request, and stopAndUnbind only unbinds
        // when it is true, because unbinding a connection that was never registered throws.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /* unbind from service and stop it*/
    private void stopAndUnbind() {
        if (bound) {
            Intent intent = new Intent(context, NeiooService.class);
            context.unbindService(connection);
            context.stopService(intent);
            bound = false;
            // With service cleared, the scanner-backed methods return empty sets until the next
            // bind completes.
            service = null;
        }
    }

    @Override
    public void setCampaignEngaged(NeiooCampaign campaign) {
        // Counts an engagement under the campaign's id in the current report bucket; campaign must
        // not be null.
        ReportManager.getInstance(context, appKey).recordEvent("engaged_campaign", campaign.getId());
    }

    @Override
    public void pause() {
        stopAndUnbind();
    }

    @Override
    public void disable() {
        // Unlike pause, which only unbinds, disable also removes the cached app key.
        CacheManager.getInstance(context).clearAppKey();
        stopAndUnbind();
        enabled = false;
    }

    @Override
    public boolean enable() {
        // This local shadows the field. The field is set to true only on success, and a failed
        // call leaves it as it was.
        boolean enabled = true;
        // The app key is cached even when Bluetooth is unavailable and false is returned.
        CacheManager.getInstance(context).setAppKey(appKey);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter, or with the adapter turned off, never starts the service.
        if (adapter != null && adapter.isEnabled()) {
            startAndBind();
            this.enabled = true;
        } else {
            enabled = false;
        }
        return enabled;
    }

    @Override
    public Map<String, String> getCriteriaData() {
        // Reads from the cache, not from the in-memory criteria map that is replayed to the
        // service on bind.
        return CacheManager.getInstance(context).getCriteria();
    }

    @Override
    public Set<NeiooSpace> getCurrentSpaces() {
        if (service != null) {
            return service.getScanner().getCurrentSpaces();
        }

        // Before the service connects, or after pause or disable, a new empty set is returned
        // rather than null.
        return new HashSet<NeiooSpace>();
    }

    @Override
    public NeiooCampaign getNotificationCampaign(Intent intent) throws NeiooException {
        NeiooCampaign campaign = null;
        // A null intent, a missing campaign_id and a whitespace-only id all raise the same code;
        // for example, an extra of "  " trims to length 0 and is rejected.
        if (intent == null) {
            throw new NeiooException(-10004);
        }

        if (intent.getStringExtra("campaign_id") == null ||
                intent.getStringExtra("campaign_id").trim().length() == 0) {
            throw new NeiooException(-10004);
        }

        String campaignId = intent.getStringExtra("campaign_id");

        try {
            // Campaigns are rebuilt from the last cached space JSON. Its actions, beacons and
            // criteria are parsed first and passed into parseCampaigns.
            JSONObject item = CacheManager.getInstance(context).getLastSpace();
            Map<String, NeiooCampaign> campaigns = BackofficeParser.parseCampaigns(item,
                    BackofficeParser.parseActions(item), BackofficeParser.parseBeacons(item),
                    BackofficeParser.parseCriterias(item));
            // The open is recorded before the lookup, so it is reported even when the id is not
            // among the parsed campaigns and null is returned.
            ReportManager.getInstance(context, appKey).recordEvent("opened_campaign", campaignId);
            campaign = campaigns.get(campaignId);
        } catch (JSONException e) {
            // Malformed cached JSON is reported with the same code as a bad intent.
            throw new NeiooException(-10004);
        }

        return campaign;
    }

    @Override
    public Set<NeiooCampaign> getShakeCampaigns() {
        if (service != null) {
            // Same null-service fallback as getCurrentSpaces.
            return service.getScanner().getTriggerableCampaigns("");
        }

        return new HashSet<NeiooCampaign>();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void removeCriteriaData(String name) {
        // Each criteria change is applied in the same order: the cache, then the local map that
        // NeiooServiceConnection replays on the next bind, then the live scanner if bound.
        CacheManager.getInstance(context).removeCriteria(name);
        criteria.remove(name);
        if (service != null) {
            service.getScanner().removeCriteriaData(name);
        }
    }

    @Override
    public void addCriteriaData(String name, String value) {
        // Putting an existing name overwrites its value in both the cache and the map.
        CacheManager.getInstance(context).putCriteria(name, value);
        criteria.put(name, value);
        if (service != null) {
            service.getScanner().addCriteriaData(name, value);
        }
    }

    @Override
    public void clearCriteriaData() {
        CacheManager.getInstance(context).clearCriteria();
        criteria.clear();
        if (service != null) {
            service.getScanner().clearCriteriaData();
        }
    }

    @Override
    public void setCallback(NeiooCallback callback) {
        // The callback is kept so that onServiceConnected can hand it to a service that binds
        // later.
        this.callback = callback;
        if (service != null) {
            service.setCallback(callback);
        }
    }
}
