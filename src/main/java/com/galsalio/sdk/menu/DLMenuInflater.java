/*
 * Builds a detached Menu from a menu resource without showing it, so the items can be read as
 * data. inflateMenu borrows a PopupMenu's menu, inflates into it and dismisses the popup.
 * inflateMenuOld builds the menu reflectively and returns null on any exception.
 */
package com.galsalio.sdk.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.widget.PopupMenu;

import java.lang.reflect.Constructor;

public class DLMenuInflater {

	public static Menu inflateMenu(Context context, int menuResource) {
		PopupMenu popup = new PopupMenu(context, null);
		Menu result = popup.getMenu();
		popup.getMenuInflater().inflate(menuResource, result);
		popup.dismiss();
		return result;
	}

    @Deprecated
	private static Menu inflateMenuOld(Activity context, int menuResource) {
		Menu result = null;
		try {
			Class<?> clazz = Class
					.forName("com.android.internal.view.menu.MenuBuilder");
			Constructor<?> constructor = clazz
					.getDeclaredConstructor(Context.class);
			result = (Menu) constructor.newInstance(context);
			context.getMenuInflater().inflate(menuResource, result);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
}
