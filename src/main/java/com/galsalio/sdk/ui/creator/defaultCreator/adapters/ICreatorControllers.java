/*
 * Gives creator code access to the audio and navigation controllers.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.adapters;

import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;

public interface ICreatorControllers
	{
	// controllers
	public AudioController getAudioController();
	public CreatorNavController getCreatorNav();
	}
