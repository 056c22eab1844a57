package co.vallemex.neioo.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Talks JSON with the back office. Its base address is the app's manifest meta-data
 * co.vallemex.neioo.BACKOFFICE_URL (e.g. http://localhost:8090/); the app key goes with each
 * request as the X-App-Key header. Each request ends in one call of its listener, on the Looper of
 * the thread that made it: onSuccess with the JSON object of a 2xx answer, onFailure otherwise.
 */
public class ApiClient {
    public static final String BACKOFFICE_URL = "co.vallemex.neioo.BACKOFFICE_URL";

    private final AsyncHttpClient client = new AsyncHttpClient();
    private final Context context;
    private final String baseUrl;
    private boolean useSsl;

    public ApiClient(Context context, String appKey) {
        this.context = context;
        try {
            this.baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(BACKOFFICE_URL);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        client.addHeader("X-App-Key", appKey);
    }

    /**
     * Picks https or http for a base address that names no scheme; one that names its scheme, as
     * the address of the back office on this machine does, keeps it.
     */
    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void getRequest(String path, RequestParams params, JsonResultListener listener) {
        client.get(url(path), params, handler(listener));
    }

    public void postJson(String path, JSONObject json, JsonResultListener listener) {
        client.post(context, url(path), new StringEntity(json.toString(), ContentType.APPLICATION_JSON),
                "application/json", handler(listener));
    }

    private String url(String path) {
        return (baseUrl.contains("://") ? "" : useSsl ? "https://" : "http://") + baseUrl + path;
    }

    private static JsonHttpResponseHandler handler(final JsonResultListener listener) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONObject response) {
                listener.onFailure(response);
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable error) {
                listener.onFailure(null);
            }

            @Override
            public void onSuccess(int status, Header[] headers, JSONArray response) {
                listener.onFailure(null);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONArray response) {
                listener.onFailure(null);
            }
        };
    }
}
