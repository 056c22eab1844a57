/*
 * Collects key/value pairs in a TreeMap so that toString prints them sorted by key, whatever order
 * addKey was called in.
 */
package com.sollavan.android.cobo.thread;

import java.util.Map;
import java.util.TreeMap;

public class PostObj {
    Map<String, Object> postDataMap = new TreeMap<String, Object>();

    public void addKey(String key, Object object) {
        // A repeated key replaces its earlier value, and a null key throws NullPointerException
        // under TreeMap's natural ordering.
        postDataMap.put(key, object);
    }

    public String toString() {
        return postDataMap.toString();
    }
}
