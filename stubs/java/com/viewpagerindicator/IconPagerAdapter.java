// Stand-in for the viewpagerindicator library's IconPagerAdapter (not served by a registry): a
// pager adapter that names an icon for each page.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
