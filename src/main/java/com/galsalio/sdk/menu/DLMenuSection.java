/*
 * Header row in the drawer list. It reports SECTION_TYPE 0, which differs from DLMenuItem's types
 * 1 to 3, so an adapter can tell headers from items. It is disabled, never checkable and never
 * updates the action-bar title.
 */
package com.galsalio.sdk.menu;

import android.view.MenuItem;

public class DLMenuSection implements DLItem {

    public static final int SECTION_TYPE = 0;

    private String mLabel;
    private int mId;

    private DLMenuSection() {
    }

    /**
     * Converts the title to a String immediately, so only its text is kept.
     */
    public static DLMenuSection create(int id, CharSequence title) {
        DLMenuSection section = new DLMenuSection();
        section.setLabel(title.toString());
        section.setId(id);
        return section;
    }

    public static DLMenuSection create(MenuItem item) {
        DLMenuSection section = new DLMenuSection();
        section.setLabel(item.getTitle().toString());
        section.setId(item.getItemId());
        return section;
    }

    @Override
    public int getType() {
        return SECTION_TYPE;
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
        return false;
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }

    @Override
    public boolean isCheckable() {
        return false;
    }

}
