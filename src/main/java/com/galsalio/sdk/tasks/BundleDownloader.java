/*
 * Collects every image URL that character bundles need and preloads each one through the cache
 * manager, reporting start, per-image progress, errors, cancellation and completion to a single
 * listener. A download starts either for several starting bundles at once or for one purchased
 * bundle. Both paths replace the URL list and reset the counters that a second concurrent download
 * on the same instance would overwrite. Progress counts each finished image, failed or not, plus
 * each null URL, and completion fires when that count reaches the total.
 */
package com.galsalio.sdk.tasks;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;

import java.util.ArrayList;
import java.util.List;

public class BundleDownloader implements GalsalioCacheManager.PreloadImageListener {
  private static final String TAG = "Galsalio.Init.BundleDownloader";

  public static enum PurchaseState {
    READY, // Not purchased
    PURCHASING, // in-app purchase kicked off
    PURCHASED, // But download hasn't started yet
    DOWNLOADING // Purchased and downloading images
  }

  public interface BundleDownloadListener {
    void onBundleDownloadStarted(int total);

    void onBundleDownloadProgress(int cur, int total);

    void onBundleDownloadError();

    void onBundleDownloadCanceled();

    void onBundleDownloadFinished();
  }

  private BundleDownloadListener mListener;
  /**
   * mProgress counts both completed callbacks and skipped null URLs, and it equals mTotal exactly
   * when every URL has been accounted for.
   */
  private int mTotal = 0, mProgress = 0;
  private CharBundle mBundle;
  private List<String> mUrls;
  private int retriesLeft;

  public BundleDownloader(BundleDownloadListener listener) {
    mListener = listener;
  }

  public void downloadStartingBundles(List<CharBundle> bundles) {
    mUrls = new ArrayList<>();
    for (CharBundle bundle : bundles) {
      mUrls.addAll(getBundleUrls(bundle));
    }
    startDownload();
  }

  public void downloadPurchasedBundle(CharBundle bundle) {
    mBundle = bundle;
    mUrls = getBundleUrls(bundle);
    startDownload();
  }

  /**
   * Example: a bundle with one story, two stages and an animation with both URLs gives 2 icons + 2
   * story images + 2 stage images + 2 animation URLs = 8. Icon and story image fields are added
   * even when null, and startDownload counts those as done.
   */
  private List<String> getBundleUrls(CharBundle bundle) {
    List<String> urls = new ArrayList<>();
    urls.add(bundle.iconActive);
    urls.add(bundle.iconInactive);

    List<CharStory> stories = bundle.getStories();
    for (CharStory story : stories) {
      urls.add(story.characterImage);
      urls.add(story.storyImage);
      if (story.getStages() == null) {
        DefaultLogger.w(TAG, "NO STAGES!! - " + story.storyId);
      } else {
        for (BGStage stage : story.getStages()) {
          urls.add(stage.stageImage);
        }
      }

      if (story.hasAnimation()) {
        StoryCharAnimation anim = story.getAnimation();
        if (anim.getFirstFrameUrl() != null) {
          urls.add(anim.getFirstFrameUrl());
        }
        if (anim.getBackgroundUrl() != null) {
          urls.add(anim.getBackgroundUrl());
        }
      }
    }
    return urls;
  }

  private void startDownload() {
    // Start downloading
    mTotal = mUrls.size();
    mProgress = 0;

    if(mListener != null) {
      mListener.onBundleDownloadStarted(mTotal);
    }

    for (String url : mUrls) {
      if (url == null) {
        DefaultLogger.w(TAG, "startDownload - bundle url is null!");
        // No callback will arrive for a null URL, so it counts as finished at once.
        mProgress++;
      } else {
        DefaultLogger.d(TAG, "Downloading image " + url);
        GalsalioCacheManager.preloadImage(url, this);
      }
    }

    // Covers lists with no URLs or only null ones, e.g. an empty list gives 0 == 0 and finishes
    // here; otherwise completion is reported from onImagePreloaded.
    if (mListener != null && mTotal == mProgress) {
      mListener.onBundleDownloadFinished();
    }
  }

  public void cancelDownload() {
    DefaultLogger.d(TAG, "cancelDownload");
    // Clearing the list only suppresses progress reports; preloads already queued still call back,
    // raise the count, and can still report errors and completion.
    mUrls = null;
    if (mListener != null) {
      mListener.onBundleDownloadCanceled();
    }
  }


  @Override
  public void onImagePreloaded(String url, boolean ok) {
    if (ok) {
      DefaultLogger.d(TAG, "Download success " + "- cancelled?=" + (mUrls == null) + " - " + url);
    } else {
      DefaultLogger.e(TAG, "Download failed " + "- cancelled?=" + (mUrls == null) + " - " + url);
    }

    // Failed images still count, so a download with errors still reaches completion, and the
    // listener gets one error call for each failed image.
    mProgress++;

    if (mListener != null) {
      if (!ok) {
        mListener.onBundleDownloadError();
      }
      if (mUrls != null) {
        // Not cancelled
        mListener.onBundleDownloadProgress(mProgress, mTotal);
      }
      if (mProgress == mTotal) {
        mListener.onBundleDownloadFinished();
      }
    }
  }


  private RequestQueue.RequestFilter bundleDownloadRequestFilter = new RequestQueue.RequestFilter() {
    @Override
    public boolean apply(Request<?> request) {
      return mUrls == null ? false : mUrls.contains(request.getUrl());
    }
  };
}
