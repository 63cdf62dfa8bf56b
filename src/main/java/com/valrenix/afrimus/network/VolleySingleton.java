/*
 * Builds one RequestQueue and one ImageLoader the first time getInstance is called, using
 * CustomApplication's context, and gives the same pair to every caller after that.
 */
package com.valrenix.afrimus.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.valrenix.afrimus.CustomApplication;

/**
 * The app's single Volley request queue and image loader.
 */
public class VolleySingleton {
    private static VolleySingleton sInstance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton() {
        requestQueue = Volley.newRequestQueue(CustomApplication.getContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default size counts entries, so the cache holds at most 50 bitmaps keyed
            // by URL and drops the least recently used one first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(50);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized makes the null check and the construction one step, so concurrent first calls
     * still create only one queue.
     */
    public static synchronized VolleySingleton getInstance() {
        if (sInstance == null) {
            sInstance = new VolleySingleton();
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
