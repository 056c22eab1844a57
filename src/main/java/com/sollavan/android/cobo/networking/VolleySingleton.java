/*
 * Holds one Volley request queue for the whole process, an image loader backed by an in-memory
 * bitmap cache, and an executor that posts each task to the main thread's looper. getInstance
 * builds all three on its first call and returns the same instance to every later caller, so the
 * context passed on later calls is ignored.
 */
package com.sollavan.android.cobo.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.Executor;

/**
 * The app's one Volley queue, its image loader, and an executor that runs on the main thread.
 */
public class VolleySingleton {
    private static VolleySingleton sInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;
    private final Executor mExecutor;

    private VolleySingleton(Context context) {
        // The application context is used because the queue lives as long as the process and must
        // not hold on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // Up to 40 bitmaps counted by entries, not bytes, since LruCache counts each entry as
            // one by default; the least recently used bitmap is dropped first.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Posting rather than running inline means a task handed over from the main thread
                // runs after the work currently on it finishes.
                mainHandler.post(command);
            }
        };
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public Executor getExecutor() {
        return mExecutor;
    }
}
