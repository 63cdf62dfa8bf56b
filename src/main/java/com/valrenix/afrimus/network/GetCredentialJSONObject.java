/*
 * Fixed GET for the upload credentials at a relative path, so the parent class adds the base URL
 * and the token header.
 */
package com.valrenix.afrimus.network;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * GETs the S3 upload credentials: {AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY, AWS_BUCKET_NAME}.
 */
public class GetCredentialJSONObject extends CustomJSONObject {
    public static final String URL_UPLOAD_CREDENTIALS = "upload_credentials/";

    public GetCredentialJSONObject(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, URL_UPLOAD_CREDENTIALS, listener, errorListener);
    }
}
