/*
 * Syncs a server-side task list into local storage with Parse background queries. syncTasks clears
 * the cancel flag and queries the version table. Its callback stores the shop tile details from
 * the first row in preferences, then compares that row's version with the one saved locally. On a
 * mismatch it fetches up to 1000 task rows, marks the matching stories in the content model as
 * having a task, and serializes the matches to JSON. It then saves the new version and the JSON
 * and posts a ContentUpdateEvent. cancelSync only stops steps that have not yet passed a flag
 * check.
 */
package com.galsalio.sdk.db.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabase;
import com.galsalio.sdk.json.JSONUtils;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.TaskDetails;
import com.galsalio.sdk.models.TaskJSONModel;
import com.galsalio.sdk.utils.ottoevents.ContentUpdateEvent;

import java.util.ArrayList;
import java.util.List;

public class TaskDBUtils {

    private static final String TAG = DefaultLogger.makeLogTag(TaskDBUtils.class);

    private static final String TASKS_TABLE_NAME = "Task";

    private static final String TASKS_VERSION_TABLE_NAME = "TasksVersion";
    private static final String TASKS_VERSION_VERSION_COL_NAME = "version";

    private static final String TASKS_VERSION_SHOP_TILE_POS_COL_NAME = "shopTilePosition";
    private static final String TASKS_VERSION_SHOP_TILE_URL_COL_NAME = "shopTileUrl";
    private static final String TASKS_VERSION_SHOP_TILE_IMAGE_URL_COL_NAME = "shopTileImageUrl";

    private static final String TASKS_STORY_ID_COL_NAME = "storyId";
    private static final String TASKS_TASK_UNLOCK_COL_NAME = "taskToUnlock";

    public static final String TASK_WATCHAD = "watchAd";

    /**
     * Preference key for the last server version that was applied; it reads as "0" until the first
     * successful sync.
     */
    private static final String TASKS_LOCAL_VNAME = "TASKS_LOCAL_VNAME";

    private Context mCtx;
    private TasksDatabase mTasksDatabase;

    /**
     * Set by syncTasks and cancelSync and read inside the query callbacks, which run after these
     * methods return.
     */
    private boolean mIsSyncCancelled;

    public TaskDBUtils(Context ctx) {
        mCtx = ctx;
        mTasksDatabase = new TasksDatabase(mCtx);
    }

    public void syncTasks() {
        // The flag must be reset before the query starts, or an earlier cancel would stop this
        // sync too.
        mIsSyncCancelled = false;
        fetchServerDBVersion();
    }

    public void cancelSync() {
        // Only onServerVersion and updateTasksDB check the flag, so a task query that is already
        // running still saves its results.
        mIsSyncCancelled = true;
    }

