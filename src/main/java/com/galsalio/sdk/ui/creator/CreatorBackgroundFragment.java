/*
 * Shows a horizontal selector of video backgrounds for the current job, and stores backgrounds the
 * user adds. An inner builder assembles the list from four sources: a cloned job background, the
 * story's stages, backgrounds added this session, and the latest stored user backgrounds. The last
 * two are read and written by background tasks. The list is rebuilt only once a job is set and the
 * database fetch has finished; setJob, a finished fetch and a finished add each trigger an
 * attempt. The hosting activity must implement BackgroundSelectorListener, because it is cast to
 * one when the view is created.
 */
package com.galsalio.sdk.ui.creator;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.db.UserBackgroundDatabase;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.VideoBackground;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.adapters.BackgroundListAdapter;
import com.galsalio.sdk.ui.creator.adapters.BackgroundListAdapter.BackgroundSelectorListener;
import com.galsalio.sdk.ui.widgets.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CreatorBackgroundFragment extends BaseFragment {

	private final static String TAG = "Galsalio.Creator.Background";
    /**
     * Caps how many stored user backgrounds are fetched on each start.
     */
    private static final int NUM_USER_BACKGROUNDS_TO_SHOW = 5;
    private HorizontalListView listView;
    private BackgroundListAdapter adapter;
    private BackgroundListBuilder bgList = new BackgroundListBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup frmContainer, Bundle savedInstanceState)
    {
    	Log.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_creator_bg_select, frmContainer, false);
        listView = (HorizontalListView) rootView.findViewById(R.id.pager_background);
        initUI(getActivity(), (BackgroundSelectorListener) getActivity());
        return rootView;
    }
    
    @Override
    public void onStart() {
    	Log.d(TAG, "onStart");
    	// Each start reads the database again and clears the session's added list in the same
    	// task.
    	bgList.loadUserBgs(getActivity());
        super.onStart();
    }

    public void setJob(IJobCreator job)
    {
    	bgList.setJob(job);
    }

    public void addBackground(UserBackground bg)
    {
    	Log.d(TAG,"addBackground");
    	bgList.addBackground(getActivity(), bg);
    }
    
    public void update()
    {
    	bgList.update();
    }
    
    private void setSelectedBackground(VideoBackground bg)
    {
    	Log.d(TAG, "setSelectedBackground - "+(adapter == null));
    	if (adapter != null && bg != null)
    		adapter.setSelectedBackground(bg);
    }
    
    private void initUI(Context ctx, BackgroundSelectorListener listener)
    {
    	Log.d(TAG, "initUI - "+(adapter == null));
    	// The adapter outlives view recreation; only the list view is new, and populateBackgrounds
    	// binds it to the adapter.
    	if (adapter == null) {
            adapter = new BackgroundListAdapter(ctx);
            adapter.setListener(listener);
    	}
    }
    
    private void populateBackgrounds(List<VideoBackground> backgrounds)
    {
    	Log.d(TAG, "populateBackgrounds - "+(adapter == null));
    	if (adapter != null)
    	{
	    	adapter.setBackgrounds(backgrounds);
            // init runs on every rebuild, so the list view is bound to the adapter again after
            // each new background list.
            listView.init(adapter);
    	}
    }
    
    private class BackgroundListBuilder
    {
        /**
         * Stays null until the fetch task finishes; isReady uses that null to hold off rebuilding.
         */
        private List<UserBackground> userBackgrounds;
        private List<UserBackground> addedBackgrounds = new ArrayList<UserBackground>();
        private VideoBackground selectedBackground;
        private IJobCreator job;
        private UserBackgroundDatabase userBackgroundDatabase;
        private Semaphore semaphore = new Semaphore(1); // serialize access to member variables
        private VideoBackground clonedBackground;

        private void initDB(Context ctx)
        {
        	// If the database cannot be created, the reference stays null, and load and add
        	// requests are dropped.
        	if (userBackgroundDatabase == null) {
	        	try {
	                userBackgroundDatabase = new UserBackgroundDatabase(ctx);
	        	}
	        	catch (IllegalArgumentException e) {
	        		Log.e(TAG, "Cannot initialize user background database", e);
	        		userBackgroundDatabase = null;
                }
        	}
        }
        
        public void loadUserBgs(Context ctx)
        {
        	Log.d(TAG, "BGList - loadUserBgs");
        	initDB(ctx);
            
        	if (userBackgroundDatabase != null) {
	            // Setting the list to null first makes isReady false until the new fetch
	            // completes, so no rebuild uses the old user backgrounds.
	            userBackgrounds = null;
                new FetchBackgroundsTask().execute(NUM_USER_BACKGROUNDS_TO_SHOW);
        	}
        }
        
        public void addBackground(Context ctx, UserBackground bg)
        {
        	Log.d(TAG, "BGList - addBackground - "+isReady());
        	initDB(ctx);
        	
        	if (userBackgroundDatabase != null)
        		new AddBackgroundTask().execute(bg);
        }
        
        public void setJob(IJobCreator job) {
        	Log.d(TAG, "BGList - setJob");
        	this.job = job;
        	// The selection comes from the job, so a later update() resets it to the job's
        	// background, replacing a selection made by an added background.
        	this.selectedBackground = job.getBackground();
        	onUpdate();
        }
        
        public void update()
        {
        	if (job != null)
        		setJob(job);
        }
        
        private boolean isReady() { 
        	return job != null && userBackgrounds != null; 
        }
        
        private void onUpdate()
        {
	        if (isReady()) {
                Log.d(TAG, "BGList - onUpdate ready - selected="+selectedBackground);
	        	// tryAcquire keeps the UI thread from blocking. If a background task holds the
	        	// lock, this rebuild is skipped, and that task's onPostExecute calls onUpdate
	        	// again after releasing it.
	        	if (semaphore.tryAcquire()) {
		        	populateBackgrounds(getBackgrounds());
		        	setSelectedBackground(selectedBackground);
                    semaphore.release();
	        	}
	        }
        }
        
        public List<VideoBackground> getBackgrounds()
        {
        	List<VideoBackground> bgs = new ArrayList<VideoBackground>();

            // NOTE: by adding the cloned background first, it will be first in the background selector.
            if (job != null && job.getBackground() != null && job.getBackground().getType() == AssetType.CLONED)
                clonedBackground = job.getBackground();
            if (clonedBackground != null) bgs.add(clonedBackground);

            if (job != null && job.getStory() != null) {
                bgs.addAll(job.getStory().getStages());
            }
            bgs.addAll(addedBackgrounds);
            // userBackgrounds must be non-null here; onUpdate checks this through isReady before
            // calling. The resulting order is cloned, stages, added, then stored user backgrounds.
            bgs.addAll(userBackgrounds);

            Log.d(TAG,
                    String.format("BGList - getBackgrounds - cached=%d stage=%d added=%d user=%d total=%d",
                    clonedBackground == null ? 0 : 1,
                    (job == null || job.getStory() == null) ? 0 : job.getStory().getStages().size(),
                    addedBackgrounds.size(),
                    userBackgrounds.size(),
                    bgs.size()));

        	return bgs;
        }

        
        private class AddBackgroundTask extends AsyncTask<UserBackground, Void, Void> {
			@Override
			protected Void doInBackground(UserBackground... params) {
                UserBackground bg = params[0];
                // Waits for the lock, then saves the background and puts it at the front of the
                // added list. The newest addition is therefore listed first among added ones and
                // becomes the selection.
                semaphore.acquireUninterruptibly();
                userBackgroundDatabase.addBackground(bg);
                addedBackgrounds.add(0, bg);
                selectedBackground = bg;
                semaphore.release();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void arg) {
				Log.d(TAG, "BGList - onBackgroundAdded to db ");
				onUpdate();
			}
        }
        
        private class FetchBackgroundsTask extends AsyncTask<Integer, Void, Void> {
			@Override
			protected Void doInBackground(Integer... params) {
                int count = params[0];
                semaphore.acquireUninterruptibly();
                // Clears the session's additions while reloading the stored list, up to count
                // entries (5 when called from loadUserBgs).
                addedBackgrounds.clear();
                userBackgrounds = userBackgroundDatabase.getValidBackgrounds(count);
                semaphore.release();
				return null;
			}

        	@Override 
        	protected void onPostExecute(Void dummy) {
				Log.d(TAG, "BGList - onUserBackgroundsFetched - "+(userBackgrounds == null ? 0 : userBackgrounds.size()));
        		onUpdate();
        	}
        }
    }
}
