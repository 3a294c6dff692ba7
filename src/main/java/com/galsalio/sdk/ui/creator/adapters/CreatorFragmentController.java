/*
 * Coordinates the creator screen's fragments. The audio fragment stays in place, while the
 * background and FX fragments are swapped into the main holder through back-stack transactions.
 * AudioAnimation moves, resizes and fades the audio fragment's view between two layouts: below the
 * scene at the holder's height, or at the top at the scene's height. init must run first because
 * it sets every view field. onScreenChanged then pushes or pops fragments and animates, while init
 * and updateScreen snap straight to the final layout. The shared fragmentsShown flag gates every
 * path that makes the audio view visible.
 */
package com.galsalio.sdk.ui.creator.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.ui.creator.AbstractCreatorAudioFragment;
import com.galsalio.sdk.ui.creator.CreatorAudioFragment;
import com.galsalio.sdk.ui.creator.CreatorBackgroundFragment;
import com.galsalio.sdk.ui.creator.CreatorFXFragment;
import com.galsalio.sdk.utils.MathUtils;
import com.galsalio.sdk.utils.UIUtils;

public class CreatorFragmentController implements ICreatorFragments {
    private static final String TAG = "Galsalio.CreatorFragmentHolder";
    
    private FragmentManager fragmentManager;
    private CreatorAudioFragment audioFragment;
    private CreatorBackgroundFragment bgFragment;
    private CreatorFXFragment fxFragment;
    private View sceneView;
    private View fragmentView;
    /**
     * Starts true; changed only by showFragments and consulted before any code makes the audio
     * view visible.
     */
    private boolean fragmentsShown = true;
    
    public CreatorFragmentController() {
    }
    
    @Override
    public void init(FragmentActivity parentActivity, boolean isFirst) {
        fragmentManager = parentActivity.getSupportFragmentManager();            
        audioFragment = (CreatorAudioFragment) fragmentManager.findFragmentById(R.id.creator_audio_fragment);
        // The layout must contain the audio and scene fragments, otherwise the following calls
        // fail on null.
        UIUtils.setVisible(audioFragment.getView(), fragmentsShown);
        sceneView = fragmentManager.findFragmentById(R.id.creator_scene_fragment).getView();
        fragmentView = parentActivity.findViewById(R.id.main_fragment_holder);
        
        // A first start always opens on AUDIO. On a restore, the fragment already in the holder
        // decides the screen and is kept, so the getters reuse it instead of creating a new one.
        ScreenType screenType = ScreenType.AUDIO;
        if (!isFirst) {
        	Fragment fragment = fragmentManager.findFragmentById(R.id.main_fragment_holder);
            if (fragment instanceof CreatorFXFragment) {
                fxFragment = (CreatorFXFragment) fragment;
                screenType = ScreenType.FX;
            } else if (fragment instanceof CreatorBackgroundFragment) {
                bgFragment = (CreatorBackgroundFragment) fragment;
                screenType = ScreenType.BG;
            }
        }
        
        Log.d(TAG, "init - " + screenType);
        
        setAudioPosition(screenType);
    }
    
    @Override
    public AbstractCreatorAudioFragment getAudioFragment() {
        return (AbstractCreatorAudioFragment)audioFragment;
    }

    @Override
    public CreatorBackgroundFragment getBgFragment() {
        // Created lazily once, then reused for every later transaction.
        if (bgFragment == null) {
            bgFragment = new CreatorBackgroundFragment();
        }
        return bgFragment;
    }    
    
    @Override
    public CreatorFXFragment getFxFragment() {
        if (fxFragment == null) {
            fxFragment = new CreatorFXFragment();
        }
        return fxFragment;
    }

    @Override
    public ScreenType getPreviousScreenType() {
        // Returns AUDIO regardless of the actual navigation state.
        return ScreenType.AUDIO;
    }
    
    @Override
    public void onScreenChanged(ScreenType prev, ScreenType screen, boolean isBack) {
        
        Log.d(TAG, "onScreenChanged - prev=" + prev + "  new=" + screen + "  back=" + isBack);
        // Default for AUDIO or any back move: the panel sits at the bottom and stays shown.
        AudioAnimation anim = new AudioAnimation(false, true);
        // Forward to BG pushes the background fragment and fades the audio panel out at the
        // bottom. Forward to FX pushes the FX fragment and moves the panel to the top at scene
        // height.
        if (screen != ScreenType.AUDIO && !isBack) {
            if (screen == ScreenType.BG) {
                addBGFragmentTransaction();
                anim = new AudioAnimation(false, false);
            } else if (screen == ScreenType.FX) {
                addFXFragmentTransaction();
                anim = new AudioAnimation(true, true);
            }
        } else {
            // A null name with the INCLUSIVE flag pops every back-stack entry, returning to the
            // base screen.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        anim.startSelf();
    }
    
    protected void addBGFragmentTransaction() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Set the custom animation to use
        transaction.setCustomAnimations(R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above,
                R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above);
        transaction.replace(R.id.main_fragment_holder, getBgFragment());
        // Back-stack entries are named after the screen type.
        transaction.addToBackStack(ScreenType.BG.name());
        transaction.commit();
    }
    
