/*
 * Presents a horizontal picker of video backgrounds. Positions 0 and 1 are fixed camera and
 * library tiles, and every later position shows the background at index position − 2. Each view
 * built in getView is recorded by position in a map of weak references. Selecting by id scans that
 * map for the view whose tag holds the matching background and toggles the selected state of every
 * recorded view. Clicks go to a weakly held listener. setBackgrounds must be called before
 * getCount, getItem or getView, because all three dereference the list.
 */
package com.galsalio.sdk.ui.creator.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoBackground;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class BackgroundListAdapter extends BaseAdapter {
    private final static String TAG = "BackgroundListAdapter";
   
    /**
     * Maps adapter position to the last view built for that position. Entries are weak, so views
     * that have been garbage-collected read as null and every scan skips them.
     */
    private SparseArray<WeakReference<View>> viewPositionMap;
    /**
     * Held weakly so the adapter does not keep the context alive; once it is collected, getView
     * logs an error and returns null.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<BackgroundSelectorListener> listenerRef;
    
    private List<VideoBackground> backgrounds;
    /**
     * Unique key of the current background. It can name a background that has no view yet, and
     * createOrUpdateBackgroundView marks that view selected when it is built.
     */
    private String selectedBackgroundId;


	public BackgroundListAdapter(Context context) {
        contextRef = new WeakReference<Context>(context);
        viewPositionMap = new SparseArray<WeakReference<View>>();
    }
    
    public void setBackgrounds(List<VideoBackground> backgrounds) { 
        this.backgrounds = backgrounds;
        // Recorded positions belong to the old list, so they are dropped to keep selection scans
        // from matching stale views.
        viewPositionMap.clear();
    }
    
    public boolean isInited() {
        return backgrounds != null;
    }
    
    public void setListener(BackgroundSelectorListener listener) {
        listenerRef = new WeakReference<BackgroundSelectorListener>(listener);
    }   
    
    public void setSelectedBackground(VideoBackground background) {
        // background must be non-null, since its key is read directly.
        setSelectedBackgroundId(background.getUniqueKey());
    }
    
    public void setSelectedBackgroundId(String id) {
        Log.d(TAG, "setSelectedBackground : " + id);
        this.selectedBackgroundId = id;
        // If no live view shows this id, null is passed and the views are left untouched, but the
        // id is still stored so the view is marked when it is later created.
        setSelectedView(getViewForBackgroundId(id));
    }
    
    /**
     * Return the view instance that displays the background with key id.
     */
    private View getViewForBackgroundId(String id) {
        View result = null;
        
        // The first live view whose tag key equals id wins; the camera and library tiles have no
        // tag and are skipped.
        for (int i = 0; i < viewPositionMap.size(); i++) {
            View v = viewPositionMap.valueAt(i).get();
            if (v == null) {
                continue;
            }
            VideoBackground bg = (VideoBackground)v.getTag();
            if (bg != null && bg.getUniqueKey().equals(id)) {
                result = v;
                
                Log.d(TAG, "getViewForBackgroundId match - idx=" + i + "  key=" + id);
                break;
            }
        }
        
        if (result == null) {
            Log.w(TAG, "getViewForBackgroundId  no match found " + id);
        }
        
        return result;
    }
    
    private boolean isBackgroundSelected(VideoBackground bg) {
        // A null background is never selected. With no selection (selectedBackgroundId null),
        // equals returns false for every background.
        return bg == null ? false : (bg.getUniqueKey().equals(selectedBackgroundId));
    }
    
    public String getSelectedBackgroundId() {
        return selectedBackgroundId;
    }
    
    /**
     * Inserts the new background before the first user-created background,
     * or at the end of the list if there is none.
     */
    public void addNewBackground(VideoBackground newBackgound) {
        // Defaults to the list size, which means append. For example, if the first USER item sits
        // at index 2, the new background goes to index 2 and the user items shift right.
        int userCreatedBgPos = backgrounds.size();
        
        int size = backgrounds.size();
        for (int i = 0; i < size; i++){
            if (backgrounds.get(i).getType() == AssetType.USER) {
                userCreatedBgPos = i;
                break;
            }
        }
        
        backgrounds.add(userCreatedBgPos, newBackgound);
    }
    
    protected BackgroundSelectorListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }

    private Context getContext() {
        return contextRef.get();
    }

    @Override
    public int getCount() {
        // add 2 buttons (camera and library open)
        return backgrounds.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Positions 0 and 1 are the tiles and have no item; position 5 returns backgrounds.get(3).
        return position < 2 ? null : backgrounds.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids change whenever items are inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = null;
        // Without a context nothing can be inflated, so null is returned and no position is
        // recorded.
        if (getContext() == null) {
            Log.e(TAG, "Context is null - cannot instantiate background thumbnail");
        } else {
            if (position == 0) {
                newView = createOrUpdateCameraButton(convertView, parent);
            } else if (position == 1) {
                newView = createOrUpdateLibraryButton(convertView, parent);
            } else {
                // Shift past the two tiles: position 2 is the first background.
                VideoBackground background = backgrounds.get(position - 2);
                newView = createOrUpdateBackgroundView(convertView, parent, background);
            }
            
            if (parent != null) {
                parent.addView(newView);
            }
            
            // Overwrites any earlier entry for this position so that later selection scans see the
            // current view.
            setViewAtPosition(position, newView);
        }
        return newView;
    }
    
    private View createOrUpdateBackgroundView(View convertView,
            ViewGroup parent, VideoBackground background) {
		Log.i(TAG, "createBackgroundView");
         // convertView is ignored, so a fresh thumbnail is inflated on every call.
         View view = LayoutInflater.from(getContext()).inflate(R.layout.view_bg_thumb, parent, false);
    	
    	// find the thumbnail image view
        ExtendedImageView backgroundView = ((ExtendedImageView)view.findViewById(R.id.bg_thumb_image));
        if (background != null) {
        	String filename = background.getFilename();
        	backgroundView.setImageUrl(filename);
        }
        
        // associate the background with the view
        view.setTag(background);
        
        // Only sets true, because a freshly inflated view starts unselected.
        if (isBackgroundSelected((background))) {
            view.setSelected(true);
        }

		// set the on click listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The background is read from the tag at click time, not captured when the view is
                // built.
                VideoBackground bg = (VideoBackground) view.getTag();
                onBackgroundSelected(view, bg);
            }
        });        	
		
		return view;
	}

	/**
	 * Inflates the shared icon layout, resolves the camera icon from a theme attribute, and
	 * attaches the click handler to the inner image rather than the root view.
	 */
	private View createOrUpdateCameraButton(View v, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_bg_thumb_icon, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.bg_thumb_image);
        imageView.setImageResource(UIUtils.getResourceIdFromTheme(getContext(), R.attr.galsalio_creator_bg_cameraBtn));
        imageView.setContentDescription(getContext().getString(R.string.zoobeaccess_creator_camera));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenCamera(v);
            }
        });
       
        return view;
    }
    
    /**
     * Same construction as the camera tile, with the gallery icon and a handler that forwards to
     * onOpenLibrary.
     */
    private View createOrUpdateLibraryButton(View v, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_bg_thumb_icon, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.bg_thumb_image);
        imageView.setImageResource(UIUtils.getResourceIdFromTheme(getContext(), R.attr.galsalio_creator_bg_galleryBtn));
        imageView.setContentDescription(getContext().getString(R.string.zoobeaccess_creator_gallery));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenLibrary(v);
            }
        });
        
        return view;
    }
    
    private void setSelectedView(View v) {
        Log.d(TAG, "setSelectedView - " + viewPositionMap.size() + " / " + (v != null));
        // A null view leaves every current selection mark as it is.
        if (v != null) {
            for (int i = 0; i < viewPositionMap.size(); i++) {
                View view = viewPositionMap.valueAt(i).get();
                if (view != null) {
                	boolean selected = view == v;
                	// Only views whose state actually differs are changed and redrawn, so exactly
                	// the matching view ends up selected.
                	if (view.isSelected() != selected) {
	                    view.setSelected(view == v);
	                    view.invalidate();
                	}
                }
            }
        }
    }
    
    protected void onBackgroundSelected(View v, VideoBackground bg) {
        // Clicking the background that is already selected does nothing. Otherwise the id is
        // stored, the views are re-marked, and only then is the listener told.
        if (!isBackgroundSelected(bg)) {
            selectedBackgroundId = bg.getUniqueKey();
            BackgroundSelectorListener listener = getListener();
            Log.i(TAG, "onBackgroundSelected - listener?=" + (listener != null));
            setSelectedView(v);
            if (listener != null) {
                listener.onBackgroundSelected(bg);
            }
        }
    }
    
    /**
     * Handle click on the open camera tile button.
     */
    protected void onOpenCamera(View v) {
    	Log.d(TAG, "onOpenCamera");
        BackgroundSelectorListener listener = getListener();
        if (listener != null) {
            listener.onOpenCamera();
        }
    }
    
    /**
     * Handle click on the open library tile button.
     */
    protected void onOpenLibrary(View v) {
        BackgroundSelectorListener listener = getListener();
        if (listener != null) {
            listener.onOpenLibrary();
        }
    }
    
    private void setViewAtPosition(int position, View view) {
        // The boxed position is unboxed to the int key of the SparseArray.
        viewPositionMap.put(Integer.valueOf(position), new WeakReference<View>(view));
    }
    
    /**
     * Callbacks for the adapter's tiles: a newly chosen background, the camera tile and the
     * library tile.
     */
    public interface BackgroundSelectorListener {
        void onBackgroundSelected(VideoBackground bg);
        void onOpenCamera();
        void onOpenLibrary();
        void onCloseBG();
    }
}
