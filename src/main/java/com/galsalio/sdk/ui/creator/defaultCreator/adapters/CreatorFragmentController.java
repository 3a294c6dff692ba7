/*
 * Keeps the creator's fragments in step with navigation between the audio, background (BG) and
 * effects (FX) screens. An init overload must run first: it binds the fragment manager, the audio
 * fragment, the scene view and the holder view, checks whether the holder already shows an FX or
 * BG fragment, and snaps the audio panel to match. Screen changes then swap or pop the holder's
 * fragment and animate the audio panel's Y, height and alpha. In story mode the panel keeps its
 * position and size and only fades. It also handles story selection and related-story popups,
 * tracks both, and reports back through an optional listener.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.adapters;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.creator.defaultCreator.AbstractCreatorAudioFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorAudioFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorBackgroundFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorFXFragment;
import com.galsalio.sdk.ui.creator.storyPickerCreator.RelatedStoriesFragment;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.utils.MathUtils;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.StoryPopupReqEvent;

import java.util.List;

public class CreatorFragmentController implements ICreatorFragments, RelatedStoriesFragment.IOnStoryClickedListener
	{
	private static final String TAG = DefaultLogger.makeLogTag(CreatorFragmentController.class);
	
	private CreatorAudioFragment mAudioFragment;
	private CreatorFXFragment mFxFragment;
	private CreatorBackgroundFragment mBgFragment;
	private FragmentManager mFragmentManager;
	private Activity mActivity;
	/**
	 * Gate for the audio panel's visibility: while false, init and the animation never make the
	 * panel visible, and showFragments hides it at once.
	 */
	private boolean mFragmentsShown = true;
	private View mSceneView;
	private View mFragmentView;
	private boolean mStoryMode;
	/**
	 * Package-private and only written by updateCurrentStory.
	 */
	CharStory mCurrentCharStory;
	
	private ICreatorFragmentControllerListener mListener;
	
	
	/**
	 * Looks up the audio panel and the scene by fragment id in the activity's layout. The audio
	 * fragment must already exist there, because its view is used straight away.
	 */
	@Override
	public void init( FragmentActivity parentActivity, boolean isDefaultScreen )
		{
		mActivity = parentActivity;
		mFragmentManager = parentActivity.getSupportFragmentManager();
		mAudioFragment = (CreatorAudioFragment)mFragmentManager.findFragmentById( R.id.creator_audio_fragment );
		UIUtils.setVisible( mAudioFragment.getView(), mFragmentsShown );
		mSceneView = mFragmentManager.findFragmentById( R.id.creator_scene_fragment ).getView();
		mFragmentView = parentActivity.findViewById( R.id.main_fragment_holder );
				
		// did our parent cause a screen change?
		ScreenType screen = ScreenType.AUDIO;
		// When the caller is not on the default screen, the holder's current fragment decides the
		// screen and is kept, so the lazy getters reuse it instead of making a new one. Any other
		// fragment type leaves the screen as AUDIO.
		if( isDefaultScreen == false )
			{
			Fragment fragment = mFragmentManager.findFragmentById( R.id.main_fragment_holder );
			if( fragment instanceof CreatorFXFragment )
				{
				mFxFragment = (CreatorFXFragment)fragment;
				screen = ScreenType.FX;
				}
			else if( fragment instanceof CreatorBackgroundFragment )
				{
				mBgFragment = (CreatorBackgroundFragment)fragment;
				screen = ScreenType.BG;
				}
			}
		
		DefaultLogger.d( TAG, "init - " + screen );
		setAudioPosition( screen );
		}


	/**
	 * Same as the two-argument init, but in story mode the scene height comes from the story
	 * fragment. setAudioPosition then skips positioning altogether.
	 */
	@Override
	public void init( FragmentActivity parentActivity, boolean isDefaultScreen, boolean storyMode )
		{
		mActivity = parentActivity;
		mFragmentManager = parentActivity.getSupportFragmentManager();
		mAudioFragment = (CreatorAudioFragment)mFragmentManager.findFragmentById( R.id.creator_audio_fragment );
		UIUtils.setVisible( mAudioFragment.getView(), mFragmentsShown );
		mStoryMode = storyMode;
		if( storyMode )
			mSceneView = mFragmentManager.findFragmentById( R.id.creator_story_fragment ).getView();
		else
			mSceneView = mFragmentManager.findFragmentById( R.id.creator_scene_fragment ).getView();
		mFragmentView = parentActivity.findViewById( R.id.main_fragment_holder );
				
		// did our parent cause a screen change?
		ScreenType screen = ScreenType.AUDIO;
		if( isDefaultScreen == false )
			{
			Fragment fragment = mFragmentManager.findFragmentById( R.id.main_fragment_holder );
			if( fragment instanceof CreatorFXFragment )
				{
				mFxFragment = (CreatorFXFragment)fragment;
				screen = ScreenType.FX;
				}
			else if( fragment instanceof CreatorBackgroundFragment )
				{
				mBgFragment = (CreatorBackgroundFragment)fragment;
				screen = ScreenType.BG;
				}
			}
		
		DefaultLogger.d( TAG, "init - " + screen );
		setAudioPosition( screen );
		}
		
	/**
	 * Dialog-hosted variant: the caller passes in the audio fragment and scene view, fragments
	 * come from the dialog's child manager, and the holder is searched for only inside the
	 * dialog's own view.
	 */
	@Override
	public void init( DialogFragment parentDialog, boolean isDefaultScreen, boolean storyMode, CreatorAudioFragment audio, View scene )
		{
		mActivity = parentDialog.getActivity();
		mFragmentManager = parentDialog.getChildFragmentManager();
		mAudioFragment = (CreatorAudioFragment)mFragmentManager.findFragmentByTag( "AudioFragment" );
		mAudioFragment = audio;
		UIUtils.setVisible( mAudioFragment.getView(), mFragmentsShown );
		mStoryMode = storyMode;
		mSceneView = scene;
		mFragmentView = parentDialog.getView().findViewById( R.id.main_fragment_holder );
				
		// did our parent cause a screen change?
		ScreenType screen = ScreenType.AUDIO;
		if( isDefaultScreen == false )
			{
			Fragment fragment = mFragmentManager.findFragmentById( R.id.main_fragment_holder );
			if( fragment instanceof CreatorFXFragment )
				{
				mFxFragment = (CreatorFXFragment)fragment;
				screen = ScreenType.FX;
				}
			else if( fragment instanceof CreatorBackgroundFragment )
				{
				mBgFragment = (CreatorBackgroundFragment)fragment;
				screen = ScreenType.BG;
				}
			}
		
		DefaultLogger.d( TAG, "init - " + screen );
		setAudioPosition( screen );
		}
	
	@Override
	public AbstractCreatorAudioFragment getAudioFragment()
		{
		return mAudioFragment;
		}
	
	
	/**
	 * Lazily creates the BG fragment and reuses it on later transactions. If init found one in the
	 * holder, that instance is returned.
	 */
	@Override
	public CreatorBackgroundFragment getBgFragment()
		{
		if( mBgFragment == null )
			mBgFragment = new CreatorBackgroundFragment();
			
		return mBgFragment;
		}


	@Override
	public CreatorFXFragment getFxFragment()
		{		
		if( mFxFragment == null )
			mFxFragment = new CreatorFXFragment();
			
		return mFxFragment;
		}
	
	
	/**
	 * Returns AUDIO whatever screen was shown before.
	 */
	@Override
	public ScreenType getPreviousScreenType()
		{
		return ScreenType.AUDIO;
		}

	
	
	///////////////////////////////////////////
	//
	// NavEventListener methods
	//
	///////////////////////////////////////////

	

	@Override
	public void onScreenChanged( ScreenType prevScreen, ScreenType newScreen, boolean isBackButton )
		{
		DefaultLogger.d( TAG, "onScreenChanged - prev=" + prevScreen + "  new=" + newScreen + "  back=" + isBackButton );
		
		// Default animation for AUDIO or back: the panel goes below the scene and fades in.
		AudioAnimation anim = new AudioAnimation( false, true );
			
		// add BG fragment or remove
		if( newScreen == ScreenType.AUDIO || isBackButton )
			{
			// A null name with the inclusive flag pops every back-stack entry. This undoes any BG
			// or FX replace and restores the holder's base content.
			mFragmentManager.popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
			}
		else if( newScreen == ScreenType.BG )
			{
			addBGFragmentTransaction();
			// BG: the panel moves below the scene and fades out, ending INVISIBLE.
			anim = new AudioAnimation( false, false );
			}
		else if( newScreen == ScreenType.FX )
			{
			addFXFragmentTransaction();
			// FX: the panel moves to the top (y=0), takes the scene's height, and fades in.
			anim = new AudioAnimation( true, true );
			}		

		anim.startSelf();
		}
	
	
	
	
	///////////////////////////////////////////
	//
	// Fragment Transactions
	//
	///////////////////////////////////////////

	protected void addBGFragmentTransaction()
		{		
		// The four animations cover enter, exit, pop-enter and pop-exit, so going back plays the
		// same slides. Naming the entry after the screen keeps it on the back stack, which
		// onScreenChanged pops.
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.setCustomAnimations( R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above,
											R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above );
		transaction.replace( R.id.main_fragment_holder, getBgFragment() );
		transaction.addToBackStack( ScreenType.BG.name() );
		transaction.commit();		
		}
	
		
	protected void addFXFragmentTransaction()
		{
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.setCustomAnimations( R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above,
				 							R.anim.fragment_slide_from_below, R.anim.fragment_slide_to_above );

		transaction.replace( R.id.main_fragment_holder, getFxFragment() );
		transaction.addToBackStack( ScreenType.FX.name() );
		transaction.commit();
		}
	

	
	
	
	///////////////////////////////////////////
	//
	// Animate audio fragment
	//
	///////////////////////////////////////////
	

	private class AudioAnimation extends Animation implements AnimationListener
		{
		/**
		 * Start values come from the panel's state when the animation is built; end values come
		 * from the chosen screen. applyTransformation interpolates between them.
		 */
		private View view;
		private float startY, endY;
		private int startH, endH;
		private float startAlpha, endAlpha;
		
		/**
		 * Snaps to the state for a screen type. It sets no duration, because its only caller,
		 * setAudioPosition, applies the end state through moveToFinalPosition.
		 */
		public AudioAnimation( ScreenType type )
			{
			if( type == ScreenType.AUDIO )
				init( false, true );
			if( type == ScreenType.BG )
				init( false, false );
			if( type == ScreenType.FX )
				init( true, true );
			}
		
		
		public AudioAnimation( boolean isTop, boolean bringIntoView )
			{
			init( isTop, bringIntoView );
			setDuration( 400 );
			}
		
		
		private void init( boolean isTop, boolean bringIntoView )
			{
			// Reads the audio view through the outer fields, so init must have run. The scene and
			// holder heights must be known for the target to be right.
			view = mAudioFragment.getView();
			
			DefaultLogger.d( TAG, String.format( "AudioAnimation - sceneview h=%d  fragment h=%d  view h=%d",
					mSceneView == null ? -1 : mSceneView.getHeight(),
					mFragmentView == null ? -1 : mFragmentView.getHeight(),
					view != null ? view.getHeight() : -1 ));
			
			// Starting from the current Y and height lets a new animation continue from wherever
			// an interrupted one left the panel.
			startY = view.getY();
			startH = view.getHeight();

			if( !mStoryMode )
				{
				// Example with scene height 600 and holder height 400: FX gives endY 0 and endH
				// 600; AUDIO or BG gives endY 600 and endH 400.
				endY = isTop ? 0 : mSceneView.getHeight();
				endH = isTop ? mSceneView.getHeight() : mFragmentView.getHeight();
				}
			else
				{
				// Story mode keeps geometry, so only alpha changes.
				endY = startY;
				endH = startH;
				}
			
			startAlpha = view.getAlpha();
			endAlpha = bringIntoView ? 1f : 0f;
			
			setAnimationListener( this );
			
			// The panel is made visible before the fade so a fade-in can be seen. This is skipped
			// while fragments are hidden.
			if( mFragmentsShown )
				view.setVisibility( View.VISIBLE );
			}
		
		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t )
			{
			float y = MathUtils.interpolate( startY, endY, interpolatedTime );
			// The layout height is set on every frame, which forces a relayout. Example: startH
			// 300, endH 600 at time 0.5 gives 450.
			int h = Math.round( MathUtils.interpolate( startH, endH, interpolatedTime ) );
			float a = MathUtils.interpolate( startAlpha, endAlpha, interpolatedTime );
			
			view.setY( y );
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = h;
			view.setLayoutParams( lp );
			view.setAlpha( a );
			view.invalidate();
			}
		
		
		public void startSelf()
			{
			view.startAnimation( this );
			}

		

		@Override
		public void onAnimationStart( Animation animation ) { }
		
		@Override
		public void onAnimationRepeat( Animation animation ) {	}
		
		/**
		 * INVISIBLE keeps the view in layout, so its Y and height stay readable for the next
		 * animation. showFragments later leaves it hidden because its alpha is 0.
		 */
		@Override
		public void onAnimationEnd( Animation animation )
			{
			// just set to invisible, not gone
			if( endAlpha == 0 )
				view.setVisibility( View.INVISIBLE );
			}	

		
		/**
		 * Applies the end state at once without starting the animation. The null transformation is
		 * fine because applyTransformation does not use it.
		 */
		public void moveToFinalPosition()
			{
			applyTransformation( 1f, null );
			onAnimationEnd( this );
			}
		}
	
	
	private void setAudioPosition( final ScreenType screen )
		{
		// The panel is hidden outright on BG, and on every screen when fragments are hidden.
		UIUtils.setVisible( mAudioFragment.getView(), mFragmentsShown && screen != ScreenType.BG );

		// In story mode only visibility changes here; the panel is not moved.
		if( !mStoryMode )
			{
			// the scene view may not be laid out yet,
			// so we need to wait for the view to get its height when it loads
			if( mSceneView.getHeight() == 0 )
				{
				// The callback runs this method again, which snaps the panel once the scene
				// reports a non-zero height.
				UIUtils.addOnGlobalLayoutListener( mSceneView, new OnGlobalLayoutListener() 
					{
					@Override
					public void onGlobalLayout()
						{
						setAudioPosition( screen );
						}
					});
				}
			else
				{
				AudioAnimation anim = new AudioAnimation( screen );
				anim.moveToFinalPosition();
				}
			}
		}

	
	
	@Override
	public void updateScreen( ScreenType currentScreen )
		{
		setAudioPosition( currentScreen );
		}
	
	
	
	@Override
	public void showFragments( boolean show )
		{
		mFragmentsShown = show;
		
		if( mAudioFragment != null )
			{
			View v = mAudioFragment.getView();
			if( v != null )
				{
				// Showing never forces a faded-out panel (alpha 0) back to visible.
				if( !show )
					v.setVisibility( View.INVISIBLE );
				else if( v.getAlpha() > 0 )// don't make it visible if it shouldn't be
					v.setVisibility( View.VISIBLE );
				}
			}
		}


	private GalsalioContext getApp()
		{
		return GalsalioContext.getInstance();
		}
	
	
	/**
	 * Resets the shared job to the chosen story and bundle, then fills in defaults. The background
	 * becomes the story's first stage unless the user has set one, and FX becomes pitch shift at 0
	 * when none is set. Afterwards the listener re-reads the job.
	 */
	private void selectStory( CharBundle bundle, CharStory story )
		{
		DefaultLogger.d(TAG, "selectStory");
		JobCreator job = getApp().getJob();
		getAudioFragment();
	
		job.clearJob();
		job.setStory( story, -1 );
		job.setBundle( bundle );
		
		if( !job.hasUserBackground() )
			{
			List<BGStage> stages = story.getStages();
			if( stages != null && stages.isEmpty() == false )
				job.setBackground( stages.get( 0 ) );
			}

	
		if( job.getFxType() == EffectType.NONE )
			job.setAudioFX( EffectType.PITCH_SHIFT, 0 );

		if ( mListener != null )
			mListener.updateJob();
		}
	
	@Override
	public void updateCurrentStory( CharStory story )
		{
		mCurrentCharStory = story;
		if ( mListener != null )
			mListener.stopRecording();
		
		ContentJSONModel shopModel = getApp().getContentModel();

		JobCreator job = getApp().getJob();
		List<Integer> relatedStories = story.getRelatedStories();
		
		Integer[] stockArr = new Integer[relatedStories.size()]; 
		stockArr = relatedStories.toArray(stockArr);

		String stockArrString = TextUtils.join(",", stockArr);
		
		if ( job != null && job.getStory() != null ) {
			getApp().getTracker().trackAdjust(AdjustEvent.STORY_POPUP_RELATED_ID(job.getStory().getId(),story.getId(), stockArrString));
		}
		
		
		CharBundle bundle = shopModel.getBundle( story.getBundleId() );
		
		if ( job.getBundle() != null && job.getStory() != null ) {
			GalsalioContext.tracker().trackAdjust(AdjustEvent.STORY_POPUP_RELATED(job.getBundle(), job.getStory(), bundle, story));
		}

		VideoEventBus.get().post( new StoryPopupReqEvent(story.getId()) );
		}
	
	/**
	 * Returns true only when the bundle isn't owned, the story is premium and an activity is
	 * bound. In that case the listener is sent to the bundle screen.
	 */
	private boolean goToBundleDetailIfNeeded( CharBundle bundle, CharStory charStory )
		{
		boolean result = false;
		if ( !bundle.isOwned() && charStory.isPremium() && mActivity != null )
			{
			mListener.goToBundleScreen(bundle.bundleId, charStory.storyId, 4);
			result = true;
			}
		return result;
		}

	public void setListener( ICreatorFragmentControllerListener mListener )
	{
		this.mListener = mListener;
	}
	
	
	public interface ICreatorFragmentControllerListener 
	{
		void goToBundleScreen(int bundleId, int storyId, int source);
		
		void updateJob();
		
		void stopRecording();
	}
}
