/*
 * Runs a one-time startup load and hands the finished content model to an AppLoaderListener. First
 * a ContentLoader refreshes the content; when it reports done, the billing service is set up if
 * needed and asked for the purchases and prices of paid bundles. The result is merged into the
 * model, and then the load completes. Each stage is started by an asynchronous callback into this
 * object, and the shared fields (contentModel, isCancelled, the sprite list) carry state from one
 * callback to the next. loadContent must be called first, because it sets the context, listener
 * and loader that every later stage uses. Content errors and completion are only reported while
 * isCancelled is false.
 */
package com.galsalio.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galsalio.android.iab.IabResult;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.content.ContentLoader;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.IContentLoader;
import com.galsalio.sdk.content.iab.IBillingManager;
import com.galsalio.sdk.content.iab.IInventory;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.sprites.AnimationDownloadReceiver;
import com.galsalio.sdk.tasks.BundleDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * This class loads the Galsalio characters model from local storage (database) or
 * from the server if needed (no data or outdated data).
 * It also loads the structure of the IAB system (in app billing) such as granted items,
 * item price and other application specific data
 */
public class AppDataLoader implements IContentLoader.IContentLoadListener, IBillingManager.IInventoryListener,
        AnimationDownloadReceiver.AnimationDownloadListener, BundleDownloader.BundleDownloadListener {

    /**
     * The steps of the data load sequence, reported through onLoadProgress.
     */
    public static enum LoadingStep {
        SERVICE_START,
        CONNECTING,
        CONTENT_VERSION_CHECK,
        CONTENT_DOWNLOAD,
        CONTENT_LOAD_FROM_DB,
        CONTENT_SAVE_TO_DB,
        IAB_CONNECT,
        IAB_LOAD,
        BITMAP_LOAD,
        ANIMATION_DOWNLOAD,
        DONE;
    }

    /**
     * Receives the progress and the result of the data load.
     */
    public interface AppLoaderListener {
        /**
         * current and max count items only for the download steps (BITMAP_LOAD,
         * ANIMATION_DOWNLOAD); the other steps arrive as 0 and 0.
         */
        void onLoadProgress(LoadingStep step, int current, int max);

        /**
         * Characters are loaded, but no IAB data (the billing service could not be set up)
         * @param warning
         */
        void onLoadWarning(ErrorMessage warning);
        void onLoadError(ErrorMessage error);
        void onLoadCancelled();
        void onLoadComplete(ContentJSONModel model);
    }

    private static final String TAG = "Galsalio.Init.AppLoad";

    /**
     * Set in loadContent to the same Activity as iabActivity.
     */
    private Context context;
    private Activity iabActivity;
    private ContentJSONModel contentModel;
    /**
     * Set by destroy() and cleared only by loadContent, so a cancelled loader can be started
     * again. The callbacks check it and drop late results.
     */
    private boolean isCancelled;
    private IContentLoader mContentLoader;
    private IBillingManager mBillingManager;
    private AppLoaderListener listener;
    private AnimationDownloadReceiver animationDownloader;
    private BundleDownloader downloader;
    /**
     * Sprite URLs whose download is still awaited. It stays null until downloadSprites runs, so
     * sprite callbacks that arrive earlier are ignored.
     */
    private List<String> spritesLeftToDownload;
    /**
     * Fixed when the list is built, so progress can be computed as total minus remaining.
     */
    private int totalSpritesToDownload;


    /**
     * The billing manager and prefs come from the shared GalsalioContext. The listener is
     * registered before updateContent so that the loader's first callbacks reach this object.
     */
    public void loadContent(INetworkServiceInterface server, Activity iabActivity, AppLoaderListener listener) {
        this.iabActivity = iabActivity;
        this.listener = listener;
        context = iabActivity;
        isCancelled = false;

        GalsalioContext galsalio = GalsalioContext.getInstance();
        mBillingManager = galsalio.getBillingManager();
        SharedPreferences prefs = galsalio.getConfiguration().getSharedPrefs(context);

        mContentLoader = new ContentLoader(server, context, prefs);
        mContentLoader.setListener(this);
        // The service is stopped again either in onLoadingComplete or in destroy().
        mContentLoader.startContentService(); // make sure the service is on
        mContentLoader.updateContent();
    }

    /**
     * The argument must not be null, because setListener is called on it. It has to be set before
     * bundle images finish, or the sprite stage is skipped.
     */
    public void setAnimationDownloader(AnimationDownloadReceiver animationDownloader) {
        this.animationDownloader = animationDownloader;
        animationDownloader.setListener(this);
    }

    /**
     * Once cancelled, loading won't continue and destroy any ongoing loading & downloads
     */
    public void cancel() {
        // A second cancel does nothing, so onLoadCancelled is reported at most once per load.
        if (!isCancelled) {
            destroy();
            DefaultLogger.w(TAG, "onCancelled");
            if (listener != null) {
                listener.onLoadCancelled();
            }
        }
    }

    /**
     * Stops loading content, stops downloading content service
     */
    private void destroy() {
        // The flag is set before the services are stopped, so any callback fired while they shut
        // down is ignored.
        isCancelled = true;
        if (mContentLoader != null) {
            mContentLoader.stopContentService();
            mContentLoader.removeListener();
        }
        if (mBillingManager != null) {
            mBillingManager.stopBillingService();
        }
        if (downloader != null) {
            downloader.cancelDownload();
        }
    }

    @Override
    public void onContentUpdateProgress(ContentLoader.ContentLoadStep step, String message) {
        if (!isCancelled) {
            DefaultLogger.i(TAG, "Loading Progress : " + step.name() + " --- " + message);

            // Loader steps with no mapping here leave newStep null; they are logged but not
            // reported.
            LoadingStep newStep = null;
            if (step == ContentLoader.ContentLoadStep.VERSION_CHECK) {
                newStep = LoadingStep.CONTENT_VERSION_CHECK;
            }
            else if (step == ContentLoader.ContentLoadStep.DOWNLOADING) {
                newStep = LoadingStep.CONTENT_DOWNLOAD;
            }
            else if (step == ContentLoader.ContentLoadStep.LOADING_FROM_DB) {
                newStep = LoadingStep.CONTENT_LOAD_FROM_DB;
            }
            else if (step == ContentLoader.ContentLoadStep.SAVING) {
                newStep = LoadingStep.CONTENT_SAVE_TO_DB;
            }
            else if (step == ContentLoader.ContentLoadStep.CONNECTING) {
                newStep = LoadingStep.CONNECTING;
            }

            if (newStep != null) {
                notifyProgress(newStep);
            }
        }
    }

    @Override
    public void onContentUpdateError(NetworkError error) {
        if (!isCancelled) {
            DefaultLogger.e(TAG, "onContentUpdateError");
            if (listener != null) {
                // A null error is treated as having no connection at all.
                if (error == null) {
                    notifyError(ErrorMessage.START_NO_CONNECTION);
                }
                else {
                    notifyError(new ErrorMessage(error));
                }
            }
        }
    }

    @Override
    public void onContentUpdated() {
        DefaultLogger.i(TAG, "Content Loaded");
        if (!isCancelled) {
            // Read only after the loader reports done. loadInventory and downloadSprites both
            // depend on this model.
            contentModel = mContentLoader.getModel();

            // If billing is already ready, for example from an earlier load, setup is skipped and
            // the inventory is queried at once.
            if (!mBillingManager.isBillingServiceReady()) {
                notifyProgress(LoadingStep.IAB_CONNECT);

                // This local variable shadows the field of the same name, which is why the field
                // is reached through AppDataLoader.this below.
                IBillingManager.ISetupListener listener = new IBillingManager.ISetupListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            loadInventory();
                        } else {
                            DefaultLogger.e(TAG, "Couldn't setup IabService - " + result.getResponse() + " - " + result.getMessage());

                            if (AppDataLoader.this.listener != null) {
                                AppDataLoader.this.listener.onLoadWarning(ErrorMessage.SHOP_NO_GOOGLE_PLAY_ACCT);
                            }

                            // no store account: continue loading without IAB data
                            GalsalioConfiguration.hasStoreAccount = false;
                            // The listener therefore gets the warning and, after it, a normal
                            // completion with a model that has no store data.
                            downloadBundleBitmaps();
                        }
                    }
                };
                mBillingManager.startBillingService(iabActivity, listener);
            } else {
                loadInventory();
            }
        }
    }

    private void loadInventory() {
        notifyProgress(LoadingStep.IAB_LOAD);

        // build a list of productIDs (SKUs) for paid bundles.
        // This will load google SKU products.
        List<String> mSkuList = new ArrayList<String>();
        // Free bundles are left out. For example, three bundles with one free give two SKUs. A
        // model with no bundles gives an empty list.
        for (CharBundle bundle : contentModel.bundles){
            if (!bundle.isFree()) {
                mSkuList.add(bundle.productId);
            }
        }

        DefaultLogger.i(TAG, "Asking Google For User Purchases & Prices");
        mBillingManager.loadInventory(mSkuList, iabActivity, this);
    }

    // In Billing listener
    @Override
    public void onInventoryLoaded(IabResult result, IInventory inventory) {
        if (!isCancelled) {
            if (result.isSuccess()) {
                DefaultLogger.i(TAG, "Google Responded Kindly");

                // add Google Play specific data to our content model
                ContentUpdateManager helper = new ContentUpdateManager(context);
                helper.mergeGooglePlayData(contentModel, inventory);
                helper.dispose();
            } else {
                DefaultLogger.e(TAG, "Google response is not Good - " + result.getMessage() + " / " + result.getResponse());
            }
            downloadBundleBitmaps();
        }
    }

    /**
     * Completes the load directly, so it is reached after the inventory query and also after a
     * failed billing setup.
     */
    private void downloadBundleBitmaps() {
        onLoadingComplete();
    }

    @Override
    public void onBundleDownloadStarted(final int totalSize) {
        if (!isCancelled) {
            DefaultLogger.d(TAG, "Downloading Bundles Images STARTED");
            // Progress starts at 0 of the total size reported by the downloader.
            notifyProgress(LoadingStep.BITMAP_LOAD, 0, totalSize);
        }
    }

    @Override
    public void onBundleDownloadCanceled() {
        DefaultLogger.d(TAG, "Downloading Bundles Images CANCELED");
    }

    @Override
    public void onBundleDownloadError() {
        if (!isCancelled) {
            DefaultLogger.e(TAG, "onBundleDownloadError");
        }
    }

    @Override
    public void onBundleDownloadProgress(int currentProgress, int totalSize) {
        if (!isCancelled) {
            DefaultLogger.d(TAG, "Downloading Bundles Images [" + currentProgress + " of " + totalSize + "]");
            notifyProgress(LoadingStep.BITMAP_LOAD, currentProgress, totalSize);
        }
    }

    @Override
    public void onBundleDownloadFinished() {
        DefaultLogger.d(TAG, "Downloading Bundles Images FINISHED");

        // With no animation downloader, finishing bundle images completes the load. Otherwise
        // completion waits for the sprite stage.
        if (animationDownloader == null) {
            onLoadingComplete();
        } else {
            downloadSprites(contentModel);
        }
    }

    private void downloadSprites(ContentJSONModel model) {
        DefaultLogger.d(TAG, "downloadSprites");

        // The initial bundle chosen here decides which stories' animations are fetched.
        int firstBundleWithStoriesId = ContentJSONModel.chooseInitialBundleId(model.bundles, false, 0);
        CharBundle firstBundleWithStories = model.getBundleById(firstBundleWithStoriesId);

        // Load the animations of all stories of the initial bundle,
        // but only wait for the sprite of the first story.
        int bundleIndex = 0;
        spritesLeftToDownload = new ArrayList<String>();
        // Every story with an animation is queued on the downloader, but only the story at index 0
        // is awaited. For stories [A anim, B anim, C none], two loads start and the list holds
        // only A's sprite, so the total is 1.
        for (CharStory story : firstBundleWithStories.getStories()) {
            if (story.hasAnimation()) {
                animationDownloader.loadAnimation(story.getAnimation());
                if (bundleIndex == 0) {
                    spritesLeftToDownload.add(story.getAnimation().getSpriteUrl());
                }
            }
            // The counter counts every story, including those without an animation, so index 0
            // always means the first story.
            bundleIndex++;
        }

        totalSpritesToDownload = spritesLeftToDownload.size();
        notifyProgress(LoadingStep.ANIMATION_DOWNLOAD, 0, totalSpritesToDownload);

        // If the first story has no animation, nothing is awaited and the load completes at once.
        if (spritesLeftToDownload.isEmpty()) {
            onLoadingComplete();
        }
    }

    @Override
    public void onSpriteDownloaded(String url) {
        DefaultLogger.d(TAG, "onSpriteDownloaded - " + url);
        // A downloaded sprite and a failed one are handled the same way, so a failed sprite does
        // not stall the load.
        onSpriteHandled(url);
    }

    @Override
    public void onSpriteDownloadError(String url) {
        DefaultLogger.e(TAG, "onSpriteDownloadError - " + url);
        onSpriteHandled(url);
    }

    private void onSpriteHandled(String url) {
        // URLs that are not awaited, such as other stories' sprites or repeats after removal, are
        // ignored. This way progress and completion fire once per awaited URL. Example: total 1,
        // remove leaves 0, so progress is 1 of 1 and the load completes.
        if (spritesLeftToDownload != null && spritesLeftToDownload.contains(url)) {
            spritesLeftToDownload.remove(url);
            int numSpritesDownloaded = totalSpritesToDownload - spritesLeftToDownload.size();
            notifyProgress(LoadingStep.ANIMATION_DOWNLOAD, numSpritesDownloaded, totalSpritesToDownload);

            if (spritesLeftToDownload.isEmpty()) {
                onLoadingComplete();
            }
        }
    }

    /**
     * Only the content service is stopped here; the billing service is stopped only by destroy().
     * isCancelled stays false after completion.
     */
    private void onLoadingComplete() {
        DefaultLogger.i(TAG, "onLoadComplete - cancelled=" + isCancelled);
        if (!isCancelled) {
            notifyProgress(LoadingStep.DONE);
            mContentLoader.stopContentService();
            mContentLoader.removeListener();
            if (listener != null) {
                listener.onLoadComplete(contentModel);
            }
        }
    }

    private void notifyProgress(LoadingStep step) {
        // 0 of 0 tells the listener that this step has no count.
        notifyProgress(step, 0, 0);
    }

    private void notifyProgress(LoadingStep step, int current, int max) {
        if (listener != null) {
            listener.onLoadProgress(step, current, max);
        }
    }

    /**
     * Errors only notify the listener; the services keep running until cancel() is called.
     */
    private void notifyError(ErrorMessage error) {
        DefaultLogger.e(TAG, "notifyError");

        if (listener != null) {
            listener.onLoadError(error);
        }
    }
}
