/*
 * Declares the navigation callbacks the story picker invokes on its host, two of which receive the
 * chosen story.
 */
package com.galsalio.sdk.ui.storypicker.interfaces;

import com.galsalio.sdk.models.CharStory;

public interface ICharacterListener {
	void goToRecordScreen();
	void goToLoginScreen();
	void goToTaskScreen(CharStory storyPackage);
	void goToAdScreen(CharStory storyPackage);
	void goToBundleScreen(int bundleIndexStart, int bundleRowStart, int bundleRowCount);
}
