/*
 * Volley request that sends an optional JSON body and parses any reply into a JSONObject for the
 * listener. The URL is resolved once, in the constructor, so a later change to GlobalVars.BASE_URL
 * affects only requests built after it. The two shorter constructors always treat the url as not
 * being a next link. Headers are built on each call and read GlobalVars.TOKEN at that moment. The
 * body is kept as a string and encoded as UTF-8 when Volley asks for it.
 */
package com.valrenix.afrimus.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrenix.afrimus.Utilities.GlobalVars;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the API. Relative paths are joined with GlobalVars.BASE_URL, absolute URLs
 * are used as given, and the GlobalVars.TOKEN is sent with every request.
 */
public class CustomJSONObject extends Request<JSONObject> {
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final Response.Listener<JSONObject> listener;
    private final String body;

    /**
     * isNext: the url is an absolute next link and is used as given.
     */
    public CustomJSONObject(int method, String url, boolean isNext, JSONObject body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, isNext ? url : buildUrl(url), errorListener);
        this.listener = listener;
        // The body is turned into text here, so later changes to the JSONObject are not sent.
        this.body = body == null ? null : body.toString();
    }

    public CustomJSONObject(int method, String url, JSONObject body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, false, body, listener, errorListener);
    }

    public CustomJSONObject(int method, String url,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, false, null, listener, errorListener);
    }

    private static String buildUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return GlobalVars.BASE_URL + (url.startsWith("/") ? url.substring(1) : url);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Token " + GlobalVars.TOKEN);
        headers.put("Content-Type", CONTENT_TYPE);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, with UTF-8 when none is
            // named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An empty or whitespace-only body becomes an empty JSONObject instead of a
            // ParseError, so a success reply without content still reaches the listener.
            JSONObject result = json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
