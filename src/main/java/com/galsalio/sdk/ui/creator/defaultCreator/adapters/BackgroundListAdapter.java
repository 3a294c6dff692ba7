/*
 * Supplies the cells of a background picker: position 0 is a camera button, position 1 a gallery
 * button, position 2 a transparent option when transparent video is enabled on Lollipop or later,
 * and later positions show thumbnails from the background list. Taps reach the host through a
 * weakly held BackgroundSelectorListener. Camera taps first check the camera permission and post a
 * permission request on the event bus when it is missing. Each cell built by getView is remembered
 * by position through weak references, so selection changes can repaint cells already on screen.
 * setBackgrounds must be called before counts or items are asked for.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.IVideoBackground;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

public class BackgroundListAdapter extends BaseAdapter {

    private static final String TAG = DefaultLogger.makeLogTag(BackgroundListAdapter.class);

    /**
     * Held weakly, so the adapter alone does not keep the context from being collected; getView
     * returns null once it is gone, and onOpenCamera casts it to Activity, so it must be one.
     */
    private WeakReference<Context> mContextRef;
    private List<IVideoBackground> mBackgrounds;
    /**
     * Unique key of the selected background, compared with each thumbnail's background in
     * isBackgroundSelected.
     */
    private String mSelectedBackgroundId;
    /**
     * getListener returns null when no listener was set or it was collected, and every callback
     * site checks for that.
     */
    private WeakReference<BackgroundSelectorListener> mListenerRef;

    /**
     * Maps each adapter position to the last root view built for it; used to find a cell by its
     * tagged background and to move the selection highlight.
     */
    private SparseArray<WeakReference<View>> mViewPositionMap;
    private boolean canPlayTransparentVideo = false;

    /**
     * Read only by the video camera cell's tap handler to decide whether to open the camera with
     * type 1.
     */
    private boolean mEnableVideoFeature;

    public void setmEnableVideoFeature(boolean mEnableVideoFeature) {
        this.mEnableVideoFeature = mEnableVideoFeature;
    }

    public interface BackgroundSelectorListener {

        void onBackgroundSelected(IVideoBackground background);

        void onTransparentBackgroundSelected(IVideoBackground background);

        void onOpenCamera(int type);

        void onOpenLibrary();

        void onCloseBG();
    }

    public BackgroundListAdapter(Context context) {
        mContextRef = new WeakReference<Context>(context);
        mViewPositionMap = new SparseArray<WeakReference<View>>();
    }

    public void setBackgrounds(List<IVideoBackground> backgrounds) {
        mBackgrounds = backgrounds;
        // Remembered views are dropped because their positions would otherwise refer to cells of
        // the old list.
        mViewPositionMap.clear();
    }

    public boolean isInited() {
        // Until this is true, getCount, getItem, getView and addNewBackground would dereference a
        // null list.
        return mBackgrounds != null;
    }

    public void setListener(BackgroundSelectorListener listener) {
        mListenerRef = new WeakReference<BackgroundListAdapter.BackgroundSelectorListener>(listener);
    }

    public void setSelectedBackground(IVideoBackground background) {
        // The background must be non-null, since its key is read directly.
        setmSelectedBackgroundId(background.getUniqueKey());
    }

    public void setmSelectedBackgroundId(String id) {
        DefaultLogger.d(TAG, "setSelectedBackground : " + id);
        // The id is stored first so cells built later by createOrUpdateBackgroundView come up
        // highlighted; if no on-screen cell carries it, the lookup returns null and
        // setSelectedView does nothing.
        mSelectedBackgroundId = id;
        View view = getViewForBackgroundId(id);
        setSelectedView(view);
    }

    private View getViewForBackgroundId(String id) {

        // Linear scan over remembered cells, skipping collected ones and matching the unique key
        // of the background stored as the root view's tag; only thumbnail roots carry such a tag.
        for (int i = 0; i < mViewPositionMap.size(); i++) {
            View view = mViewPositionMap.valueAt(i).get();
            if (view == null)
                continue;
            final IVideoBackground bg = (IVideoBackground) view.getTag();
            if (bg != null && bg.getUniqueKey().equals(id)) {
                DefaultLogger.d(TAG, "getViewForBackgroundId match - idx=" + i + "  key=" + id);
                return view;
            }
        }
        DefaultLogger.w(TAG, "getViewForBackgroundId  no match found " + id);
        return null;
    }

    private boolean isBackgroundSelected(IVideoBackground bg) {
        // A null background, as tagged when the thumbnail had none, counts as not selected.
        if (bg == null)
            return false;
        return bg.getUniqueKey().equals(mSelectedBackgroundId);
    }

    public String getmSelectedBackgroundId() {
        return mSelectedBackgroundId;
    }

    public void addNewBackground(IVideoBackground newBackgound) {
        // Example: backgrounds typed [other, other, USER] insert at index 2, while three
        // backgrounds with no USER entry append at index 3.
        int userCreatedBgPos = mBackgrounds.size();
        // insert before the first USER background, or at the end if there is none
        for (int i = 0; i < mBackgrounds.size(); i++) {
            if (mBackgrounds.get(i).getType() == AssetType.USER) {
                userCreatedBgPos = i;
                break;
            }
        }
        mBackgrounds.add(userCreatedBgPos, newBackgound);
    }

    protected BackgroundSelectorListener getListener() {
        return mListenerRef == null ? null : mListenerRef.get();
    }

    private Context getContext() {
        return mContextRef.get();
    }

    @Override
    public int getCount() {
        // camera and gallery buttons (and the transparent option, if supported) come before the backgrounds
        mEnableVideoFeature = true;
        // Two fixed cells plus one for the transparent option when supported, so 10 backgrounds
        // give 13 or 12 cells.
        return (isTransparentSupported()) ? mBackgrounds.size() + 3 : mBackgrounds.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        mEnableVideoFeature = true;
        // Fixed cells return null; position 5 maps to mBackgrounds.get(2) with the transparent
        // cell and to get(3) without it.
        if (isTransparentSupported()) {
            return position < 3 ? null : mBackgrounds.get(position - 3);
        }

        return position < 2 ? null : mBackgrounds.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh view and leaves convertView unused; the result is recorded by
        // setViewAtPosition so later selection changes can reach it.
        Context context = getContext();
        if (context == null) {
            DefaultLogger.e(TAG,
                    "Context is null - cannot instantiate background thumbnail");
            return null;
        }

        View v = null;
        if (position == 0) {
            // the very first one - camera
            v = createOrUpdateCameraButton(convertView, parent);
        } else if (position == 1) {
            // second one - gallery
            v = createOrUpdateLibraryButton(convertView, parent);
        } else if (position == 2 && isTransparentSupported()) {
            // third one - transparent background

            IVideoBackground background = null;
            if (mBackgrounds.size() > 0) {
                // The transparent cell is tagged with the first background, or null for an empty
                // list, and that tag is what onTransparentBackgroundSelected receives.
                background = mBackgrounds.get(0);
            }

            v = createTransparentBackground(convertView, parent, background);
        }

        else {
            // Subtracts the fixed cells: with transparent support, position 3 is the first
            // background; without it, position 2 is.
            IVideoBackground background = (isTransparentSupported()) ? mBackgrounds
                    .get(position - 3) : mBackgrounds.get(position - 2);


            v = createOrUpdateBackgroundView(convertView, parent,
                    background);
        }

        // When filling a plain ViewGroup the adapter attaches the cell itself; AdapterView
        // subclasses reject addView, so they are skipped.
        if (parent != null && !(parent instanceof AdapterView)) {
            parent.addView(v);
        }

        // Replaces any earlier view remembered for this position.
        setViewAtPosition(position, v);

        return v;
    }

    private View createOrUpdateBackgroundView(View _convertView,
                                              ViewGroup parent, IVideoBackground background) {
        DefaultLogger.i(TAG, "createBackgroundView");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View convertView = inflater.inflate(R.layout.view_bg_thumb, parent, false);

        ExtendedImageView bgThumb = (ExtendedImageView) convertView.findViewById(R.id.bg_thumb_image);

        // A null background leaves the image unset but still tags the view with null.
        if (background != null) {
            bgThumb.setImageUrl(background.getFilename());
        }

        convertView.setTag(background);

        // A freshly inflated view starts unselected, so only the matching thumbnail needs setting.
        if (isBackgroundSelected(background)) {
            convertView.setSelected(true);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background is read from the tag at click time rather than captured when the
                // cell was built.
                onBackgroundSelected(v, (IVideoBackground) v.getTag());
            }
        });

        return convertView;
    }

    /**
     * Layout for the transparent background option in the background selector
     */
    private View createTransparentBackground(View _convertView,
                                             ViewGroup parent, IVideoBackground background) {
        DefaultLogger.i(TAG, "createTransparentBackgroundView");
        View convertView = LayoutInflater.from(getContext()).inflate(
                R.layout.view_bg_thumb_icon, parent, false);

        final ImageView bgThumb = (ImageView) convertView
                .findViewById(R.id.bg_thumb_image);

        bgThumb.setImageResource(R.drawable.bg_transparent_selection);
        bgThumb.setContentDescription(getContext().getString(R.string.zoobeaccess_background_transparent_selection));
        bgThumb.setTag(background);

        // getView builds this cell only when transparent is supported, so this check normally
        // passes.
        if (isTransparentSupported()) {
            bgThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackgroundSelectorListener mListener = getListener();
                    DefaultLogger.i(TAG, "onBackgroundSelected - mListener?=" + (mListener != null));
                    setSelectedView(v);
                    mSelectedBackgroundId = "";
                    if (mListener != null) {
                        // Receives the first background or null, as tagged when the cell was
                        // built.
                        mListener.onTransparentBackgroundSelected((IVideoBackground) v.getTag());
                    }
                }
            });
        }

        return convertView;
    }

    private View createOrUpdateCameraButton(View _convertView, ViewGroup parent) {
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bg_thumb_icon, parent, false);
        ImageView bgThumb = (ImageView) convertView.findViewById(R.id.bg_thumb_image);
        // The icon comes from a theme attribute, so the host theme decides which drawable appears.
        bgThumb.setImageResource(UIUtils.getResourceIdFromTheme(getContext(), R.attr.galsalio_creator_bg_cameraBtn));
        bgThumb.setContentDescription(getContext()
                .getString(R.string.zoobeaccess_creator_camera));
        bgThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenCamera(v, 0);
            }
        });
        convertView.setSelected(false);

        return convertView;
    }

    private View createOrUpdateLibraryButton(View _convertView,
                                             ViewGroup parent) {
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bg_thumb_icon, parent, false);

        ImageView bgThumb = (ImageView) convertView.findViewById(R.id.bg_thumb_image);
        bgThumb.setImageResource(UIUtils.getResourceIdFromTheme(getContext(), R.attr.galsalio_creator_bg_galleryBtn));

        bgThumb.setContentDescription(getContext().getString(R.string.zoobeaccess_creator_gallery));

        bgThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenLibrary(v);
            }
        });

        convertView.setSelected(false);

        return convertView;
    }

    /**
     * Builds a camera cell whose tap requests type 1 through onOpenCamera when mEnableVideoFeature
     * is set.
     */
    private View createOrUpdateVideoCameraButton(View _convertView, ViewGroup parent) {
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bg_thumb_icon, parent, false);
        ImageView bgThumb = (ImageView) convertView.findViewById(R.id.bg_thumb_image);
        bgThumb.setImageResource(R.drawable.record_fabbutton_camera_normal);
        bgThumb.setContentDescription(getContext().getString(R.string.zoobeaccess_creator_gallery));
        bgThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnableVideoFeature)
                    onOpenCamera(v, 1);
                else
                    Toast.makeText(
                            getContext(),
                            "This feature is not allowed for this character ",
                            Toast.LENGTH_SHORT);

            }
        });

        return convertView;
    }

    /**
     * Marks only the given view as selected among the known views
     */

    private void setSelectedView(View selectedView) {
        DefaultLogger.d(TAG, "setSelectedView - " + mViewPositionMap.size()
                + " / " + (selectedView != null));
        if (selectedView == null)
            return;
        // Walks every remembered cell, so at most one of them stays selected; views no longer
        // tracked are not touched.
        for (int i = 0; i < mViewPositionMap.size(); i++) {
            View view = mViewPositionMap.valueAt(i).get();
            if (view == null)
                continue;
            final boolean newSelected = (view == selectedView);
            // Only cells whose state actually changes are updated and redrawn.
            if (view.isSelected() != newSelected) {
                view.setSelected(newSelected);
                view.invalidate();
            }
        }
    }

    protected void onBackgroundSelected(View selectedView, IVideoBackground background) {
        // A repeated tap on the already-selected thumbnail does nothing, so the listener hears
        // each selection once.
        if (!isBackgroundSelected(background)) {
            // The id is updated before the listener runs, so getmSelectedBackgroundId already
            // returns the new key inside the callback.
            mSelectedBackgroundId = background.getUniqueKey();
            BackgroundSelectorListener mListener = getListener();
            DefaultLogger.i(TAG, "onBackgroundSelected - mListener?=" + (mListener != null));
            setSelectedView(selectedView);
            if (mListener != null) {
                mListener.onBackgroundSelected(background);
            }
        }
    }

    // type 0 opens the photo camera, 1 the video camera
    protected void onOpenCamera(View selectedView, int type) {
        DefaultLogger.d(TAG, "onOpenCamera");
        // Tracking happens before the permission check, so the screen is recorded even when
        // permission is missing.
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.CAMERA());
        BackgroundSelectorListener mListener = getListener();

        // Without camera permission a RequestPermissionEvent naming this adapter class is posted
        // and the listener is not called; with permission the type is passed straight through.
        if (!AppPermissions.hasPermissions((Activity) mContextRef.get(),
                Manifest.permission.CAMERA)) {
            GalsalioContext
                    .getInstance()
                    .getBusInstance()
                    .post(new RequestPermissionEvent(
                            RequestPermissionEvent.Type.CAMERA, BackgroundListAdapter.class.getName()));
        } else if (mListener != null) {
            mListener.onOpenCamera(type);
        }

    }

    protected void onOpenLibrary(View selectedView) {
        // Unlike the camera, opening the library checks no permission here.
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.GALLERY());
        BackgroundSelectorListener mListener = getListener();
        if (mListener != null) {
            mListener.onOpenLibrary();
        }
    }

    private void setViewAtPosition(int position, View view) {
        mViewPositionMap.put(position, new WeakReference<View>(view));
    }


    public boolean getIsCanPlayTransparentVideo() {
        return canPlayTransparentVideo;
    }

    public void setCanPlayTransparentVideo(boolean canPlayTransparentVideo) {
        this.canPlayTransparentVideo = canPlayTransparentVideo;
    }

    private boolean isTransparentSupported() {
        // Both the flag and API level 21 or later are required.
        return this.canPlayTransparentVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
