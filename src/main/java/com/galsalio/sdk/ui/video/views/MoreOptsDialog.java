/*
 * Turns an inflated menu layout into a popup of options that starts hidden and is filled either
 * with video actions, chosen by the video's display mode, or with user-settings actions. The
 * public no-argument initVideoOpts must run before populateMoreOptsMenu, because it binds the
 * option fields that the private overload then shows or hides. Toggling and closing share isOpen,
 * isAnimating and animator: on Lollipop and later the view grows or shrinks as a circular reveal,
 * and on older releases it just switches visibility and gets a framed background instead.
 */
package com.galsalio.sdk.ui.video.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.share.SharingAppInfo;

import java.util.ArrayList;
import java.util.List;

public class MoreOptsDialog extends LinearLayout{

	public final static String TAG = DefaultLogger.makeLogTag(MoreOptsDialog.class);
	ArrayList<ImageButton> btnList;
	List<SharingAppInfo> data;
	LinearLayout publishOpt,editOpt,cloneOpt,reportOpt,deleteOpt,dwnOpt,editIconOpt,editNameOpt,followOpt,logOutOpt,touOpt;
	private Context mContext;
	private View mView;
	private float hypotenuse;
	private Animator animator;
	/**
	 * True only while a reveal started here is still running; the end listeners clear it.
	 */
	private boolean isAnimating = false;
	private boolean isOpen = false;
	private boolean isUserOpts = false;
	/**
	 * Reveal animations need API 21, so every animated path is gated on this flag.
	 */
	private boolean animationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	public MoreOptsDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public MoreOptsDialog(Context context) {
		super(context);
		initView(context);
	}

	public MoreOptsDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * If the event bus registration fails, the error is only logged and the view is still built.
	 */
	private void initView(Context context) {
		try {
			GalsalioContext.getInstance().getBusInstance().register(this);
		} catch(IllegalArgumentException | NullPointerException e) {
			e.printStackTrace();
			DefaultLogger.e(TAG, "Could not register for Otto events");
		}
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Because attachToRoot is true, inflate returns the root, so mView is this view itself.
	    mView = inflater.inflate(R.layout.view_more_opts_menu, this, true);
	    if(!animationEnabled) {
	    	mView.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
	    }
	    // The menu stays hidden until a toggle opens it.
	    setVisibility(View.INVISIBLE);
	}

	public void initVideoOpts() {
		editOpt = (LinearLayout)findViewById(R.id.editMenuOpt);
		cloneOpt = (LinearLayout)findViewById(R.id.cloneMenuOpt);
		reportOpt = (LinearLayout)findViewById(R.id.reportMenuOpt);
		deleteOpt = (LinearLayout)findViewById(R.id.deleteMenuOpt);
		dwnOpt = (LinearLayout)findViewById(R.id.dwnMenuOpt);
		followOpt = (LinearLayout)findViewById(R.id.followMenuOpt);
		publishOpt = (LinearLayout)findViewById(R.id.publishMenuOpt);
	}
	
	/**
	 * Each display mode shows its own set of options. USER_PUBLISHED shows edit, and delete only
	 * when the video is deletable; PRIVATE shows edit, delete and publish; COMMUNITY shows report,
	 * download and follow, then sets the follow icon. Any other mode leaves every option as it
	 * was.
	 */
	private void initVideoOpts(View view,VideoData video) {
		VideoListItemView.CardDisplayMode mode = VideoListItemView.getDisplayMode(video);
		if (mode == VideoListItemView.CardDisplayMode.USER_PUBLISHED) {
			editOpt.setVisibility(View.VISIBLE);
			cloneOpt.setVisibility(View.GONE);
			reportOpt.setVisibility(View.GONE);
			dwnOpt.setVisibility(View.GONE);
			followOpt.setVisibility(View.GONE);
			publishOpt.setVisibility(View.GONE);
			if (video.isDeletable()) {
				deleteOpt.setVisibility(View.VISIBLE);
			} else {
				deleteOpt.setVisibility(View.GONE);
			}
		} else if (mode == VideoListItemView.CardDisplayMode.PRIVATE) {
			editOpt.setVisibility(View.VISIBLE);
			deleteOpt.setVisibility(View.VISIBLE);
			publishOpt.setVisibility(View.VISIBLE);
			reportOpt.setVisibility(View.GONE);
			cloneOpt.setVisibility(View.GONE);
			dwnOpt.setVisibility(View.GONE);
			followOpt.setVisibility(View.GONE);
		} else if (mode == VideoListItemView.CardDisplayMode.COMMUNITY) {
			reportOpt.setVisibility(View.VISIBLE);
			dwnOpt.setVisibility(View.VISIBLE);
			followOpt.setVisibility(View.VISIBLE);
			cloneOpt.setVisibility(View.GONE);
			editOpt.setVisibility(View.GONE);
			deleteOpt.setVisibility(View.GONE);
			publishOpt.setVisibility(View.GONE);
			setFollowStatus(video);
		}
	}
	
