package com.galsalio.sdk.db;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;

public class TasksDatabaseHelper {

	/**
	 * check if task is finished
	 * @param ctx app context
	 * @param story charStory info    
	 * @return boolean task finished or not
	 */
    public static boolean isTaskFinished(Context ctx, CharStory story) {
    	// check if task can be executed again     	
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        long lastTaskTime = sharedPrefs.getLong(getTaskId(story), 0);
        long diff = System.currentTimeMillis()-lastTaskTime;
        long lastTaskInterval = sharedPrefs.getLong(getTaskIntervalId(story),  AlarmManager.INTERVAL_DAY);
       
        return diff < lastTaskInterval;
	}
	
    /**
     * sets the task as finished in the shared preferences
     * @param ctx app context
     * @param story charstory  
     * @param timeSpentInMillis task repeat interval in ms
     */
	public static void setTaskFinished(Context ctx, CharStory story, long timeSpentInMillis) {
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        // Two separate apply() calls store the finish time and the repeat interval under their own
        // keys.
        sharedPrefs.edit().putLong(getTaskId(story), System.currentTimeMillis()).apply(); // last time ended
        sharedPrefs.edit().putLong(getTaskIntervalId(story), timeSpentInMillis).apply(); // task repeat time
    }

	/**
	 * get id from charstory
	 * @param story charstory 
	 * @return unique id
	 */
	private static String getTaskId(CharStory story) {
		// Key format taskName_<id>_lastTime. Stories sharing taskName and id share the stored
		// state.
		return story.taskName+"_"+story.getId()+"_lastTime";
	}
    
	/**
	 * create unique id for charstory tasks to store in sharedpreferences
	 * @param story charstory
	 * @return unique key
	 */
	private static String getTaskIntervalId(CharStory story) {
        return story.taskName+"_"+story.getId()+"_interval";
    }
	
    
	
    // methods helpful for view
    
    
    /**
     * check if task is available
     * @param bundle charbundle
     * @param charStory charstory
     * @return if task is available for the character
     */
	public static boolean isTaskAvailable(CharBundle bundle, CharStory charStory) {
		boolean hasTask = false;
		// True only when the story has a task and its bundle is free, or paid but not owned. An
		// owned paid bundle always gives false.
		if(bundle.isFree()){ // free one all tasks available
			if(charStory.hasTask){
				hasTask=true;
			}
		}else{ // paid one when not owned
			if(!bundle.isOwned()){
				if(charStory.hasTask){
					hasTask=true;
				}
			}
		}
		
		return hasTask;
	}
	
	/**
	 * get last time stamp when tasks was done
	 * @param ctx app ctx
	 * @param story charstory from charbundle
	 * @return timestamp when last task done, 0 if never
	 */
    public static long getTaskTimeStamp(Context ctx, CharStory story) {
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        long lastTaskFinishedTime = sharedPrefs.getLong(getTaskId(story), 0);
        return lastTaskFinishedTime;
    }
    
    /**
     * get time left for the next task
     * @param ctx app ctx
     * @param story charstory from charbundle
     * @return time left until the task can be done again
     */
    public static long getTaskElapsedTimeStamp(Context ctx, CharStory story) {
    	SharedPreferences sharedPrefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
    	long lastTaskFinishedTime = sharedPrefs.getLong(getTaskId(story), 0);
    	long tasktimeElapsed = System.currentTimeMillis()-lastTaskFinishedTime;
    	long lastTaskInterval = sharedPrefs.getLong(getTaskIntervalId(story),  AlarmManager.INTERVAL_DAY);
    	// Time left until the task can run again. It turns negative once the interval has passed.
    	// Example: interval 86,400,000, finished 90,000,000 ms ago, result -3,600,000.
    	return lastTaskInterval-tasktimeElapsed; // how long elapsed till end of task
    }
    
    /**
     * get task interval timestamp
     * @param ctx app ctx
     * @param story charstory from charbundle
     * @return task repeat interval
     */
    public static long getTaskIntervalTimeStamp(Context ctx, CharStory story) {
    	SharedPreferences sharedPrefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
    	long lastTaskInterval = sharedPrefs.getLong(getTaskIntervalId(story),  AlarmManager.INTERVAL_DAY);
    	return lastTaskInterval;
    }
    
}
