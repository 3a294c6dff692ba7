/*
 * Holds the category list and the current selection for a TabLayout of category tabs.
 * setCategories swaps the list, clears the selection and calls populateTabLayout. populateView
 * fills one tab view with the category title and colour, and stores the category as the view's
 * tag. setSelectedCategory uses those tags, compared by reference, to mark only the chosen tab
 * selected.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.video.controller.CategoryTabInfo;
import com.galsalio.sdk.ui.video.views.VideoCategoryTab;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a {@link TabLayout} of category tabs.
 */
public class VideoCategoryTabAdapter {

    private static final String TAG = DefaultLogger.makeLogTag(VideoCategoryTabAdapter.class);

    private List<CategoryTabInfo> mCategories;
    private CategoryTabInfo mSelectedCategory;
    private LayoutInflater mInflater;
    private TabLayout mTabLayout;
    private long mClickTime = 0;
    /**
     * Tab views whose tags are categories; setSelectedCategory walks this list.
     */
    private List<View> mViewsList;

    public VideoCategoryTabAdapter(Context context, TabLayout tabLayout) {
        mCategories = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mTabLayout = tabLayout;
        mViewsList = new ArrayList<>();
    }

    public void setCategories(List<CategoryTabInfo> categories) {
        mCategories = categories;
        // Cleared because the old selection may not be an object in the new list.
        mSelectedCategory = null;
        populateTabLayout();
    }

    private void setSelectedCategory(CategoryTabInfo category) {

        DefaultLogger.d(TAG, "bqb setSelectedCategory category=" + category + "  selected=" + mSelectedCategory + " eq=" + (category == mSelectedCategory) + " view?=" + (mViewsList != null));

        // Compared by reference, so a different object with equal content still counts as a
        // change.
        if (category == mSelectedCategory) {
            return;
        }
        mSelectedCategory = category;

        if (mViewsList != null) {
            for (View v : mViewsList) {
                // Only the view tagged with this exact object is selected and all others are
                // deselected, so a null category deselects every tab.
                v.setSelected(v.getTag() == category);
            }
        }
    }

    public CategoryTabInfo getSelectedCategory() {
        return mSelectedCategory;
    }

    private void populateTabLayout() {
    }

    private void populateView(View view, CategoryTabInfo category) {
        VideoCategoryTab btn = (VideoCategoryTab) view.findViewById(R.id.category_btn);
        btn.setText(category.getTitle());
        // A user category wins over a public one that allows publishing; everything else gets the
        // brand colour.
        if (category.isUserCategory()) {
            btn.setTabColorId(R.color.accent_secondary);
        }
        else if (category.getPublicCategoryData() != null && category.getPublicCategoryData().allowPublish) {
            btn.setTabColorId(R.color.accent_mixed);
        }
        else {
            btn.setTabColorId(R.color.accent_brand);
        }
        // The tag links the view back to its category for setSelectedCategory.
        view.setTag(category);
        view.setSelected(category == mSelectedCategory);
    }
}
