/*
 * Contract for managing the creator's fragments. Callers must call one init overload to bind to an
 * activity or dialog before nav events, the fragment getters, showFragments or updateScreen are
 * used. Through NavEventListener it also receives screen changes.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.adapters;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galsalio.sdk.controller.CreatorNavController.NavEventListener;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.ui.creator.defaultCreator.AbstractCreatorAudioFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorAudioFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorBackgroundFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorFXFragment;

public interface ICreatorFragments extends NavEventListener
	{
	public void init( FragmentActivity parentActivity, boolean isDefaultScreen );
	public void init( FragmentActivity parentActivity, boolean isDefaultScreen, boolean storyMode );
	/**
	 * Unlike the activity variants, this one receives the audio fragment and scene view from the
	 * caller instead of finding them by id.
	 */
	public void init( DialogFragment parentDialog, boolean isDefaultScreen, boolean storyMode, CreatorAudioFragment audioFragement, View sceneView );

	// fragment accessors
	public AbstractCreatorAudioFragment getAudioFragment();
	public CreatorBackgroundFragment getBgFragment();
	public CreatorFXFragment getFxFragment();
	public ScreenType getPreviousScreenType();
	
	public void showFragments( boolean show );
	public void updateScreen( ScreenType currentScreen );
	}
