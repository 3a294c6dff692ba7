/*
 * Holds a CharCategory and an int bundle id, both fixed at construction because the class has no
 * setters.
 */
package com.galsalio.sdk.utils.ottoevents;

import com.galsalio.sdk.models.CharCategory;

public class ShopCategoryChangedEvent {
    private CharCategory currentCategory;
    private final int lastClickedBundleId;

    public ShopCategoryChangedEvent(CharCategory newCategory) {
        this.currentCategory = newCategory;
        // -1 marks that this constructor was given no bundle.
        lastClickedBundleId = -1;
    }

    public ShopCategoryChangedEvent(CharCategory newCategory, int newSelectedBundlePos) {
        this.currentCategory = newCategory;
        lastClickedBundleId = newSelectedBundlePos;
    }

    public CharCategory getCurrentCategory() {
        return currentCategory;
    }

    /**
     * Returns the constructor's second argument unchanged, or -1 when the one-argument constructor
     * was used.
     */
    public int getCurrentSelectedBundleId() {
        return lastClickedBundleId;
    }
}
