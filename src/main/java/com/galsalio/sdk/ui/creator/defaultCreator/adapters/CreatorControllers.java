/*
 * Bundles an audio controller and a creator navigation controller given at construction and
 * returns them through the ICreatorControllers getters; the fields are public, so the getters
 * return whatever they currently hold.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.adapters;

import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;

public class CreatorControllers implements ICreatorControllers {

    public AudioController mAudioController;
    public CreatorNavController mNavController;

    public CreatorControllers(AudioController audioCntrl, CreatorNavController navCntrl) {
        mAudioController = audioCntrl;
        mNavController = navCntrl;
    }

    @Override
    public AudioController getAudioController() {
        return mAudioController;
    }

    @Override
    public CreatorNavController getCreatorNav() {
        return mNavController;
    }

}
