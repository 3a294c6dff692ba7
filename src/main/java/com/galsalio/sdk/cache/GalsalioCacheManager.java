/*
 * Builds and hands out Volley request queues and image loaders: a general loader and a
 * user-profile loader, each pairing a disk-cached queue with its own in-memory cache, plus an
 * uncached basic queue. The static loadImage helpers send local file paths to an ImageFileLoader
 * on the AsyncTask pool and other URLs through Volley, and report each result through one listener
 * call, with a null bitmap on failure. preloadImage warms the general cache and reports whether
 * the image is available.
 */
package com.galsalio.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.galsalio.sdk.cache.impl.GalsalioCacheImpl;
import com.galsalio.sdk.cache.impl.GalsalioDiskBasedCache;
import com.galsalio.sdk.cache.impl.GalsalioImageLoader;
import com.galsalio.sdk.cache.impl.GalsalioMemoryCache;
import com.galsalio.sdk.cache.impl.GalsalioNoCache;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageFileLoader;

import java.io.File;

/**
 * Process-wide singleton. init(context) must run before the image loaders and getGalsalioCache are
 * used; until then they return null.
 */
public class GalsalioCacheManager {

    private static final String TAG = "Galsalio.Cache.Manager";

    /**
     * 24 MiB, 25,165,824 bytes.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 24;
    public static boolean ALLOW_CACHE_ENTRY_EXPIRY = false;

    public static final int RETRY_TIMEOUT_MS = 250;
    public static final int NUM_RETRIES = 3;


    private ImageLoader mImageLoader, mImageLoaderNoCache;
    private ImageLoader mUserProfileImageLoader;
    private static GalsalioCacheManager mInstance;

    private RequestQueue mImageRequestQueue, mUserProfileImageRequestQueue, mBasicRequestQueue;
    private ImageFileLoader mImageFileLoader;

    private GalsalioMemoryCache galsalioMemoryCache;
    private GalsalioMemoryCache galsalioUserProfileMemoryCache;

    /**
     * Created on first call; the instance holds no caches until init runs.
     */
    public static GalsalioCacheManager getInstance() {
         if(mInstance == null) {
              mInstance = new GalsalioCacheManager();
         }

        return mInstance;
    }

    /**
     * Both queues use the same volley directory under the app cache dir with a 24 MiB limit, and
     * only the profile queue allows expiry. Each call builds new caches and starts new queues,
     * replacing those from any earlier call.
     */
    public void init(Context context) {
        galsalioMemoryCache = new GalsalioCacheImpl(context);
        galsalioUserProfileMemoryCache = new GalsalioCacheImpl(context);

        mImageRequestQueue = newCustomRequestQueue(context, null, DISK_CACHE_SIZE);
        mUserProfileImageRequestQueue = newCustomRequestQueue(context, null, DISK_CACHE_SIZE,
                true);

        mImageLoader = new GalsalioImageLoader(mImageRequestQueue, galsalioMemoryCache);
        mUserProfileImageLoader = new GalsalioImageLoader(mUserProfileImageRequestQueue, galsalioUserProfileMemoryCache);
    }

    /**
     * Needs no init: it is created on first use with no cache and a HurlStack, and started once
     * before it is handed out.
     */
    public RequestQueue getBasicRequestQueue() {
        if (mBasicRequestQueue == null) {
            mBasicRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            mBasicRequestQueue.start();
        }
        return mBasicRequestQueue;
    }

    public static RequestQueue basicQueue() {
        return getInstance().getBasicRequestQueue();
    }

    public void dispose()
    {
    }

    public ImageFileLoader getLocalImageLoader(String fileUrl, ImageFileLoader.Callbacks callback) {
        return new ImageFileLoader(fileUrl, galsalioMemoryCache, callback);
    }

    public ImageFileLoader getLocalImageLoader(String fileUrl, ImageFileLoader.Callbacks callback, int width, int height) {
        return new ImageFileLoader(fileUrl, width, height, galsalioMemoryCache, callback);
    }

