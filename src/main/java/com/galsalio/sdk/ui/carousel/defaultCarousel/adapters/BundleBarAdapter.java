/*
 * Shows bundle buttons in a RecyclerView that the user can drag to reorder. Icons arrive
 * separately through addBundleDrawable and are cached by bundleId, so a button first binds with no
 * icon and is rebound once its drawable is stored. During a drag, move reorders the bundle list in
 * place; onDrop saves that order through AppStatePersistence and reports it through Callbacks. A
 * click on an unselected button selects it only if the bundle is owned, and it is always reported
 * through onBundleSelected. Selection, drag state and icon cache live in this adapter and drive
 * every bind.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.AppStatePersistence;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.carousel.defaultCarousel.views.BundleButton;
import com.galsalio.sdk.ui.carousel.defaultCarousel.views.BundleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BundleBarAdapter extends DragSortAdapter<BundleViewHolder> {
    public static final String TAG = "Galsalio.BundleBar.Adapter";

    public interface Callbacks {
        void onBundleSelected(CharBundle bundle);

        void onBundlesReordered(List<CharBundle> bundles);
    }

    private RecyclerView recyclerView;
    /**
     * This empty list is replaced by the constructor. The list passed in is kept by reference, so
     * move reorders the caller's list as well.
     */
    private List<CharBundle> bundles = new ArrayList<>();
    /**
     * Keyed by bundleId. A bundle with no entry has no icon yet, and getBundlesMissingDrawables
     * reports those bundles.
     */
    private SparseArray<StateListDrawable> drawables;
    private String contentDescription;
    /**
     * Compared against getId() in onBindViewHolder. No bundle shows as selected until
     * setSelectedBundle is called with a listed id.
     */
    private int selectedBundleId = 0;
    private Callbacks mCallbacks;
    private boolean isDragging = false;
    private AppStatePersistence appState;
    /**
     * A value of -1 means there is no pending scroll target. setSelectedBundle uses any other
     * value once and then resets it to -1.
     */
    private int lastVisitedBundleFromShop = -1;

    public BundleBarAdapter(Context context, RecyclerView rv, List<CharBundle> bundles) {
        super(rv);
        this.bundles = bundles;
        drawables = new SparseArray<>();
        contentDescription = context.getString(R.string.zoobeaccess_home_bundle_select);
        this.recyclerView = rv;
        this.appState = new AppStatePersistence(GalsalioContext.config().getSharedPrefs(context));
    }

    /**
     * The drawable is stored under bundleId, but the row is found through getId(). Only a bundle
     * that is in the current list gets a rebind; the drawable is cached either way.
     */
    public void addBundleDrawable(CharBundle bundle, StateListDrawable drawable) {
        drawables.put(bundle.bundleId, drawable);
        int pos = getPositionForId(bundle.getId());
        if (pos >= 0) {
            notifyItemChanged(getPositionForId(bundle.getId()));
        }
        Log.d(TAG, "addBundleDrawable - " + bundle.bundleId + "  position=" + pos);
    }

    public List<CharBundle> getBundlesMissingDrawables() {
        ArrayList<CharBundle> missing = new ArrayList<>();

        for (CharBundle bundle : bundles) {
            StateListDrawable drawable = drawables.get(bundle.bundleId);
            if (drawable == null) {
                missing.add(bundle);
            }
        }

        Log.d(TAG, "missing bundles - " + missing.size() + " bundles=" + bundles.size() + " drawables=" + drawables.size());
        return missing;
    }

    /**
     * Drawables are kept across list changes because they are keyed by bundle and not by position.
     */
    public void setBundles(List<CharBundle> bundles) {
        this.bundles = bundles;
        notifyDataSetChanged();
    }

    public void setCallbacks(Callbacks listener) {
        mCallbacks = listener;
    }

    @Override
    public int getItemCount() {
        return bundles.size();
    }

    @Override
    public BundleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BundleButton btn = (BundleButton) inflater.inflate(R.layout.view_tabbar_bundle, parent, false);
        // The holder itself receives long clicks on its button, while ordinary clicks go to the
        // shared mButtonListener.
        BundleViewHolder holder = new BundleViewHolder(this, btn);
        btn.setOnClickListener(mButtonListener);
        btn.setOnLongClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(BundleViewHolder holder, int position) {
        BundleButton bundleButton = holder.getButton();

        CharBundle bundle = bundles.get(position);
        StateListDrawable drawable = bundle == null ? null : drawables.get(bundle.bundleId);
        // Selection, visibility and enabled state depend on adapter state rather than on the
        // bundle, so they are set on every bind.
        bundleButton.setSelected(bundle.getId() == selectedBundleId);

        /** When dragging items around we don't want to display the dragged item 2x */
        bundleButton.setVisibility(bundle.getId() == getDraggingId() ? View.INVISIBLE : View.VISIBLE);

        /** disable menus when dragging */
        bundleButton.setEnabled(!isDragging);


        // bind the bundle only when it changes,
        // or when the icon has now been downloaded
        if (bundle != holder.bundle) {
            // The view id becomes the bundle id. The accessibility text is filled by formatting
            // the resource string with the headline.
            bundleButton.setId(bundle.getId());
            bundleButton.setContentDescription(String.format(contentDescription, bundle.headline));
        }

        // The icon is rebound when either the bundle or its drawable instance changed. Until a
        // drawable arrives, the bundle is set with no icon, and addBundleDrawable later triggers
        // the rebind.
        if (bundle != holder.bundle || drawable != holder.drawable) {
            bundleButton.setBundle(bundle, drawable);
        }

        // Remembering what was bound lets the next bind skip work when neither the bundle nor its
        // drawable has changed.
        holder.bundle = bundle;
        holder.drawable = drawable;
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from bundle ids, and getPositionForId maps them back to positions.
        return bundles.get(position).getId();
    }

    @Override
    public int getPositionForId(long id) {
        // A linear scan that returns the first matching index, or -1 when the id is not listed.
        int idx = 0;
        for (CharBundle bundle : bundles) {
            if (bundle.getId() == id) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    @Override
    public boolean move(int fromPosition, int toPosition) {
        /** verify move range is within current bundle set */
        int count = bundles.size();
        // Example: with 5 bundles, move(2,5) returns false because 5 is past the last index.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= count || toPosition >= count) {
            return false;
        }

        /** verify we are not moving onto a fixed-position element */
        if (bundles.get(toPosition).isFixedPosition()) {
            // Only the destination is checked. Example: for [A,B,C,D], move(0,2) removes A to
            // leave [B,C,D], then inserts A at index 2 to give [B,C,A,D].
            return false;
        }

        /** reorder bundles */
        bundles.add(toPosition, bundles.remove(fromPosition));


        return true;
    }

    @Override
    public void onDrop() {
        // The order is persisted first. updateIsDragging(false) then re-enables every button, and
        // only after that are callbacks told about the new order.
        appState.setBundleOrder(bundles);
        updateIsDragging(false);

        if (mCallbacks != null) {
            mCallbacks.onBundlesReordered(bundles);
        }
    }

    /**
     * Disables the bundle buttons while dragging
     */
    public void updateIsDragging(boolean isDragging) {
        this.isDragging = isDragging;
        // A full data-set change rebinds every button, so each one picks up the new enabled state.
        notifyDataSetChanged();
    }

    public CharBundle getBundleById(int bundleId) {

        // Returns null when no bundle matches the id.
        int pos = getPositionForId(bundleId);
        if (pos >= 0 && pos < bundles.size()) {
            return bundles.get(pos);
        } else {
            return null;
        }
    }


    public void setSelectedBundle(int bundleId) {
        // A pending shop bundle takes the scroll, but selection still goes to bundleId. Example:
        // with lastVisitedBundleFromShop=7, setSelectedBundle(3) scrolls to 7 and selects 3.
        if (lastVisitedBundleFromShop != -1) {
            scrollToBundle(lastVisitedBundleFromShop);
            // for next time reset set value
            lastVisitedBundleFromShop = -1;
        } else if (bundleId != selectedBundleId) {
            scrollToBundle(bundleId);
        }
        // Calling again with the same id causes no redraw.
        if (bundleId != selectedBundleId) {
            selectedBundleId = bundleId;
            notifyDataSetChanged();
        }
    }

    public void scrollToBundle(int bundleId) {
        int pos = getPositionForId(bundleId);
        // Does nothing when the bundle is not in the list.
        if (pos >= 0) {
            recyclerView.scrollToPosition(pos);
        }
    }

    private View.OnClickListener mButtonListener =
            new View.OnClickListener() {
                @Override
                @TargetApi(21)
                public void onClick(View v) {

                    if (v instanceof BundleButton) {
                        BundleButton bundleButton = (BundleButton) v;

                        // Clicks on the button that is already selected are ignored.
                        if (!bundleButton.isSelected()) {
                            CharBundle bundle = bundleButton.getBundle();

                            if (bundle == null) {
                                Log.e(TAG, "button listener: bundle is null!");
                                return;
                            }

                            // An unowned bundle is not selected here, but it is still reported to
                            // the callbacks.
                            if (bundle.isOwned()) {
                                setSelectedBundle(bundle.getId());
                            }

                            mCallbacks.onBundleSelected(bundle);
                        }
                    }
                }
            };
}
