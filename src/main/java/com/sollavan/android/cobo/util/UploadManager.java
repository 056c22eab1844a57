package com.sollavan.android.cobo.util;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The collectables waiting to be published. The newsfeed shows each as an upload row on top and
 * starts it; a finished or cancelled one leaves the queue.
 */
public class UploadManager {
    private static UploadManager sInstance;

    public ArrayList<UploadUnit> uploadQueue = new ArrayList<UploadUnit>();

    public static synchronized UploadManager getInstance() {
        if (sInstance == null) {
            sInstance = new UploadManager();
        }
        return sInstance;
    }

    public void addUpload(JSONObject body) {
        uploadQueue.add(new UploadUnit(body));
    }

    public void uploaded(UploadUnit unit) {
        uploadQueue.remove(unit);
    }
}
