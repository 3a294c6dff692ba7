/*
 * A submenu for the navigation menu whose item-change notices are also forwarded to its parent
 * menu, so the parent sees changes made inside the submenu.
 */
package android.support.design.internal;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;

public class NavigationSubMenu
        extends SubMenuBuilder
{

    public NavigationSubMenu(Context context, NavigationMenu menu, MenuItemImpl item)
    {
        super(context, menu, item);
    }

    @Override
    public void onItemsChanged(boolean structureChanged)
    {
        // The submenu handles the change first, then the parent is told.
        super.onItemsChanged(structureChanged);
        // propagate the change to the parent menu
        ((MenuBuilder)getParentMenu()).onItemsChanged(structureChanged);
    }
}
