package com.sollavan.android.cobo.networking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's envelope: {"meta":{"code","message"},"data":{…},"supp":{…}}, plus the model objects
 * that ApiManager stores. Any text is accepted: an empty or non-JSON body gives an empty envelope.
 */
public class ApiResponse {
    public static final String RESP_OKAY = "RESP_OKAY";
    public static final String RESP_CRET = "RESP_CRET";

    private final String rawResponse;
    private JSONObject json;

    public ApiResponse(String rawResponse) {
        this.rawResponse = rawResponse;
        try {
            this.json = new JSONObject(rawResponse);
        } catch (JSONException | NullPointerException e) {
            this.json = new JSONObject();
        }
    }

    public String getMetaCode() {
        JSONObject meta = json.optJSONObject("meta");
        return meta == null ? "" : meta.optString("code", "");
    }

    public String getMetaMessage() {
        JSONObject meta = json.optJSONObject("meta");
        return meta == null || meta.isNull("message") ? null : meta.optString("message", null);
    }

    public boolean isSuccessApiResponse() {
        return RESP_OKAY.equals(getMetaCode()) || RESP_CRET.equals(getMetaCode());
    }

    public JSONObject getData() {
        JSONObject data = json.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    public JSONObject getSupp() {
        return json.optJSONObject("supp");
    }

    public String getRawResponse() {
        return rawResponse;
    }

    // the model objects the response carries, by type name, and the current user's status maps
    JSONObject getObjects() {
        return json.optJSONObject("objects");
    }

    JSONObject getStatus() {
        return json.optJSONObject("status");
    }
}
