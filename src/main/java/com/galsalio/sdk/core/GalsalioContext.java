/*
 * Holds the SDK's shared objects in one process-wide instance: configuration, content model, video
 * cache, tracker, event bus, billing and referral helpers, and the current user. init must run
 * before getInstance, config() or tracker() are used, because they read the static singleton
 * without checking it. After login, syncParseUser starts a background thread that migrates local
 * data to Parse, syncs tasks, refreshes feed and follower data, and posts a FeedUpdateEvent on the
 * bus. Each migration step records its success in shared preferences, so finished steps are
 * skipped on later runs and unfinished ones are tried again.
 */
package com.galsalio.sdk.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.content.iab.BillingConfig;
import com.galsalio.sdk.content.iab.BillingManagerImpl;
import com.galsalio.sdk.content.iab.IBillingManager;
import com.galsalio.sdk.controller.INavController;
import com.galsalio.sdk.controller.ReferralTracker;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.db.util.CursorReader;
import com.galsalio.sdk.db.util.TaskDBUtils;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoMetaInfo;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tracker.DummyTracker;
import com.galsalio.sdk.tracker.IGalsalioTracker;
import com.galsalio.sdk.utils.FBUtils;
import com.galsalio.sdk.utils.ottoevents.FeedUpdateEvent;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main library interface, for all library internal singletones
 * a) config
 * b) contentModel - all the data about library content
 * <p/>
 * Application attributes
 */
public class GalsalioContext
{
    private static final String TAG = DefaultLogger.makeLogTag(GalsalioContext.class);
    /**
     * Only one init listener is held; addInitListener replaces any earlier one.
     */
    private static IAppInitCallback mInitCallback;
    private static GalsalioContext singleton;

    private IBillingManager billingManager;
    private ContentJSONModel contentModel;
    private GalsalioConfiguration mConfiguration;
    private VideoDataCache videoDataCache;
    private Context mContext;
    private IGalsalioTracker tracker;

    /**
     * Read by AppInit.logGreeting; nothing in this class sets it.
     */
    public static boolean isDebugMode = false;

    private JobCreator job;
    private Bus busInstance;
    private INavController navController;
    private ReferralTracker mReferralTracker;
    /**
     * Built lazily from the Parse session on the first getCurrentUser call and kept afterwards.
     */
    private GalsalioUser mUser;


    /**
     * Created through init(), at the beginning of the app
     */
    private GalsalioContext(Context context, GalsalioConfiguration config)
    {
        videoDataCache = new VideoDataCache();
        // The tracker stays a DummyTracker until setTracker supplies another.
        tracker = new DummyTracker();

        mReferralTracker = null;
        mContext = context;
        // The cache manager is initialised with the same context the instance stores.
        GalsalioCacheManager.getInstance().init(context);

        mConfiguration = config;
    }

    public static GalsalioContext getInstance()
    {
        return singleton;
    }

    /**
     * True only after init and a setContentModel call, and only with a non-null configuration.
     */
    public static boolean isInitialized()
    {
        return singleton != null &&
               singleton.getContentModel() != null &&
               singleton.getConfiguration() != null;
    }

    /**
     * Each call builds a new instance and replaces the previous one; only the application context
     * is stored, so no Activity is held.
     */
    public static GalsalioContext init(Context context, GalsalioConfiguration config)
    {
        singleton = new GalsalioContext(context.getApplicationContext(), config);
        return singleton;
    }

    public static void clearInstance()
    {
        singleton = null;
    }

    public GalsalioConfiguration getConfiguration()
    {
        return mConfiguration;
    }

    public ContentJSONModel getContentModel()
    {
        return contentModel;
    }

    /**
     * prepare runs at once with the configuration's shared preferences. The model must therefore
     * be non-null, and the singleton must already be initialised, because config() reads it.
     */
    public void setContentModel(ContentJSONModel contentModel)
    {
        this.contentModel = contentModel;
        this.contentModel.prepare(config().getSharedPrefs(mContext), mContext);
    }

    public VideoDataCache getVideoCache()
    {
        return videoDataCache;
    }

    private boolean isContentLoaded()
    {
        return getContentModel() != null;
    }

    public JobCreator getJob()
    {
        return job;
    }

    public void setJob(JobCreator job)
    {
        this.job = job;
    }

    public void setTracker(IGalsalioTracker tracker)
    {
        this.tracker = tracker;
    }

    /**
     * Static shortcuts through getInstance; they throw a NullPointerException before init has run.
     */
    public static IGalsalioTracker tracker()
    {
        return getInstance().getTracker();
    }

    public static GalsalioConfiguration config()
    {
        return getInstance().getConfiguration();
    }

    public IGalsalioTracker getTracker()
    {
        return tracker;
    }

    public INavController getNavController()
    {
        return navController;
    }

