/*
 * Stores reporting state in the private "Neioo" SharedPreferences: a generated device id, the
 * current session record under one key, and the upload queue as a JSON array string under another.
 * Every write goes through the one shared editor and is committed synchronously. Reads put up with
 * missing or corrupt data by returning null for the bucket and the queue head, or an empty array
 * for the queue. Queue reads and removals act on index 0, so the queue is first in, first out.
 */
package co.vallemex.neioo.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import co.vallemex.neioo.internal.model.SessionRecord;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportStorage {

	final ReportManager manager;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public ReportStorage(ReportManager manager, Context context) {
		this.manager = manager;
		this.prefs = context.getSharedPreferences("Neioo", Context.MODE_PRIVATE);
		this.editor = prefs.edit();
	}

	/**
	 * Returns a copy without the element at index. A null source gives null, and an out-of-range
	 * index gives an unchanged copy.
	 */
	private JSONArray removeAt(JSONArray sourceArray, int index) {
		/* JSONArray does not provide a remove method before Android 4.4 */
		JSONArray newArray = null;
		if (sourceArray != null) {
			newArray = new JSONArray();
			for (int i = 0; i < sourceArray.length(); i++) {
				if (i != index) {
					try {
						newArray.put(sourceArray.get(i));
					} catch (JSONException e) {
						/* ignore */
					}
				}
			}
		}
		return newArray;
	}

	final void saveQueue(JSONArray items) {
		/*
		 * save reports queue to persistent storage for upload later
		 */
		editor.putString("UploadingQueue", items.toString()).commit();
	}

	final String getDeviceId() {
		/*
		 * retrieve device id for reporting
		 */
		String deviceId = prefs.getString("DeviceId", "");
		// An empty stored value means there is no id yet. A random UUID is generated once and
		// stored, so later calls return the same id.
		if (deviceId.length() == 0) {
			deviceId = UUID.randomUUID().toString();
			editor.putString("DeviceId", deviceId).commit();
		}
		return deviceId;
	}

	final SessionRecord loadBucket() {
		/* get the current report bucket, if any */
		String json = prefs.getString("ReportBucket", "");
		SessionRecord bucket = null;

		try {
			// When nothing is stored, the empty default fails to parse and null is returned.
			JSONObject item = new JSONObject(json);
			bucket = new SessionRecord(item);
		} catch (JSONException e) {
			/* ignore */
		}

		return bucket;
	}

	/**
	 * Writes manager.bucket, so that field must be non-null when this is called.
	 */
	final void saveBucket() {
		/* save current report bucket */
		editor.putString("ReportBucket", manager.bucket.toString()).commit();
	}

	final void clearBucket() {
		/* clear persistent report bucket from preferences */
		editor.remove("ReportBucket").commit();
	}

	final JSONArray loadQueue() {
		/* retrieve pending reports queue from storage */
		String json = prefs.getString("UploadingQueue", "");
		JSONArray array = null;

		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			// A missing or unparsable queue becomes an empty array, so callers can always append
			// to it.
			array = new JSONArray();
		}

		return array;
	}

	public SessionRecord peekQueue() {
		JSONArray array = loadQueue();
		SessionRecord record = null;
		
		try {
			// getJSONObject(0) throws on an empty array, and the resulting null means there is
			// nothing to upload.
			record = new SessionRecord(array.getJSONObject(0));
		} catch (JSONException e) {
			/* ignore */
		}
		
		return record;
	}

	public void dropFirstQueued() {
		JSONArray array = loadQueue();
		// JSONArray.remove exists from API 19 (KitKat) on; older versions rebuild the array
		// without index 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			array.remove(0);
		} else {
			array = removeAt(array, 0);
		}
		saveQueue(array);
	}

}