    protected void addFXFragmentTransaction() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Set the custom animation to use
        transaction.setCustomAnimations(R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above,
                R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above);
        transaction.replace(R.id.main_fragment_holder, getFxFragment());
        transaction.addToBackStack(ScreenType.FX.name());
        transaction.commit();
    }
    
    private void setAudioPosition(final ScreenType screen) {
        // The audio panel is hidden on the BG screen even when fragments are shown.
        UIUtils.setVisible(audioFragment.getView(), fragmentsShown && screen != ScreenType.BG);
        
        // Height 0 means the scene has not been laid out yet, so targets derived from it would be
        // wrong; the call is repeated from a global layout callback.
        if (sceneView.getHeight() == 0) {
            // retry once the scene view has been laid out
            UIUtils.addOnGlobalLayoutListener(sceneView, new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setAudioPosition(screen);
                }
            });
        } else {
            AudioAnimation anim = new AudioAnimation(screen);
            // Applies the end state immediately without running the animation.
            anim.moveToFinalPosition();
        }
    }
    
    @Override
    public void updateScreen(ScreenType screenType) {
        setAudioPosition(screenType);
    }
    
    @Override
    public void showFragments(boolean show) {
        fragmentsShown = show;
        if (audioFragment != null) {
            View v = audioFragment.getView();
            if (v != null) {
                // Hiding takes effect at once. Showing restores visibility only when alpha is
                // above 0, so a panel faded out for BG stays hidden.
                if (!show) {
                    v.setVisibility(View.INVISIBLE);
                } else if (v.getAlpha() > 0) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Captures the audio view's current y, height and alpha as the start values and derives the
     * targets from the top and show flags.
     */
    private class AudioAnimation extends Animation implements Animation.AnimationListener {
        private View view;
        private float startY, endY;
        private float startAlpha, endAlpha;
        private int startH, endH;
        
        public AudioAnimation(ScreenType screen) {
            // Uses the same mapping as onScreenChanged: AUDIO is bottom and shown, BG is bottom
            // and hidden, FX is top and shown. No duration is set here because this constructor is
            // only used for snapping.
            if (screen == ScreenType.AUDIO) {
                init(false, true);
            }
            if (screen == ScreenType.BG) {
                init(false, false);
            }
            if (screen == ScreenType.FX) {
                init(true, true);
            }
        }
        
        public AudioAnimation(boolean top, boolean show) {
            init(top, show);
            
            setDuration(400L);            
        }
        
        private void init(boolean top, boolean show) {
            view = audioFragment.getView();
            Log.d(TAG, "AudioAnimation - sceneview h=" + sceneView.getHeight() + "  fragment h=" + fragmentView.getHeight() + " view h=" + view.getHeight());
            startY = view.getY();
            startH = view.getHeight();
            // For example, with a scene height of 800 and a holder height of 300, top gives y 0
            // and height 800, while bottom gives y 800 and height 300.
            endY = top ? 0 : sceneView.getHeight();
            endH = top ? sceneView.getHeight() : fragmentView.getHeight();
            startAlpha = view.getAlpha();
            endAlpha = show ? 1f : 0f;
            setAnimationListener(this);
            // Makes the view visible before a fade-in starts, unless fragments are currently
            // hidden.
            if (fragmentsShown) {
                view.setVisibility(View.VISIBLE);
            }
        }            

        @Override
        protected void applyTransformation(float f, Transformation t) {
            // Each property is interpolated from its start to its end value by the progress
            // fraction f.
            float y = MathUtils.interpolate(startY, endY, f);
            int h = Math.round(MathUtils.interpolate(startH, endH, f));
            float a  = MathUtils.interpolate(startAlpha, endAlpha, f);
            
            float rY = y;
            view.setY(rY);
           
            // Height is changed through the layout params so the view is actually resized, not
            // just drawn scaled.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = h;
            view.setLayoutParams(params);
            
            view.setAlpha(a);
            view.invalidate();
        }
        
        public void startSelf() {
            view.startAnimation(this);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After fading out to alpha 0, the view is also made INVISIBLE, which showFragments
            // then leaves hidden.
            if (endAlpha == 0f) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        
        public void moveToFinalPosition() {
            // Passing null is acceptable because applyTransformation never reads the
            // Transformation; the end handler then applies the hide step.
            applyTransformation(1f, null);
            onAnimationEnd(this);
        }
    }
}
