/*
 * Wraps each call to the app's server in a Volley request. The JSON body is sent as UTF-8, the
 * stored sign-in token goes into the Authorization header, and the raw reply is decoded as UTF-8
 * text and handed to ApiResponse, whose constructor accepts any text. Volley calls getHeaders and
 * getBody while sending, then parseNetworkResponse off the main thread, then deliverResponse to
 * pass the result to the listener.
 */
package com.sollavan.android.cobo.networking;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the app's server: a JSON body, the signed-in user's token, and the answer read as
 * an ApiResponse.
 */
public class ApiRequest extends Request<ApiResponse> {

    private final JSONObject mBody;
    private final Response.Listener<ApiResponse> mListener;

    public ApiRequest(int method, String url, JSONObject body, Response.Listener<ApiResponse> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mListener = listener;
        // Responses are neither stored in nor served from Volley's cache, so each request reaches
        // the server.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        String token = CurrentUserHelper.getInstance().getToken();
        // An empty token, the prefs default when no one is signed in, sends no Authorization
        // header at all rather than a bare "Token ".
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Token " + token);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends the request with no payload.
        return mBody == null ? null : mBody.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
        String text = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(new ApiResponse(text), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(ApiResponse response) {
        mListener.onResponse(response);
    }
}
