package android.support.design.internal;

import android.content.Context;
import android.support.v7.view.menu.h;
import android.support.v7.view.menu.k;
import android.support.v7.view.menu.v;

public class NavigationSubMenu
        extends v
{

    public NavigationSubMenu(Context context, a menu, k item)
    {
        super(context, menu, item);
    }

    @Override
    public void a(boolean structureChanged)
    {
        super.a(structureChanged);
        // propagate the change to the parent menu
        ((h)t()).a(structureChanged);
    }
}
