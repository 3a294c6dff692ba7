/*
 * Shows the purchasable bundles as a horizontal bar of buttons that the user can reorder by
 * dragging. The adapter holds the bundle list and a sparse map of state-list drawables keyed by
 * bundleId; drawables arrive later through addBundleDrawable, and getBundlesMissingDrawables
 * reports which bundles still need one. A click on an unselected button marks the bundle selected
 * when it is owned and then reports it through Callbacks. Drag moves reorder the list in place,
 * and onDrop stores the new order and re-enables the buttons. The selected id and the dragging
 * flag are read by every bind, so each change to them rebinds the whole bar.
 */
package com.galsalio.sdk.ui.carousel.adapters;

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
import com.galsalio.sdk.ui.carousel.views.BundleButton;
import com.galsalio.sdk.ui.carousel.views.BundleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BundleBarAdapter extends DragSortAdapter<BundleViewHolder> {

    public static final String TAG = "Galsalio.BundleBar.Adapter";

    public interface Callbacks {
        void onBundleSelected(CharBundle bundle);
    }

    private String contentDescription;
    private List<CharBundle> bundles = new ArrayList<CharBundle>();
    private SparseArray<StateListDrawable> drawables;
    private Callbacks mCallbacks;
    /**
     * Starts at 0, so no button shows as selected until setSelectedBundle runs, unless some bundle
     * has id 0.
     */
    private int selectedBundleId = 0;
    /**
     * While true, every bound button is disabled, so nothing can be clicked during a drag.
     */
    private boolean isDragging = false;
    private RecyclerView recyclerView;
    private AppStatePersistence appState;

    public BundleBarAdapter(Context context, RecyclerView recyclerView, List<CharBundle> data) {
        super(recyclerView);
        // The caller's list is kept by reference, so move reorders that same list.
        bundles = data;
        drawables = new SparseArray<StateListDrawable>();
        contentDescription = context.getString(R.string.zoobeaccess_home_bundle_select);
        this.recyclerView = recyclerView;
        // Used only by onDrop, to persist the order after a drag.
        appState = new AppStatePersistence(GalsalioContext.config().getSharedPrefs(context));
    }

    public void addBundleDrawable(CharBundle bundle, StateListDrawable drawable) {
        drawables.put(bundle.bundleId, drawable);
        // Gives -1 when the bundle is not in the current list; the drawable is still stored and is
        // picked up whenever that bundle is bound later.
        int position = getPositionForId(bundle.getId());
        if (position >= 0) {
            notifyItemChanged(getPositionForId(bundle.getId()));
        }
        Log.d(TAG, "addBundleDrawable - " + bundle.bundleId + "  position=" + position);
    }

    /**
     * Get all bundles whose drawables are not set yet
     * @return List of bundles without drawable objects yet.
     */
    public List<CharBundle> getBundlesMissingDrawables() {
        List<CharBundle> missingBundles = new ArrayList<>();
        for(CharBundle b: bundles) {
            // SparseArray.get returns null for an absent key, so any bundle without a stored
            // drawable is counted as missing.
            if (drawables.get(b.bundleId) == null) {
                missingBundles.add(b);
            }
        }
        Log.d(TAG, "missing bundles - " + missingBundles.size() +
                " bundles=" + bundles.size() + " drawables=" + drawables.size());
        return missingBundles;
    }

    public void setBundles(List<CharBundle> bundles) {
        this.bundles = bundles;
        // Drawables are not cleared here, so a bundleId that is already loaded keeps its drawable
        // in the new list.
        this.notifyDataSetChanged();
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
        // The layout's root view must be a BundleButton, or this cast fails.
        BundleButton btn = (BundleButton)inflater.inflate(R.layout.view_tabbar_bundle, parent, false);
        BundleViewHolder holder = new BundleViewHolder(this, btn);
        // All buttons share one click listener, which reads the bundle from the button itself,
        // while long clicks go to the holder.
        btn.setOnClickListener(mButtonListener);
        btn.setOnLongClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(BundleViewHolder holder, int position) {
        BundleButton bundleButton = holder.getButton();
        CharBundle bundle = bundles.get(position);
        StateListDrawable drawable = bundle == null ? null : drawables.get(bundle.bundleId);

        // Selection is matched on getId against selectedBundleId, which setSelectedBundle sets.
        bundleButton.setSelected(bundle.getId() == selectedBundleId);
        // The item currently being dragged is hidden in its list slot; every other item is
        // visible.
        bundleButton.setVisibility(bundle.getId() == getDraggingId() ?
                View.INVISIBLE : View.VISIBLE);
        bundleButton.setEnabled(!isDragging);

        // Reference comparison: the id and description are only rewritten when this holder last
        // showed a different bundle object.
        if (bundle != holder.bundle) {
            bundleButton.setId(bundle.getId());
            // contentDescription is a format string, and the bundle headline fills its
            // placeholder.
            bundleButton.setContentDescription(String.format(contentDescription, bundle.headline));
        }

        // A new bundle is always set, with no image while its drawable is missing.
        // addBundleDrawable later rebinds the item, and because holder.drawable was stored as
        // null, the new drawable counts as a change.
        if (bundle != holder.bundle || drawable != holder.drawable) {
            bundleButton.setBundle(bundle, drawable);
        }

        // Remembers what this holder now shows, so the next bind can skip work that is already
        // done.
        holder.bundle = bundle;
        holder.drawable = drawable;
    }

    @Override
    public long getItemId(int position) {
        // Bundle ids serve as stable item ids, and getPositionForId maps them back to positions.
        return bundles.get(position).getId();
    }

    @Override
    public int getPositionForId(long id) {
        // Linear scan that returns the first matching index, or -1 when no bundle has that id.
        int i = 0;
        for (CharBundle bundle : bundles) {
            if (bundle.getId() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public boolean move(int fromPosition, int toPosition) {
        int n = bundles.size();
        // Any position outside 0..size-1 rejects the move.
        if (fromPosition >= 0 && toPosition >= 0 && fromPosition < n && toPosition < n) {
            // A fixed-position bundle at the target blocks the move; with [A fixed, B, C], move(2,
            // 0) returns false and the order stays as it is.
            if (bundles.get(toPosition).isFixedPosition()) {
                return false;
            } else {
                // Removes first, then inserts into the shorter list; with [A, B, C], move(0, 2)
                // gives [B, C] and then [B, C, A].
                bundles.add(toPosition, bundles.remove(fromPosition));
                return true;
            }
        }
        return false;
    }

    /**
     * Called after dropping an item. Here we save the new order of bundles to preferences.
     */
    @Override
    public void onDrop() {
        // Stores the order as it stands after the drag; CharacterController reads it back to order
        // the bundles.
        appState.setBundleOrder(bundles);
        // Clearing the flag rebinds every item, which re-enables the buttons and shows the item
        // that was hidden while dragged.
        updateIsDragging(false);
    }

    public void updateIsDragging(boolean isDragging) {
        this.isDragging = isDragging;
        notifyDataSetChanged();
    }

    public CharBundle getBundleById (int bundleId) {
        int position = getPositionForId(bundleId);
        return position >= 0 && position < bundles.size() ?
                bundles.get(position) : null;
    }

    /**
     * Scrolls first, then sets the id and rebinds, so only one button shows as selected.
     */
    public void setSelectedBundle(int bundleId) {
        scrollToBundle(bundleId);
        selectedBundleId = bundleId;
        notifyDataSetChanged();
    }

    public void scrollToBundle(int bundleId) {
        int position = getPositionForId(bundleId);
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }

    }

    //-------------------------------------------------------------//
    // LISTENERS
    //-------------------------------------------------------------//

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof BundleButton) {
                BundleButton bundleButton = (BundleButton)v;
                // Clicks on the button that is already selected are ignored.
                if (!bundleButton.isSelected()) {
                    // set new bundle
                    CharBundle bundle = bundleButton.getBundle();
                    if (bundle != null) {
                        // Mark the selected bundle UI when owned.
                        if (bundle.isOwned()) {
                            setSelectedBundle(bundle.getId());
                        }
                        // notify callbacks of selection
                        mCallbacks.onBundleSelected(bundle);
                    } else {
                        Log.e(TAG, "button listener: bundle is null!");
                    }
                }
            }
        }
    };
}
