/*
 * Contract for the object that owns the creator's audio, background and FX fragments. As a
 * NavEventListener it also receives screen changes, and init binds it to the hosting activity
 * before anything else is used.
 */
package com.galsalio.sdk.ui.creator.adapters;

import android.support.v4.app.FragmentActivity;

import com.galsalio.sdk.controller.CreatorNavController.NavEventListener;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.ui.creator.AbstractCreatorAudioFragment;
import com.galsalio.sdk.ui.creator.CreatorBackgroundFragment;
import com.galsalio.sdk.ui.creator.CreatorFXFragment;

public interface ICreatorFragments extends NavEventListener  {
    
    /**
     * isFirst is true on a fresh start; otherwise the implementation restores whichever fragment
     * already occupies the main holder.
     */
    void init(FragmentActivity parentActivity, boolean isFirst);

    AbstractCreatorAudioFragment getAudioFragment();

    CreatorBackgroundFragment getBgFragment();

    CreatorFXFragment getFxFragment();

    ScreenType getPreviousScreenType();
    
    void updateScreen(ScreenType screenType);
    
    void showFragments(boolean show);

}