	/**
	 * Selects the follow icon when the current user's following map has the video's author name as
	 * a key. With no Parse user, or on a video the current user made, the icon keeps its previous
	 * state.
	 */
	private void setFollowStatus(VideoData video) {

		ImageView btnFollow = (ImageView)followOpt.findViewById(R.id.btnFollow);
		GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
		if (me.getParseUser() != null) {
			if (!video.isUserCreated(me.getUsername())) {
				if (ParseToolsGalsalio.getFollowingUsers(me.getParseUser()).containsKey(video.getUserName())) {
					btnFollow.setSelected(true);
				} else {
					btnFollow.setSelected(false);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void setFollowStatusAsync(final VideoData video) {

		final ImageView btnFollow = (ImageView)followOpt.findViewById(R.id.btnFollow);
		final GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
		// Runs the same check as setFollowStatus once the user lookup returns, and only when
		// exactly one user comes back.
		me.getParseUser(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> entries, ParseException e) {
				if(entries.size() == 1) {
					ParseUser owner;
					owner = entries.get(0);
					if (owner != null) {
						if (!video.isUserCreated(me.getUsername())) {
							boolean isFollowed = ParseToolsGalsalio.getFollowingUsers(owner).containsKey(video.getUserName());
							btnFollow.setSelected(isFollowed);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Options are looked up under parentView. Setting isUserOpts moves the reveal origin from the
	 * bottom-right corner to the top-right corner.
	 */
	public void initUserOpts(View parentView) {
		// sets the individual menu items
		isUserOpts = true;
		editIconOpt = (LinearLayout)parentView.findViewById(R.id.editIconMenuOpt);
		editNameOpt = (LinearLayout)parentView.findViewById(R.id.editNameMenuOpt);
		touOpt 		= (LinearLayout)parentView.findViewById(R.id.touMenuOpt);
		logOutOpt 	= (LinearLayout)parentView.findViewById(R.id.logoutMenuOpt);
		editIconOpt.setVisibility(View.VISIBLE);
		touOpt.setVisibility(View.VISIBLE);
		editNameOpt.setVisibility(View.GONE);
		logOutOpt.setVisibility(View.GONE);
	}
	
	public void populateMoreOptsMenu(VideoData video) {
		initVideoOpts(mView, video);
	}
	
	public void populateUserSettingsMenu() {
		initUserOpts(mView);
	}
	
	/**
	 *  toggles dialog visibility
	 *  attempts to close "animated" if required (LOLLIPOP+) otherwise
	 *  removes view without animation (setVisibility)
	 */
	public void toggleDialogVisibility() {
		DefaultLogger.d(TAG, "toggleDialogVisibility" + " - animating=" + isAnimating + " open=" + isOpen + " shown=" + isShown());
		// If the menu is marked open but is not shown on screen, it closes without animation.
		if(animationEnabled && (mView.isShown() || !isOpen)) {
			if(isOpen) {
				animateClose();
			} else {
				animateOpen();
			}
		} else {
			if(isOpen) {
				closeImmediate();
			} else {
				openImmediate();
			}
		}
	}

	/**
	 * Does not check isOpen itself: animateClose ignores a closed menu, while closeImmediate
	 * always hides it.
	 */
	public void closeMoreOptsDialog() {
		if (animationEnabled && mView.isShown()) {
			animateClose();
		} else {
			closeImmediate();
		}
	}

	/**
	 *  closes the dialog through setVisibility 
	 */
	private void closeImmediate() {
		// isOpen is cleared before ending the animator, so a close animator's end listener also
		// hides the view.
		isOpen = false;
		finishCurrentAnimation();
		mView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 *  opens the dialog through setVisibility 
	 */
	private void openImmediate() {
		// isOpen is set before ending the animator, so a close animator being ended does not hide
		// the view again.
		isOpen = true;
		finishCurrentAnimation();
		setVisibility(View.VISIBLE);
	}

	/**
	 *  opens the dialog "animated" if available
	 */
	@TargetApi(21)
	private void animateOpen() {
		DefaultLogger.d(TAG, "animateOpen - animating=" + isAnimating + " open=" + isOpen);
		if(!isOpen) {
			isOpen = true;
			// The diagonal is the largest radius needed from a corner, e.g. 300 by 400 pixels
			// gives 500, enough to cover the whole view.
			hypotenuse = (float) Math.hypot(mView.getWidth(), mView.getHeight());
			// Opening while a close reveal is still running cancels it and shows the menu at once.
			// Cancelling fires the close listener, but isOpen is already true, so the view stays
			// visible.
			if(isAnimating && animator!=null) {
				// cancel the running animation
				animator.cancel();
				isAnimating = false;
				setVisibility(View.VISIBLE);
			} else {
				// start a new animation
				isAnimating = true;
				if(isUserOpts) {
					// The reveal starts from the top-right corner for the user settings menu and
					// from the bottom-right corner for the video menu, growing from radius 0 to
					// the diagonal.
					animator = ViewAnimationUtils.createCircularReveal(this, mView.getWidth(), 0, 0 , hypotenuse);
				} else {
					animator = ViewAnimationUtils.createCircularReveal(this, mView.getWidth(), mView.getHeight() , 0 , hypotenuse);
				}
				animator.addListener(new AnimatorListenerAdapter() {
			        @Override public void onAnimationEnd(Animator animation) {
			            super.onAnimationEnd(animation);
						isAnimating = false;
			        }
			    });
				DefaultLogger.d(TAG, "open animator.start() with width: " + mView.getWidth() + ", height: " + mView.getHeight() + " and hypotenuse: " + hypotenuse);
				animator.start();
				setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 *  closes the dialog "animated" if available
	 */
	@TargetApi(21)
	private void animateClose() {
		DefaultLogger.d(TAG, "animateClose - animating=" + isAnimating + " open=" + isOpen);
		if(isOpen) {
			isOpen = false;
			// Mirrors animateOpen: closing during an open reveal cancels it and hides the menu at
			// once.
			hypotenuse = (float) Math.hypot(mView.getWidth(), mView.getHeight());
			if(isAnimating && animator!=null) {
				// cancel the running animation
				animator.cancel();
				isAnimating = false;
				mView.setVisibility(View.INVISIBLE);
			} else {
				// start a new animation
				isAnimating = true;
				if(isUserOpts){
					// The radius shrinks from the diagonal to 0 at the same corner the open reveal
					// used.
					animator = ViewAnimationUtils.createCircularReveal(this,  mView.getWidth(), 0, hypotenuse , 0);
				} else {
					animator = ViewAnimationUtils.createCircularReveal(this,  mView.getWidth(), mView.getHeight(), hypotenuse , 0);
				}
				animator.addListener(new AnimatorListenerAdapter() {
			        @Override public void onAnimationEnd(Animator animation) {
			            super.onAnimationEnd(animation);
						isAnimating = false;
						// The menu is hidden at the end only if no open was requested meanwhile.
						if(!isOpen) {
							setVisibility(View.INVISIBLE);
						}
			        }
			    });
				DefaultLogger.d(TAG, "open animator.start() with width: " + mView.getWidth() + ", height: " + mView.getHeight() + " and hypotenuse: " + hypotenuse);
				animator.start();
		    }
		}
	}

	private void finishCurrentAnimation() {
		if(animator!=null) {
			// end jumps to the animator's final state and fires its end listener.
			animator.end();
	    }
		// no matter what: finish the current animation
		isAnimating = false;
	}

}
