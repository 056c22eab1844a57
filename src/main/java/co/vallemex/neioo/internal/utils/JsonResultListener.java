/*
 * Callback pair that receives a JSON object on success or on failure.
 */
package co.vallemex.neioo.internal.utils;

import org.json.JSONObject;

public interface JsonResultListener {
    void onSuccess(JSONObject jsonData);
    void onFailure(JSONObject jsonData);
}