    public void setNavController(INavController navController)
    {
        this.navController = navController;
    }

    public IBillingManager getBillingManager()
    {
        // With no injected manager, each call builds a BillingConfig from the configured IAB key
        // and asks BillingManagerImpl for its instance; nothing is stored here.
        if (billingManager == null) {
            BillingConfig config = new BillingConfig();
            config.setKey(getConfiguration().getIabKey());
            return BillingManagerImpl.getInstance(config);
        }
        return billingManager;
    }

    public void setBillingManager(IBillingManager billingManager)
    {
        this.billingManager = billingManager;
    }

    public ReferralTracker getReferralTracker()
    {
        // Created on first request and reused after that.
        if (this.mReferralTracker != null) {
            return this.mReferralTracker;
        }
        this.mReferralTracker = new ReferralTracker();
        return this.mReferralTracker;
    }

    public Bus getBusInstance()
    {
        if (busInstance == null) {
            // ThreadEnforcer.ANY lets events be posted from the background sync thread, which
            // posts FeedUpdateEvent.
            busInstance = new Bus(ThreadEnforcer.ANY);
        }
        return busInstance;
    }

    /**
     * Synchronized so that the background sync thread and callers on other threads create at most
     * one user between them.
     */
    public synchronized GalsalioUser getCurrentUser()
    {
        if (mUser == null) {
            if (ParseUser.getCurrentUser() != null) {
                mUser = new GalsalioUser(ParseUser.getCurrentUser().getUsername());
            } else {
                // With no Parse session, a user with a null name is created, so this method never
                // returns null.
                mUser = new GalsalioUser(null);
            }
        }

        return mUser;
    }