    /**
     * Asynchronously fetches the server tasks version and shop tile details.
     */
    public void fetchServerDBVersion() {
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(TASKS_VERSION_TABLE_NAME);
            // The ParseException argument is ignored; a null result list means nothing is stored
            // and the local version stays unchanged.
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {

                    if (parseObjects != null) {
                        for (ParseObject obj : parseObjects) {
                            // only the first row is used
                            getShopTileDetails(obj);
                            // The shop tile details are stored before any version check, so they
                            // are refreshed even when the sync is cancelled or the version is
                            // unchanged.
                            onServerVersion(obj.getString(TASKS_VERSION_VERSION_COL_NAME));
                            break;

                        }

                    }

                }
            });
        } catch (Exception e) {
            DefaultLogger.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies the shop tile URL, image URL and position from the version row into the SDK
     * preferences, using three separate edits that are each applied asynchronously.
     */
    private void getShopTileDetails(ParseObject obj) {
        SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(mCtx);
        String url = obj.getString(TASKS_VERSION_SHOP_TILE_URL_COL_NAME);
        int pos = obj.getInt(TASKS_VERSION_SHOP_TILE_POS_COL_NAME);
        String imgURL = obj.getString(TASKS_VERSION_SHOP_TILE_IMAGE_URL_COL_NAME);
        prefs.edit().putString("LUNA_SHOP_URL", url).apply();
        prefs.edit().putString("LUNA_SHOP_TILE_IMAGE_URL_TAG", imgURL).apply();
        prefs.edit().putInt("LUNA_SHOP_POS", pos).apply();
    }

    private void onServerVersion(String serverDBVersion) {
        if (mIsSyncCancelled) {
            DefaultLogger.d(TAG, "Sync already cancelled");
            return;

        }

        String localDBVersion = getLocalDBVersion();
        // Versions are compared as exact strings, so any difference triggers a reload. Example: a
        // local default of "0" and a server value of "3" lead to updateTasksDB("3"), while a null
        // or empty server version never does.
        if (TextUtils.isEmpty(serverDBVersion)
                || serverDBVersion.equals(localDBVersion)) {
            // no server version or versions are the same
            return;

        }

        DefaultLogger.d(TAG, "Version mismatch need to update DB");
        updateTasksDB(serverDBVersion);
    }

    private String getLocalDBVersion() {
        // Because "0" is also the default, a server version of "0" counts as already applied on a
        // fresh install.
        String localVName = "0";
        SharedPreferences sp = mCtx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        localVName = sp.getString(TASKS_LOCAL_VNAME, "0");
        return localVName;
    }

    private void updateTasksDB(final String serverDBVersion) {
        // The flag is checked again just before the task query is built.
        if (mIsSyncCancelled) {
            DefaultLogger.d(TAG, "Sync already cancelled");
            return;

        }

        try {
            // The content model is captured now, and the callback changes its stories in place.
            final ContentJSONModel contentJSONModel = GalsalioContext.getInstance().getContentModel();

            ParseQuery<ParseObject> query = ParseQuery.getQuery(TASKS_TABLE_NAME);
            // Only the first 1000 task rows are fetched; later rows are never seen.
            query.setLimit(1000);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    if (parseObjects != null) {
                        // An empty result changes no stories and stores no version, so the next
                        // sync tries again.
                        if (parseObjects.size() > 0) {
                            List<CharStory> allStories = contentJSONModel.getAllStories();
                            // Without stories in the content model nothing is saved and the
                            // version is not recorded.
                            if (allStories != null) {
                                // Every task flag is cleared before the rows mark stories again,
                                // so a story whose task row was removed ends up with no task.
                                for (CharStory charStory : allStories) {
                                    charStory.hasTask = false;
                                    charStory.taskName = null;

                                }

                                // The 4 is only the starting capacity; the list grows with the
                                // number of matching rows.
                                List<TaskDetails> taskList = new ArrayList<TaskDetails>(4);
                                for (ParseObject obj : parseObjects) {
                                    String storyId = obj.getString(TASKS_STORY_ID_COL_NAME);
                                    String taskName = obj.getString(TASKS_TASK_UNLOCK_COL_NAME);
                                    // Rows missing either the story id or the task name are
                                    // skipped.
                                    if (!TextUtils.isEmpty(storyId) && !TextUtils.isEmpty(taskName)) {
                                        // A row whose storyId is not a decimal integer is skipped
                                        // here: the surrounding try only covers building the query,
                                        // not this callback.
                                        CharStory storyData;
                                        try {
                                            storyData = contentJSONModel.getStory(Integer.parseInt(storyId));
                                        } catch (NumberFormatException nfe) {
                                            DefaultLogger.e(TAG, "Invalid storyId: " + storyId);
                                            continue;
                                        }
                                        // Rows whose story id is not in the content model are
                                        // skipped. When two rows name the same story, the later
                                        // row's task name stays on the story, but both rows are
                                        // added to taskList.
                                        if (storyData != null) {
                                            storyData.hasTask = true;
                                            storyData.taskName = taskName;

                                            TaskDetails taskDetails = new TaskDetails();
                                            taskDetails.storyId = storyId;
                                            taskDetails.taskName = taskName;

                                            taskList.add(taskDetails);
                                        }

                                    }

                                }

                                TaskJSONModel taskJSONModel = new TaskJSONModel();
                                taskJSONModel.taskList = taskList;
                                String taskData = JSONUtils.getJsonString(taskJSONModel);
                                // An empty serialization result stores no version, so the task
                                // reload is retried on the next sync.
                                if (!TextUtils.isEmpty(taskData)) {
                                    onShopUpdated(serverDBVersion, taskData);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            DefaultLogger.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Records the server version first, then saves the task JSON through TasksDatabase, then
     * notifies listeners. The version is written before the data save, so it is recorded even if
     * saving fails.
     */
    private void onShopUpdated(String serverDBVersion, String tasksDataStr) {
        SharedPreferences sp = mCtx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        sp.edit().putString(TASKS_LOCAL_VNAME, serverDBVersion).apply();
        mTasksDatabase.save(tasksDataStr);
        // Posting a ContentUpdateEvent on the shared bus signals that task data has changed.
        GalsalioContext.getInstance().getBusInstance().post(new ContentUpdateEvent());
    }

}
