/*
 * Gives creator code access to its audio controller and its creator navigation controller.
 */
package com.galsalio.sdk.ui.creator.adapters;

import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;

public interface ICreatorControllers {

    AudioController getAudioController();
    
    CreatorNavController getCreatorNav();
}