    /**
     * Runs the file load on the shared AsyncTask thread pool, so several local loads can run at
     * once.
     */
    public void getLocalImage(String fileUrl, ImageFileLoader.Callbacks callback) {
        getLocalImageLoader(fileUrl, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ImageLoader.ImageContainer getRemoteImage(String url, ImageLoader.ImageListener listener) {
        return mImageLoader.get(url, listener);
    }

    public GalsalioMemoryCache getGalsalioCache() {
        return galsalioMemoryCache;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Built lazily on the general queue, sharing its disk cache, but with a GalsalioNoCache memory
     * cache; it keeps the queue it saw on first use, even if init runs again later.
     */
    private ImageLoader getImageLoaderNoCache() {
        if(mImageLoaderNoCache == null) {
            mImageLoaderNoCache = new GalsalioImageLoader(mImageRequestQueue, new GalsalioNoCache());
        }
        return mImageLoaderNoCache;
    }

    public ImageLoader getTempImageLoader() {
        return mUserProfileImageLoader;
    }

    /**
     * The null check covers calls made before init, because the memory cache and the profile queue
     * are set together there; both the memory cache and the disk cache of the profile queue are
     * cleared.
     */
    public void clearUserProfileCache() {
        if(galsalioUserProfileMemoryCache!=null) {
            galsalioUserProfileMemoryCache.clearCache();
            mUserProfileImageRequestQueue.getCache().clear();
        }
    }


    /**
     * A negative diskCacheSize selects the disk-cache constructor without a size; the queue is
     * started before it is returned, so requests added to it get processed.
     */
    private static RequestQueue newCustomRequestQueue(Context context, HttpStack stack, int diskCacheSize) {
        File cacheDir = new File(context.getCacheDir(), "volley");

        if (stack == null) {
            stack = new HurlStack();
        }

        Network network = new BasicNetwork(stack);

        RequestQueue queue;
        if (diskCacheSize > -1) {
            queue = new RequestQueue(new GalsalioDiskBasedCache(cacheDir, diskCacheSize, false), network);

        } else {
            queue = new RequestQueue(new GalsalioDiskBasedCache(cacheDir, false), network);

        }
        queue.start();
        return queue;
    }

    /**
     * Same as the three-argument overload, except that allowExpiry is passed to the disk cache in
     * place of false.
     */
    private static RequestQueue newCustomRequestQueue(Context context, HttpStack stack, int diskCacheSize, boolean allowExpiry) {
        File cacheDir = new File(context.getCacheDir(), "volley");

        if (stack == null) {
            stack = new HurlStack();
        }

        Network network = new BasicNetwork(stack);

        RequestQueue queue;
        if (diskCacheSize > -1) {
            queue = new RequestQueue(new GalsalioDiskBasedCache(cacheDir, diskCacheSize, allowExpiry), network);

        } else {
            queue = new RequestQueue(new GalsalioDiskBasedCache(cacheDir, allowExpiry), network);

        }
        queue.start();
        return queue;
    }

    public static void loadImage(String url, EasyImageListener listener) {
        loadImage(url, listener, true);
    }

    public static void loadImage(String url, int width, int height, EasyImageListener listener){
        loadImage(url, width, height, listener, true);
    }

    public static void loadImageNoCache(String url, EasyImageListener listener) {
        loadImage(url, listener, false);
    }

    /**
     * Each outcome reaches the listener once as (url, bitmap): a null url gives (null, null) at
     * once, and any load failure gives a null bitmap. Local files are read by an ImageFileLoader
     * on the thread pool; other URLs go through Volley, with or without the memory cache.
     */
    protected static void loadImage(final String url,
                                    final EasyImageListener listener, boolean useCache) {
        if (url == null) {
            if (listener != null) {
                listener.onImageLoaded(null, null);
            }
            return;
        }

        if (CacheFileUtils.isLocalFile(url)) {
            GalsalioCacheManager.getInstance().getLocalImageLoader(url, new ImageFileLoader.Callbacks() {
                @Override
                public void onImageLoaded(ImageData data) {
                    if (listener != null) {
                        listener.onImageLoaded(url, data.bitmap);
                    }
                }

                @Override
                public void onImageError() {
                    if (listener != null) {
                        listener.onImageLoaded(url, null);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } else {

            ImageLoader imageLoader = useCache ? getInstance().getImageLoader() : getInstance().getImageLoaderNoCache();

            imageLoader.get(url, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) {
                        listener.onImageLoaded(url, null);
                    }
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response,
                                       boolean isImmediate) {
                    // Volley first calls back immediately with a null bitmap when the image is not
                    // in memory; that call is skipped so the listener hears only the real result.
                    if (isImmediate && response.getBitmap() == null) {
                        // just wait for a real response
                        return;
                    }

                    if (listener != null) {
                        listener.onImageLoaded(url, response.getBitmap());
                    }
                }
            });
        }
    }

    /**
     * A width or height of zero or less falls back to the unsized load. Otherwise remote images
     * are decoded to fit within width by height with CENTER_INSIDE, and local files are loaded at
     * the same size.
     */
    protected static void loadImage(final String url, int width, int height,
                                    final EasyImageListener listener, boolean useCache) {
        if (width <= 0 || height <= 0) {
            loadImage(url, listener, useCache);
            return;
        }

        if (url == null) {
            if (listener != null) {
                listener.onImageLoaded(null, null);
            }
            return;
        }

        if (CacheFileUtils.isLocalFile(url)) {
            GalsalioCacheManager.getInstance().getLocalImageLoader(url, new ImageFileLoader.Callbacks() {
                @Override
                public void onImageLoaded(ImageData data) {
                    if (listener != null) {
                        listener.onImageLoaded(url, data.bitmap);
                    }
                }

                @Override
                public void onImageError() {
                    if (listener != null) {
                        listener.onImageLoaded(url, null);
                    }
                }
            }, width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } else {

            ImageLoader imageLoader = useCache ? getInstance().getImageLoader() : getInstance().getImageLoaderNoCache();

            imageLoader.get(url, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) {
                        listener.onImageLoaded(url, null);
                    }
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response,
                                       boolean isImmediate) {
                    // Same skip as in the unsized load: a first call with no bitmap only means a
                    // cache miss.
                    if (isImmediate && response.getBitmap() == null) {
                        // just wait for a real response
                        return;
                    }

                    if (listener != null) {
                        listener.onImageLoaded(url, response.getBitmap());
                    }
                }
            }, width, height, ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Reports true without loading for local files and for URLs already in memory under the
     * unsized key (0, 0). Otherwise it fetches through the cached loader, reporting false on error
     * and true on the real response; it needs init, since it uses the general loader.
     */
    public static void preloadImage(final String url, final PreloadImageListener listener) {
        ImageLoader imageLoader = getInstance().getImageLoader();

        if (CacheFileUtils.isLocalFile(url) || imageLoader.isCached(url, 0, 0) == true) {
            if (listener != null) {
                listener.onImagePreloaded(url, true);
            }

        } else {

            imageLoader.get(url, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) {
                        listener.onImagePreloaded(url, false);
                    }
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Ignores the immediate callback that has no bitmap; any later response counts
                    // as preloaded.
                    if (!isImmediate || response.getBitmap() != null) {
                        if (listener != null) {
                            listener.onImagePreloaded(url, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called once per loadImage request; url is null only when the requested url was null, and the
     * bitmap is null on any failure.
     */
    public interface EasyImageListener {

        public void onImageLoaded(String url, @Nullable Bitmap image);
    }

    /**
     * preloaded is true when the image was local, already cached or fetched, and false on a Volley
     * error.
     */
    public interface PreloadImageListener {

        public void onImagePreloaded(String url, boolean preloaded);
    }

}
