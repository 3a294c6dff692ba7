package com.galsalio.sdk.cache;

import android.graphics.Bitmap;

/**
 * Class that stores the configuration for setting up the image cache for:
 * <ul>
 * <li>Name of the cache to use</li>
 * <li>Image quality parameters when putting to the disk cache</li>
 * <li>Max size of the disk cache</li>
 * <li>Compression type of images</li>
 * </ul>
 * 
 * 
 */
public class GalsalioCacheConfig {

    /**
     * Default maximum disk cache size: 1024 * 1024 * 10 = 10,485,760.
     */
    static private int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value with this default format.
     */
    static private Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * Bitmap.compress takes quality from 0 to 100; 100 is the highest.
     */
    static private int DISK_IMAGECACHE_QUALITY = 100;
    
    private String mUniqueName;
    private int mDiskCacheSize;
    private Bitmap.CompressFormat mCompressFormat;
    private int mQuality;

    /** @param uniqueName folder name that will be created in the cache root dir */
    public GalsalioCacheConfig(String uniqueName) {
        // Each shorter constructor fills in one default and delegates, so every path ends in the
        // four-argument constructor.
        this(uniqueName, DISK_IMAGECACHE_SIZE);
    }

    /**
     * @param uniqueName folder name that will be created in the cache root dir
     * @param diskCacheSize max size of the disk cache
     */
    public GalsalioCacheConfig(String uniqueName, int diskCacheSize) {
        this(uniqueName, diskCacheSize, DISK_IMAGECACHE_COMPRESS_FORMAT);
    }

    /**
     * @param uniqueName folder name that will be created in the cache root dir
     * @param diskCacheSize max size of the disk cache
     * @param compressFormat image format used for the disk cache
     */
    public GalsalioCacheConfig(String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat) {
        this(uniqueName, diskCacheSize, compressFormat, DISK_IMAGECACHE_QUALITY);
    }

    /**
     * @param uniqueName folder name that will be created in the cache root dir
     * @param diskCacheSize max size of the disk cache
     * @param compressFormat image format used for the disk cache
     * @param quality compression quality of the images
     */
    public GalsalioCacheConfig(String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        // Values are stored as given, with no null or range checks.
        mUniqueName = uniqueName;
        mDiskCacheSize = diskCacheSize;
        mCompressFormat = compressFormat;
        mQuality = quality;
    }
    
    public String getUniqueName() {
        return mUniqueName;
    }
    
    public int getDiskCacheSize() {
        return mDiskCacheSize;
    }
    
    public Bitmap.CompressFormat getCompressFormat() {
        return mCompressFormat;
    }
    
    public int getQuality() {
        return mQuality;
    }
    
    private final String TAG = "Galsalio.Cache.Config";
}
