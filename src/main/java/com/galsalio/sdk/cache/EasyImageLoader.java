package com.galsalio.sdk.cache;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageFileLoader;

/**
 * Class to help loading images, either from remote URLs or local disk. It will
 * use {@code GalsalioCacheManager} to load the image, and will insert into the
 * cache as needed. See {@link EasyImageListener} for information on callback
 * usage.
 * 
 */
public class EasyImageLoader {

    public interface EasyImageListener {
        /**
         * @param url the url where the image was supposedly from
         * @param bitmap the image, or {@code null} if an error occurred
         */
        void onImageLoaded(String url, Bitmap bitmap);
    }

    /**
     * Load a remote or local image, from the cache or network. All image caches
     * will be intact. If a cache hit is not found, the network result will be
     * added to the appropriate image cache. See the listener for callback info.
     * 
     * @param url the string URL, remote or local file
     * @param listener callback that will return the image if found
     */
    public static void loadImage(final String url, final EasyImageListener listener) {
        // Nothing is loaded and no callback is ever made when there is no listener.
        if (listener == null)   return; // they want nothing, so we do nothing!

        // A null url still gets exactly one callback, with both arguments null.
        if (url == null) {
            listener.onImageLoaded(null, null);
        } else if (CacheFileUtils.isLocalFile(url)) {
            // Local files go through the disk loader. A failure is reported as a null bitmap under
            // the same url, so callers handle both outcomes in one method.
            GalsalioCacheManager.getInstance().getLocalImage(url,
                    new ImageFileLoader.Callbacks() {
                        @Override
                        public void onImageLoaded(ImageData response) {
                            listener.onImageLoaded(url, response.bitmap);
                        }

                        @Override
                        public void onImageError() {
                            listener.onImageLoaded(url, null);
                        }
                    });
        } else {
            // Remote urls go through the Volley ImageLoader, which checks its ImageCache before
            // using the network.
            GalsalioCacheManager.getInstance().getImageLoader()
                    .get(url, new ImageLoader.ImageListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onImageLoaded(url, null);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response,
                                boolean isImmediate) {
                            /*
                             * may be called immediately without a result and
                             * later again with the result
                             */
                            if ( !isImmediate || response.getBitmap() != null) {
                                // Skipping the immediate empty call keeps a cache miss from first
                                // reporting null, which would look like an error before the real
                                // result arrives.
                                listener.onImageLoaded(url,
                                        response.getBitmap());
                            }
                        }
                    });
        }
    }
}
