/*
 * Process-wide cache facade that implements CacheStore by forwarding every call unchanged to one
 * backing store chosen at construction. getInstance builds the single instance lazily from the
 * first Context it receives, and later calls return that instance and ignore their Context. Both
 * branches of the store selection create a PreferencesCache.
 */
package co.vallemex.neioo.internal.cache;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * caching manager available
 */

public class CacheManager implements CacheStore {
    /**
     * Holds the lazily built singleton; it is public, so other code can read or replace it
     * directly.
     */
    public static CacheManager instance;

    /**
     * The backing store every method delegates to; public, so callers can also reach it without
     * the facade.
     */
    public CacheStore store;

    /**
     * Fixed at 0, so the constructor always takes the first branch.
     */
    private final int mode = 0;

    private CacheManager(Context context) {

        switch (mode) {
            case 0:
                store = new PreferencesCache(context);
                break;
            default:
                store = new PreferencesCache(context);
                break;
        }
    }

    /**
     * Only the Context passed on the first call is used to build the store; Contexts from later
     * calls have no effect.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    @Override
    public void clearAppKey() {
        store.clearAppKey();
    }

    @Override
    public void setAppKey(String sDK_KEY) {
        store.setAppKey(sDK_KEY);
    }

    @Override
    public void putTriggerTime(String cID, long time) {
        store.putTriggerTime(cID, time);
    }

    @Override
    public void putCriteria(String key, String value) {
        store.putCriteria(key, value);
    }

    @Override
    public void saveLastSpace(JSONObject space) {
        store.saveLastSpace(space);
    }

    @Override
    public String getAppKey() {
        return store.getAppKey();
    }

    @Override
    public void removeCriteria(String key) {
        store.removeCriteria(key);
    }

    @Override
    public JSONObject getLastSpace() {
        return store.getLastSpace();
    }

    @Override
    public void clearCriteria() {
        store.clearCriteria();
    }

    @Override
    public Map<String, String> getCriteria() {
        return store.getCriteria();
    }

    @Override
    public Map<String, Long> getTriggerTimes() {
        return store.getTriggerTimes();
    }
}
