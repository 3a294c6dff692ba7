/*
 * Holds one shop row: a bundle with its CharBundle, or a type-only wish-list or features row.
 */
package com.galsalio.sdk.ui.shop.adapters;

import com.galsalio.sdk.models.CharBundle;

public class ShopListItem {
    public static final int BUNDLE = 0;
    public static final int MAKE_A_WISH = 1;
    public static final int FEATURES = 2;

    public CharBundle bundle;
    public int type;

    public ShopListItem(int type) {
        this.type = type;
        this.bundle = null;
    }

    public ShopListItem(CharBundle bundle) {
        this.bundle = bundle;
        this.type = BUNDLE;
    }

    public int getId() {
        // Special rows use the negated type: MAKE_A_WISH gives -1, FEATURES gives -2.
        return (type == BUNDLE) ? bundle.getId() : -type;
    }
}