    /**
     * Called once we have a user logged in
     * Starts a process of syncing user data from Parse
     * Called after user registers or after login
     */
    public void syncParseUser()
    {
        // Migration, task sync and Parse fetches run off the calling thread, because
        // ParseUser.fetch blocks on the network.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // migrate older videos and owned bundles to Parse
                migrateUser(null);

                // sync the local tasks
                TaskDBUtils taskDBUtils = new TaskDBUtils(mContext);
                // Local tasks are synced after the migration steps have been started.
                taskDBUtils.syncTasks();

                // grab myFeed video ids and followers info
                GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
                try {
                    // All remaining steps are skipped when there is no Parse user; a
                    // ParseException aborts them and is only printed.
                    if(me.getParseUser() != null) {
                        me.getParseUser().fetch();
                        FBUtils.updateFacebookId(me.getParseUser());
                        me.setMyfeedVideoIds(ParseToolsGalsalio.getFollowersVideoIds(me.getParseUser()));
                        me.setMyFollowers(ParseToolsGalsalio.getUserFollowers(me.getUsername(), false));

                        // The feed event is posted after both lists are stored, so subscribers see
                        // the new data.
                        getBusInstance().post(new FeedUpdateEvent());

                        ParseToolsGalsalio.mergeParseData(me.getOwnedBundles(), mContext, me, contentModel);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // add also chat connection
        GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
        // Chat connects on the calling thread right away, independent of the background work, and
        // only for a logged-in user with a non-empty name.
        if (me.isLoggedIn() && !TextUtils.isEmpty(me.getUsername())) {
            ChatClient.getInstance().init(mContext, me.getUsername());
        }
    }

    /**
     * Migrate pre sdk version videos, locally published videos and owned bundles to Parse,
     * skipping each step that is already marked as done in the shared preferences
     */
    public void migrateUser(final UserMigrationCallback callback)
    {
        // The REST API is built from the network configuration and used only by the video
        // migration.
        VideoRestAPI restApi = new VideoRestAPI(config().generateNetworkConfig());
        GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
        try {
            if(me.getParseUser() != null) {
                // fetch blocks until the Parse user is refreshed, so this method has to run off
                // the main thread.
                me.getParseUser().fetch();
                final SharedPreferences preferences = mContext.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
                // Each flag stays false until its step reports success, so an unfinished step is
                // tried again on the next call.
                final boolean videoMigStatus = preferences.getBoolean("video_migration_status", false);
                final boolean ownedBundlesMigStatus = preferences.getBoolean("user_owned_bundles_migration", false);
                final boolean localPubVideoMigStatus = preferences.getBoolean("local_published_video_migration_status", false);

                if(!videoMigStatus) {
                	// The flag is written, and the callback notified, only when the migration
                	// reports success.
                	ParseToolsGalsalio.migrateVideos(me.getParseUser(), restApi, new ParseToolsGalsalio.ParseActionCallback() {
                        @Override
                        public void onActionCompleted(boolean result) {
                            if (result) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("video_migration_status", true);
                                editor.commit();
                                if(callback != null) callback.onVideosMigrated();
                            }
                        }
                    });
                }

                if(!localPubVideoMigStatus) {
                    // This step's flag is set later, in mergeToParse, after the cursor query
                    // finishes on the thread pool.
                    syncPubVideosToParse();
                }

                if(!ownedBundlesMigStatus) {
                    ContentJSONModel model = GalsalioContext.getInstance().getContentModel();
                    // On failure only a log line is written, and the flag stays false.
                    ParseToolsGalsalio.migrateOwnedBundlesAndStories(me, model, mContext, new ParseToolsGalsalio.ParseActionCallback() {

                        @Override
                        public void onActionCompleted(boolean result) {
                            if(result) {
                                DefaultLogger.d(TAG, "Parse OwnedBundles column was updated successfully!");
                                final SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("user_owned_bundles_migration", true);
                                editor.commit();
                                if(callback != null) callback.onBundlesMigrated();
                            } else {
                                DefaultLogger.d(TAG, "Parse OwnedBundles column was NOT updated :(");
                            }
                        }
                    });
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extract all our videos(=published user videos) from the local sqlite table
     */
    private void syncPubVideosToParse()
    {
        Uri videosUri = GalsalioTable.Video.getContentUri(mContext);
        // Runs on the shared thread pool executor rather than the serial AsyncTask queue.
        new CursorPublicVideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videosUri);
    }

    /**
     * Mark local published videos as merged to parse
     */
    private void updateLocalPublishVideoSyncStatus()
    {
        final SharedPreferences preferences = mContext.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("local_published_video_migration_status", true);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }

    /**
     * Merge local published videos with Parse videos, synching Parse with local device
     *
     * @param vidList list of videos from local device
     */
    private void mergeToParse(List<VideoMetaInfo> vidList)
    {
        // A null list changes nothing. An empty list means there is nothing to upload, so the step
        // is marked done at once. Otherwise the flag is set only after Parse reports success.
        if(vidList != null) {
            if(vidList.size() > 0) {
                GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
                ParseToolsGalsalio.updateVideosToParseUser(me.getParseUser(), vidList, new ParseToolsGalsalio.ParseActionCallback() {
                    @Override
                    public void onActionCompleted(boolean result) {
                        if(result) {
                            updateLocalPublishVideoSyncStatus();
                        }
                    }
                });
            } else {
                updateLocalPublishVideoSyncStatus();
            }
        }
    }

    /**
     * Cursor loader for loading user videos from content provider
     * that are marked as published
     */
    private class CursorPublicVideoLoadTask extends AsyncTask<Uri, Void, Cursor>
    {
        @Override
        protected Cursor doInBackground(Uri... uris)
        {
            Uri videosUri = uris[0];
            Cursor cursor = null;
            ContentResolver provider = mContext.getContentResolver();
            // Locale.US keeps the number in ASCII digits. The filter reads videoType = 'USER' AND
            // publishStatus = 1, since AssetType.USER.name() yields "USER".
            String selection = String.format(Locale.US, "%s = '%s' AND %s = %d",
                    "videoType",
                    AssetType.USER.name(),
                    "publishStatus",
                    Integer.valueOf(1));
            try {
                // Rows are sorted by date, newest first.
                cursor = provider.query(videosUri, GalsalioTable.Video.getTable()
                                                                   .getProjection(), selection, null,
                        "date DESC");
            } catch (SQLiteException e) {
                // A failed query returns null, so onPostExecute skips the merge and the migration
                // flag stays unset.
                e.printStackTrace();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor c)
        {
            // Runs on the main thread. Each row becomes a VideoMetaInfo built from the publish
            // date, as a decimal string, and the hash.
            if (c != null) {
                List<VideoMetaInfo> videoList = new ArrayList<VideoMetaInfo>(4);
                while (c.moveToNext()) {
                    CursorReader cr = new CursorReader(c);
                    VideoMetaInfo videoMetaInfo = new VideoMetaInfo(""
                            + cr.readLong("publishDate"),
                            cr.read("hash"));
                    videoList.add(videoMetaInfo);
                }
                // The cursor is closed before the Parse update starts.
                c.close();
                mergeToParse(videoList);
            }
        }
    }

    public static void addInitListener(IAppInitCallback callback)
    {
        mInitCallback = callback;
    }

    public static interface IAppInitCallback
    {
        public void onApplicationInitCompleted();
    }

    /**
     * Called from application level
     */
    public void onSplashExited()
    {
        // Fires the single registered init callback; nothing happens when none was added.
        if (mInitCallback != null) {
            mInitCallback.onApplicationInitCompleted();
        }
    }

    /**
     * Callbacks from migrateUser, each fired once its step succeeds; passing null to migrateUser
     * skips them.
     */
    public interface UserMigrationCallback {
        void onVideosMigrated();
        void onBundlesMigrated();
    }
}
