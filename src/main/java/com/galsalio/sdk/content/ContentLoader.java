/*
 * Keeps an in-memory shop content model, got either by parsing JSON kept in a local database or by
 * downloading it from a network service and saving it there. startContentService opens the
 * database and registers for network events, and it must run before updateContent, which throws
 * otherwise. updateContent either loads from the database, downloads, or asks the server for its
 * version; the replies come back through onNetworkEvent and drive the next step. Parsing and
 * database work run in AsyncTasks that take mDatabaseLock, which stopContentService also takes to
 * destroy the database. Progress, completion and errors go to a weakly held listener, and versions
 * and flags persist in SharedPreferences.
 */
package com.galsalio.sdk.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galsalio.sdk.content.db.ContentDatabase;
import com.galsalio.sdk.content.db.ContentJSONParser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEvent.EventType;
import com.galsalio.sdk.service.INetworkServiceInterface;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class ContentLoader implements IContentLoader, INetworkEventListener 
{
    public static final String TAG = DefaultLogger.makeLogTag(ContentLoader.class);

    /**
     * Steps reported through onContentUpdateProgress. Each step carries a version number as text
     * for its detail, except CONNECTING, which carries an empty string.
     */
    public enum ContentLoadStep{
        CONNECTING,
        VERSION_CHECK,
        DOWNLOADING,
        LOADING_FROM_DB,
        SAVING
    }

    private static final boolean TRY_DATABASE_ON_NETWORK_FAIL = false;

    /**
     * Version of the data in the database, with 0 meaning none. It is reset to 0 after a network
     * error or when a database load finds no bundles.
     */
    public static final String SHAREDPREFS_KEY_VERSION = "contentVersion";
    /**
     * Highest nuevoContenido value seen so far; isShopNew compares against it.
     */
    public static final String SHAREDPREFS_KEY_MAJOR_VERSION = "contentVersion.major";

    /**
     * Time in milliseconds of the last version reply, written by setVersionChecked and read by
     * needsVersionCheck.
     */
    public static final String SHAREDPREFS_KEY_UPDATE_TIME = "lastVersionCheckTime";
    /**
     * Whether the last saved content had a higher major version; isContentStillNew treats a
     * missing value as true.
     */
    public static final String SHAREDPREFS_KEY_CONTENT_NEW = "contentNew";

    /**
     * Modes for updateContent(int). Any value other than FROM_LOCAL_STORE or FROM_SERVER falls
     * through to a version check.
     */
    public static final int CHECK_VERSION = 0;
    public static final int FROM_LOCAL_STORE = -1;
    public static final int FROM_SERVER = 1;

    /**
     * When true, onShopData logs the whole response in chunks of 1024 characters.
     */
    private static boolean DEBUG_SHOP_DATA = false;

    /**
     * Held weakly so this loader does not keep the listener alive. getListener then returns null
     * after collection or removeListener, which is why every callback is null-checked.
     */
    private WeakReference<IContentLoadListener> mListenerRef;
    private INetworkServiceInterface mServer;
    private ContentJSONModel mContentModel;
    private SharedPreferences mSharedPrefs;
    /**
     * The last task started; stopContentService cancels it.
     */
    private AsyncTask<?,?,?> mCurTask;
    private ContentDatabase mDatabase;
    private NetworkError mServerError;
    private Context mContext;
    /**
     * Guards mDatabase between start and stop on the calling thread and the tasks' doInBackground
     * on a worker thread.
     */
    private Object mDatabaseLock = new Object();
    /**
     * Server version from the last version reply. It is written to prefs only after a save
     * finishes.
     */
    private int mServerVersion;
    private int mCurrentUpdateMode = CHECK_VERSION;
    /**
     * Set when a database load found no bundles and forced a download; updateContent clears it.
     */
    private boolean mDatabaseIsEmptyFail = false;
    private boolean mServerConnectionFailed = false;

    public ContentLoader(INetworkServiceInterface server,
                         Context context,
                         SharedPreferences sharedPrefs)
    {
        mServer = server;
        mContext = context;
        mSharedPrefs = sharedPrefs;
    }

    @Override
    public void startContentService() 
    {
        // Taken so a running background task never sees the database while it is being replaced.
        synchronized (mDatabaseLock) 
        {
            mDatabase = new ContentDatabase(mContext);
        }
        
        // Registers only after the database exists, because network replies lead to saves into it.
        mServer.addListener(this);
    }

    @Override
    public void stopContentService() 
    {
        synchronized (mDatabaseLock)
        {
            if (mDatabase != null)
            {
                mDatabase.destroy();
                mDatabase = null;
            }
        }

        mServer.removeListener(this);
        
        if (mCurTask != null) 
        {
            // cancel(false) does not interrupt a running doInBackground; the tasks check
            // isCancelled and a null database under the lock instead.
            mCurTask.cancel(false);
        }
        
        mCurTask = null;
    }

    @Override
    public void removeListener() 
    {
        mListenerRef = null;
    }

    @Override
    public void setListener(IContentLoadListener listener) 
    {
        mListenerRef = new WeakReference<IContentLoadListener>(listener);
    }
    
    private IContentLoadListener getListener()
    {
        return mListenerRef == null ? null : mListenerRef.get();
    }
    
    @Override
    public void onNetworkEvent(EventType type, NetworkEvent event) 
    {
        // Each event type matches at most one of these independent checks.
        if(type == EventType.ON_SHOP_DATA_RECIEVED)
        {
            onShopData(event.shopData);
        }

        /*
         * From getShopDataVersion()
         */
        if(type == EventType.ON_SHOP_VERSION_RECIEVED)
        {
            onShopDataVersion(event.shopVersion);
        }
        
        if(type == EventType.ON_INTERNET_CONNECTED)
        {
            onConnectedToInternet();
        }
        
        if(type == EventType.ON_ERROR)
        {
            onNetworkError(event.error);
        }
    }

    public void updateContent(int doUpdate)
    {
        // The mode stays set, so later calls to updateContent() with no argument use it too.
        mCurrentUpdateMode = doUpdate;
        updateContent();
    }
    
    @Override
    public void updateContent() 
    {
        // Cleared so that a load which finds the database empty may fall back to one download per
        // update.
        mDatabaseIsEmptyFail = false;
        
        DefaultLogger.i(TAG, "updateContent");

        // mDatabase is null before startContentService and after stopContentService.
        if (mDatabase == null) 
        {
            // The content service has been terminated (probably)
            // Nothing we can do, throw an error
            throw new IllegalStateException("startContentService must be called first");
        }

        int updateMode = getUpdateMode();
        
        if (updateMode == FROM_LOCAL_STORE) 
        {
            loadContentFromDatabase();
        }
        else if(updateMode == FROM_SERVER) 
        {
            downloadContent();
        }
        else 
        {
            DefaultLogger.i(TAG, "Checking version...");
            checkVersion();
        }
    }

    private boolean isConnected()
    {
        return true;
    }

    private void checkVersion()
    {
        IContentLoadListener listener = getListener();
        
        if (!isConnected()) 
        {
            if (listener != null) 
            {
                listener.onContentUpdateProgress(ContentLoadStep.CONNECTING, "");
            }
        }
        else
        {
            if (listener != null) 
            {
                // The detail is the stored version, for example "0" before any content has been
                // saved.
                listener.onContentUpdateProgress(ContentLoadStep.VERSION_CHECK, Integer.toString(getContentVersion()));
            }
        }

        // The request is sent in both branches; the reply arrives as ON_SHOP_VERSION_RECIEVED.
        mServer.getShopDataVersion();
    }

    public void onConnectedToInternet()
    {
        IContentLoadListener listener = getListener();
        if (listener != null) 
        {
            listener.onContentUpdateProgress(ContentLoadStep.VERSION_CHECK, Integer.toString(getContentVersion()));
        }
    }

    public void onNetworkError(NetworkError error)
    {
        DefaultLogger.e(TAG, "onNetworkError : " + error.code + " - " + error.debugText);

        // With the stored version at 0, the next version reply with any positive server version
        // counts as newer and starts a download.
        setContentVersion(0);

        notifyError(error);
    }

    private void notifyError(NetworkError error)
    {
        IContentLoadListener listener = getListener();
        if (listener != null) 
        {
            listener.onContentUpdateError(error);
        }
    }

    public void onShopDataVersion(int version) 
    {
        // Kept so the save task can write this version to prefs once saving is done.
        mServerVersion = version;
        int curVersion = getContentVersion();

        DefaultLogger.d(TAG, "ON_SHOP_VERSION_RECIEVED  server=" + mServerVersion + "  db=" + curVersion);
        
        // Records the check time before choosing a path, for needsVersionCheck.
        setVersionChecked();
        
        // Example: server 5 and stored 3 downloads. Server 3 and stored 3 with no model in memory
        // loads from the database. Server 3 and stored 3 with a model already loaded only reports
        // onContentUpdated.
        if (mServerVersion > curVersion) 
        {
            downloadContent();
        }
        else if (!hasData())
        {
            loadContentFromDatabase();
        } else
        {
            IContentLoadListener listener = getListener();
            if (listener != null) 
            {
                listener.onContentUpdated();
            }
        }
    }
    
    private void downloadContent() 
    {
        DefaultLogger.i(TAG, "downloadContent");

        IContentLoadListener listener = getListener();
        if (listener != null) 
        {
            // The detail here is the server version, not the stored one.
            listener.onContentUpdateProgress(ContentLoadStep.DOWNLOADING, Integer.toString(mServerVersion));
        }

        // The reply arrives as ON_SHOP_DATA_RECIEVED and goes through onShopData to saveContent.
        mServer.getShopData();
    }
    
    private void loadContentFromDatabase()
    {
        DefaultLogger.i(TAG, "loadContentFromDatabase");

        IContentLoadListener listener = getListener();
        String version = Integer.toString(getContentVersion());
        
        if (listener != null) 
        {
            listener.onContentUpdateProgress(ContentLoadStep.LOADING_FROM_DB, version);
        }

        // execute runs doInBackground on a worker thread and then onPostExecute on the main
        // thread, which calls onContentLoadedFromDatabase.
        DatabaseLoadTask task = new DatabaseLoadTask();
        task.execute();
        mCurTask = task;
    }
    
    private void onContentLoadedFromDatabase() 
    {
        // Treats no model, a null bundle list or an empty bundle list alike as an empty load.
        if(mContentModel == null || mContentModel.bundles == null || mContentModel.bundles.size() == 0)
        {
            // this call can still have some value, if the db is emptied
            setContentVersion(0);

            // Reports the kept server error when a connection failure was flagged. The check below
            // still runs afterwards.
            if(mServerConnectionFailed) {
                DefaultLogger.e(TAG, "Error: no bundles returned - after network error");
                notifyError(mServerError);
            }

            // The first empty load in an update forces one download; another empty load in the
            // same update reports an error with a null NetworkError.
            if(mDatabaseIsEmptyFail) {
                DefaultLogger.e(TAG, "Error: no bundles returned from database or from server - somethings wrong");
                notifyError(null);
            }
            else {
                DefaultLogger.e(TAG, "Error: no bundles returned from database - forcing download from server");
                mDatabaseIsEmptyFail = true;
                downloadContent();
            }
        }
        else 
        {
            DefaultLogger.i(TAG, "onContentLoadedFromDatabase - " + mContentModel.bundles.size());

            IContentLoadListener listener = getListener();
            if (listener != null) 
            {
                listener.onContentUpdated();
            }
        }
    }
    
    /**
     * Called on network download complete
     */
    public void onShopData(String content)
    {
        DefaultLogger.i(TAG, "onShopData");
        
        if (DEBUG_SHOP_DATA)
        {
            DefaultLogger.w("SHOPDATA", "--------------------------------------");
            int maxLogSize = 1024;
            // Example: 2500 characters are logged as 0 to 1024, 1024 to 2048 and 2048 to 2500.
            for(int i = 0; i < content.length(); i += maxLogSize) {
                int end = Math.min(i + maxLogSize, content.length());
                DefaultLogger.w("SHOPDATA", content.substring(i, end));
            }
            DefaultLogger.w("SHOPDATA", "--------------------------------------");
        }

        saveContent(content);
    }

    /**
     * Save network response content to the database
     * @param json  Network response
     */
    private void saveContent(String json) 
    {
        // A null response is rejected before any progress is reported or any task is started.
        if (json == null) 
        {
            throw new IllegalArgumentException("json must not be null");
        }

        IContentLoadListener listener = getListener();
        // The detail is the stored version from before this save.
        String version = Integer.toString(getContentVersion());
        
        if (listener != null) 
        {
            listener.onContentUpdateProgress(ContentLoadStep.SAVING, version);
        }

        DatabaseSaveTask task = new DatabaseSaveTask();
        task.execute(json);
        mCurTask = task;
    }

    private class DatabaseSaveTask extends AsyncTask<String, Void, Void> 
    {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        private boolean mParseFailed;

        protected Void doInBackground(String ... params) 
        {
            // The JSON string passed to execute in saveContent.
            String json = params[0];
            
            DefaultLogger.i(TAG, "Parsing JSON");
            
            try 
            {
                // On JSONException nothing is saved, the stored version stays unchanged and
                // onPostExecute reports an error. The parser returns null for malformed JSON.
                mContentModel = ContentJSONParser.parse(json, mContext);
                if (mContentModel == null)
                {
                    // Turning a null result into a JSONException sends it through the same failure
                    // path.
                    throw new JSONException("no content model");
                }
                
                DefaultLogger.i(TAG, "JSON parse successful - " + mContentModel.nuevoContenido);

                // Compares the content's major version with the stored one. It also saves the
                // resulting flag, which later database loads read back.
                mContentModel.newStuff = isShopNew(mContentModel.nuevoContenido);
                markContentAsNewOrNot(mContentModel.newStuff);

            } catch (JSONException e) 
            {
                DefaultLogger.e(TAG, "Could not parse JSON - parse error : " + e.getMessage());
                mParseFailed = true;
                return null;
            }
            
            synchronized (mDatabaseLock) 
            {
                // Checks again under the lock, since stopContentService may have cancelled the
                // task or destroyed the database meanwhile. On this early return the stored
                // version is left unchanged.
                if (isCancelled() || mDatabase == null || mContentModel == null) 
                {
                    return null;
                }

                // The raw JSON is kept so DatabaseLoadTask can parse it again later; store data is
                // then attached to the parsed bundles.
                mDatabase.save(json);
                mDatabase.addStoreDataToBundles(mContentModel.bundles);
            }
            
            // The version is written only after the save, so when a save is skipped, the next
            // check still sees the server as newer.
            setContentVersion(mServerVersion);
            return null;
        }

        protected void onPostExecute(Void result) 
        {
            // A parse failure is reported with a null NetworkError and the listener gets no
            // onContentUpdated.
            if (mParseFailed)
            {
                notifyError(null);
                return;
            }
            IContentLoadListener listener = getListener();
            if (listener != null) 
            {
                listener.onContentUpdated();
            }
        }
    }
    
    public boolean isContentReady()
    {
        // Only checks that a model exists; it may still hold zero bundles.
        return hasData();
    }

    public ContentJSONModel getModel() 
    {
        // Throws until a load or save task has set mContentModel.
        if (!hasData()) 
        {
            throw new IllegalStateException("Content data not available - call updateContent() first");
        }
        return mContentModel;
    }
    
    private boolean hasData() 
    {
        return mContentModel != null;
    }
    
    /**
     * Stores the current content store version to SharedPrefs
     * @param version
     */
    private void setContentVersion(int version) 
    {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(SHAREDPREFS_KEY_VERSION, version);
        editor.commit();
    }

    /**
     * Gets the stored content version
     * @return Returns the content store version currently saved - 
     * i.e. the version of the data that is in the database. Returns 0 if no data. 
     */
    private int getContentVersion() 
    {
        // 0 is returned when nothing has been stored.
        return mSharedPrefs.getInt(SHAREDPREFS_KEY_VERSION, 0);
    }

    /**
     * Saves the time that a version check was performed
     */
    private void setVersionChecked()
    {
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        long time = System.currentTimeMillis();
        editor.putLong(SHAREDPREFS_KEY_UPDATE_TIME, time);
        editor.commit();
    }

    /**
     * Gets the stored major content version, 0 if none is stored
     */
    private int getMajorContentVersion() {
        return mSharedPrefs.getInt(SHAREDPREFS_KEY_MAJOR_VERSION, 0);
    }

    private void setMajorContentVersion(int version)
    {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(SHAREDPREFS_KEY_MAJOR_VERSION, version);
        editor.commit();
    }

    private boolean isShopNew(int newVersion) {
        boolean isNew = false;

        int oldVersion = getMajorContentVersion();

        // Example: stored 2 and new 3 stores 3 and returns true. A second call with 3 then returns
        // false.
        if(newVersion > oldVersion) {
            setMajorContentVersion(newVersion);
            isNew = true;
        }

        return isNew;
    }

    public boolean isContentStillNew()
    {
        return mSharedPrefs.getBoolean(SHAREDPREFS_KEY_CONTENT_NEW, true);
    }

    public void markContentAsNewOrNot(boolean newContent) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(SHAREDPREFS_KEY_CONTENT_NEW, newContent);
        // apply writes asynchronously, unlike the commit calls in the other setters.
        editor.apply();
    }

    /**
     * Returns the update mode set through {@link #updateContent(int)}
     */
    private int getUpdateMode()
    {
        DefaultLogger.d(TAG, "getUpdateMode");

        return mCurrentUpdateMode;
    }

    private boolean needsVersionCheck()
    {
        // A check is needed unless content is stored (version above 0) and the last check was
        // under an hour ago.
        boolean needsCheck = true;
        // got no data
        if(getContentVersion() > 0) {

            long lastCheckedTime = mSharedPrefs.getLong(SHAREDPREFS_KEY_UPDATE_TIME, 0);
            // Got not checked
            if(lastCheckedTime != 0) {
                long currentTime = System.currentTimeMillis();
                long timediff = currentTime - lastCheckedTime;
                // 1000 * 60 * 60 is 3,600,000 ms, so a check 30 minutes ago (1,800,000) means no
                // check is needed. A negative difference, from the clock moving back, still means
                // a check is needed.
                if(timediff >= 0 && timediff < 1000 * 60 * 60) {
                    needsCheck = false;
                }
            }
        }
        return needsCheck;
    }
    
    /**
     * Loads the stored content from the local database
     */
    private class DatabaseLoadTask extends AsyncTask<Void, Void, Void> 
    {
        protected Void doInBackground(Void ... params) 
        {
            // Stops early if stopContentService cancelled the task before it started running.
            if (isCancelled()) 
            {
                return null;
            }

            synchronized (mDatabaseLock) 
            {
                if (mDatabase == null) 
                {
                    DefaultLogger.e(TAG, "DatabaseLoadTask :: database is null!");

                    return null;
                }

                // A null result or a parse failure leaves mContentModel as it was, which the null
                // check below then catches.
                String jsonStr = mDatabase.load();
                if (jsonStr != null) 
                {
                    try 
                    {
                        mContentModel = ContentJSONParser.parse(jsonStr, mContext);

                    } catch (JSONException e) 
                    {
                        DefaultLogger.e(TAG, "DatabaseLoadTask :: could not parse content json");
                    }
                }
            }
            
            // Checked again after the database read and parsing, which may be slow.
            if (isCancelled()) 
            {
                return null;
            }

            if (mContentModel == null) 
            {
                DefaultLogger.e(TAG, "DatabaseLoadTask :: contentModel is null!");

                return null;
            }

            // The lock is taken again because stopContentService may have run between the two
            // blocks.
            synchronized (mDatabaseLock) 
            {
                if (mDatabase == null) 
                {
                    DefaultLogger.e(TAG, "DatabaseLoadTask :: database is null!");

                    return null;
                }

                mDatabase.addStoreDataToBundles(mContentModel.bundles);
            }

            // Restores the newness values from prefs as the last save wrote them.
            mContentModel.nuevoContenido = getMajorContentVersion();
            mContentModel.newStuff = isContentStillNew();
            return null;
        }
        
        protected void onPostExecute(Void result) 
        {
            // Runs on the main thread after doInBackground, including after each of its early
            // returns.
            onContentLoadedFromDatabase();
        }
    }
}
