package com.valrenix.afrimus.Utilities;

public class GlobalVars {
    public static final String DEFAULT_TOKEN = "0f3c9a1d5e7b2468ace013579bdf2468ace01357";
    public static String TOKEN = DEFAULT_TOKEN;
    /** The API's base URL; CustomJSONObject joins it with the services' relative paths. */
    public static String BASE_URL = "http://127.0.0.1:8000/api/";
    /** The S3-compatible endpoint (path-style); uploaded objects are public under S3_URL + bucket + "/" + key. */
    public static String S3_URL = "http://127.0.0.1:8000/";
}
