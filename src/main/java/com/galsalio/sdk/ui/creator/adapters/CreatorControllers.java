/*
 * Holds the audio and creator-navigation controllers given at construction and returns them
 * through the ICreatorControllers getters; the fields are public, so they can also be read or
 * replaced directly.
 */
package com.galsalio.sdk.ui.creator.adapters;

import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;

public class CreatorControllers implements ICreatorControllers {
    public AudioController audioController;
    public CreatorNavController navController;
    
    public CreatorControllers(AudioController audioController, CreatorNavController navController) {
        this.audioController = audioController;
        this.navController = navController;
    }

    @Override
    public AudioController getAudioController() {
        return audioController;
    }

    @Override
    public CreatorNavController getCreatorNav() {
        return navController;
    }
}
