/*
 * Drawer entry built either from an id, label and drawable name, or from an inflated MenuItem. Its
 * type is derived from the id, and populateIconView puts its icon into an ImageView according to
 * the reference's type.
 */
package com.galsalio.sdk.menu;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ImageView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.cache.utils.ImageReference;
import com.galsalio.sdk.utils.ResourceUtils;

public class DLMenuItem implements DLItem {

    public static final int ITEM_TYPE_MAIN = 1;
    public static final int ITEM_TYPE_LINK = 2;
    public static final int ITEM_TYPE_LOGIN = 3;

    private int mId;
    private ImageReference mIcon;
    private String mLabel;
    private boolean mUpdateActionBarTitle;
    private boolean mCheckable;

    private DLMenuItem() {

    }

    /**
     * The drawable name is resolved to a resource id through ResourceUtils; the label is stored as
     * given, not looked up.
     */
    public static DLMenuItem create(int id, String titleRes, String drawableId,
                                    boolean updateActionBarTitle, boolean checkable, Context context) {

        DLMenuItem item = new DLMenuItem();
        item.setId(id);
        item.setLabel(titleRes);
        item.setIcon(ResourceUtils.getDrawableIdByName(drawableId, context));
        item.setUpdateActionBarTitle(updateActionBarTitle);
        item.setCheckable(checkable);
        return item;
    }

    /**
     * The icon is kept as the MenuItem's drawable, and checkability is copied from the MenuItem.
     */
    public static DLMenuItem create(MenuItem menuItem, boolean updateActionBarTitle) {
        DLMenuItem item = new DLMenuItem();
        item.setId(menuItem.getItemId());
        item.setLabel(menuItem.getTitle().toString());
        item.setIcon(new ImageReference(menuItem.getIcon()));
        item.setUpdateActionBarTitle(updateActionBarTitle);
        item.setCheckable(menuItem.isCheckable());
        return item;
    }

    @Override
    public int getType() {
        // The login id gives ITEM_TYPE_LOGIN and the videos id gives ITEM_TYPE_MAIN; every other
        // id, for example a settings item, is ITEM_TYPE_LINK.
        return mId == R.id.menu_login ? ITEM_TYPE_LOGIN : ( mId == R.id.menu_videos ? ITEM_TYPE_MAIN : ITEM_TYPE_LINK );
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    private ImageReference getIcon() {
        return mIcon;
    }

    public void setIcon(int iconResId) {
        mIcon = new ImageReference(iconResId);
    }

    public void setIcon(ImageReference iconRef) {
        mIcon = iconRef;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String labelRes) {
        mLabel = labelRes;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean updateActionBarTitle() {
        return mUpdateActionBarTitle;
    }

    public void setUpdateActionBarTitle(boolean updateActionBarTitle) {
        this.mUpdateActionBarTitle = updateActionBarTitle;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    public void setCheckable(boolean checkable) {
        this.mCheckable = checkable;
    }

    public void populateIconView(ImageView view) {
        // Type 5 sets the stored drawable, 6 the resource id, and 1 passes the path as an image
        // URL, but only to an ExtendedCircularImageView. Any other combination leaves the view
        // unchanged.
        if (mIcon.type == 5) {
            view.setImageDrawable(mIcon.drawable);
        } else if (mIcon.type == 6) {
            view.setImageResource(mIcon.resourceId);
        } else if (mIcon.type == 1 && view instanceof ExtendedCircularImageView) {
            ExtendedCircularImageView imageView = (ExtendedCircularImageView) view;
            imageView.setImageUrl(mIcon.path);
        }
    }
    

}
