/*
 * Keeps one in-memory store, keyed by id, of every model object parsed from a response, shared
 * process-wide through getInstance. processResponseData orders the types, builds or updates each
 * object by reflection on its class name, and stores it. Only after all of them are stored does
 * each object resolve its references and load the status. The handler runs last, even when the
 * response has no objects.
 */
package com.sollavan.android.cobo.networking;

import android.content.Context;

import com.android.volley.Request;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the app's requests and keeps every model object a response carries, by id.
 * A response lists its objects under "objects", by model class name; Photos are parsed first, as
 * a User looks its photos up while it parses, then Users, then the rest. "status" holds the
 * signed-in user's relation to them (reddot_status, follow_status).
 */
public class ApiManager {
    /**
     * The type name is appended to this prefix, so a type with no matching model class, or one
     * without a JSONObject constructor, is skipped.
     */
    private static final String MODEL_PACKAGE = "com.sollavan.android.cobo.model.";
    private static final String[] FIRST_TYPES = {"Photo", "User"};
    private static ApiManager sInstance;

    /**
     * One map serves all types, so an object's id is its only key, whatever its class.
     */
    private final HashMap<String, BaseModel> mStore = new HashMap<String, BaseModel>();

    public interface CompletionHandler {
        void holdDataObjects();
    }

    public static synchronized ApiManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiManager();
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        VolleySingleton.getInstance(CoboApp.getInstance()).getRequestQueue().add(request);
    }

    public void processResponseData(ApiResponse response, CompletionHandler handler) {
        JSONObject objects = response.getObjects();
        if (objects != null) {
            ArrayList<String> types = new ArrayList<String>();
            // For example, keys Collectable, User and Photo give the order Photo, User,
            // Collectable; types outside FIRST_TYPES follow in the order the JSON object lists its
            // keys.
            for (String type : FIRST_TYPES) {
                if (objects.has(type)) types.add(type);
            }
            for (Iterator<String> keys = objects.keys(); keys.hasNext(); ) {
                String type = keys.next();
                // The check keeps Photo and User from being added a second time.
                if (!types.contains(type)) types.add(type);
            }
            ArrayList<BaseModel> parsed = new ArrayList<BaseModel>();
            for (String type : types) {
                JSONArray array = objects.optJSONArray(type);
                // A type whose value is not an array adds nothing.
                for (int i = 0; array != null && i < array.length(); i++) {
                    BaseModel model = storeObject(type, array.optJSONObject(i));
                    if (model != null) parsed.add(model);
                }
            }
            JSONObject status = response.getStatus();
            // This second pass runs after every object is stored, so references between objects of
            // the same response resolve whatever order their types came in.
            for (BaseModel model : parsed) {
                model.loadDependencyFromStore();
                if (status != null) model.loadCurrentUserStatus(status);
            }
        }
        if (handler != null) {
            handler.holdDataObjects();
        }
    }

    private BaseModel storeObject(String type, JSONObject json) {
        // Array entries that are not JSON objects are skipped.
        if (json == null) return null;
        String id = json.optString("id");
        BaseModel model = mStore.get(id);
        try {
            // An object with the same id and class is updated in place, so holders of the old
            // reference see the new data. An object of another class under that id is replaced.
            if (model != null && model.getClass().getSimpleName().equals(type)) {
                model.updateObject(json);
            } else {
                model = (BaseModel) Class.forName(MODEL_PACKAGE + type)
                        .getConstructor(JSONObject.class).newInstance(json);
                mStore.put(model.id, model);
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public BaseModel getObjectForKey(String key) {
        return mStore.get(key);
    }

    /**
     * The stored objects of these ids, in order; unknown ids are skipped.
     */
    public ArrayList getObjectsForKeys(List<String> keys) {
        // Always returns a list, empty when keys is null. The list is raw, so callers cast its
        // elements themselves.
        ArrayList<BaseModel> objects = new ArrayList<BaseModel>();
        if (keys != null) {
            for (String key : keys) {
                BaseModel model = mStore.get(key);
                if (model != null) objects.add(model);
            }
        }
        return objects;
    }
}
