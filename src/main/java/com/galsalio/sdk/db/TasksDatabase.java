/*
 * Caches a single JSON string in a file named tasks.json under the "tasks_shop" location made by
 * FileUtils. save overwrites the file's contents, and load reads them back.
 */
package com.galsalio.sdk.db;

import android.content.Context;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.FileUtils;

import java.io.File;

/**
 * The Shop and tasks data is cached locally in a json file
 */
public class TasksDatabase {
    public static final String TAG = DefaultLogger.makeLogTag(TasksDatabase.class);
    
    private File mJsonCacheFile;

    public TasksDatabase(Context ctx) {
        // get cache file
        mJsonCacheFile = FileUtils.makeFile(ctx, "tasks_shop", "tasks.json");
    }

    public void destroy() {
        // no-op
    }

    public void save(String json) {
        FileUtils.writeFile(mJsonCacheFile, json);
    }

    public String load() {
        String json = null;
        
        // Returns null when the file has never been written, so callers must handle null.
        if (mJsonCacheFile.exists()) {
            json = FileUtils.readFile(mJsonCacheFile);
        }

        return json;
    }

}
