/*
 * Shows a row of share-target buttons that opens and closes next to a share button. On Lollipop
 * and newer it animates with a circular reveal; on older versions it switches visibility at once.
 * Callers drive it through toggleDialogVisibility, which must run first because it stores the
 * controller and finds the share button that the later steps read. Both entry points lead into
 * animateOpen/animateClose or openImmediate/closeImmediate, and these share mOpen, mIsAnimating
 * and mAnimator. Whenever the state ends up open, updateShareButton marks the share button
 * activated and refills the three app buttons from the controller's basic app list.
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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.video.controller.SharingDialogController;
import com.galsalio.sdk.ui.video.controller.SharingDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class InLineShareDialog extends LinearLayout implements SharingDialogController.CloseableShareDialog {

	public static final String TAG = DefaultLogger.makeLogTag(InLineShareDialog.class);

	private Context mContext;
	private View mView;
	private ImageButton mShareButton;
	private ImageButton mFirstButton;
	private ImageButton mSecondButton;
	private ImageButton mThirdButton;
	private ImageButton mMoreButton;
	private SharingDialogController mSharingDialogController;
	private List<SharingAppInfo> mData;
	private SharingDialogHelper mSharingDialogHelper;
	private ArrayList<ImageButton> mButtonsList;
	private Animator mAnimator;

	private boolean mIsAnimating = false;
	private boolean mOpen = false;

	/**
	 * createCircularReveal exists only from API 21, so on older devices every transition takes the
	 * immediate path.
	 */
	private boolean mAnimationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	public InLineShareDialog(Context context) {
		super(context);
		initView(context);
	}

	public InLineShareDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public InLineShareDialog(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns the root, so mView is this view itself and its
		// visibility is this view's visibility.
		mView = inflater.inflate(R.layout.view_sharing_inline, this, true);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Needs mSharingDialogController already set because the listeners come from it; it runs on
	 * every open, so the button list and listeners are rebuilt each time.
	 */
	private void init(View view) {
		mButtonsList = new ArrayList<ImageButton>();

		mFirstButton = (ImageButton) view.findViewById(R.id.btn_share_1);
		mSecondButton = (ImageButton) view.findViewById(R.id.btn_share_2);
		mThirdButton = (ImageButton) view.findViewById(R.id.btn_share_3);
		mMoreButton = (ImageButton) view.findViewById(R.id.btn_share_more);

		// Only the three app buttons go into the list that populateInLineDialogApps fills; the
		// more button keeps its fixed icon and its own listener.
		mButtonsList.add(mFirstButton);
		mButtonsList.add(mSecondButton);
		mButtonsList.add(mThirdButton);

		mFirstButton.setOnClickListener(mSharingDialogController.inlineShareListener);
		mSecondButton.setOnClickListener(mSharingDialogController.inlineShareListener);
		mThirdButton.setOnClickListener(mSharingDialogController.inlineShareListener);
		mMoreButton.setOnClickListener(mSharingDialogController.moreListener);

		mMoreButton.setImageResource(R.drawable.sh_more);
	}

	private void populateInLineDialogApps() {

		init(mView);

		// The loop reads one entry per button, so the basic list needs at least three entries or
		// get throws.
		mData = mSharingDialogController.getBasicAppList();
		mSharingDialogHelper = new SharingDialogHelper(mData, mContext, mSharingDialogController);

		for (int position = 0; position < mButtonsList.size(); position++) {
			ImageButton btn = mButtonsList.get(position);
			// Tagging each button with its SharingAppInfo lets the one shared inlineShareListener
			// tell which app was tapped.
			btn.setTag(mData.get(position));
			mSharingDialogHelper.setInLineIconsProperties(btn);
			mSharingDialogHelper.setAppIcon(btn, position);
			btn.setBackgroundColor(mSharingDialogHelper.setAppIconBackground(position));
		}

	}

	public void toggleDialogVisibility(SharingDialogController controller) {
		DefaultLogger.d(TAG, "toggleDialogVisibility - animating=" + mIsAnimating + " open=" + mOpen + " shown=" + isShown());
		// The share button is looked up through the parent, so this view must already be attached
		// to a ViewGroup.
		mShareButton = (ImageButton) ((ViewGroup) mView.getParent()).findViewById(R.id.btnShare);
		mSharingDialogController = controller;

		// use the animation only if the view was actually shown before
		if (mAnimationEnabled && (mView.isShown() || !mOpen)) {
			if (mOpen) {
				animateClose();
			} else {
				animateOpen();
			}
		} else {
			if (mOpen) {
				closeImmediate();
			} else {
				openImmediate();
			}
		}
	}

	private void updateShareButton() {
		if (mShareButton != null) {
			// The activated state mirrors mOpen, so the share button can show its open look while
			// the row is visible.
			mShareButton.setActivated(mOpen);
		}

		if (mOpen) {
			populateInLineDialogApps();
		}
	}

	@Override
	public void closeShareDialog() {
		if (mAnimationEnabled && mView.isShown()) {
			animateClose();
		} else {
			closeImmediate();
		}
	}

	private void closeImmediate() {
		mOpen = false;
		finishCurrentAnimation();
		mView.setVisibility(View.INVISIBLE);
		updateShareButton();
	}

	private void openImmediate() {
		mOpen = true;
		finishCurrentAnimation();
		setVisibility(View.VISIBLE);
		updateShareButton();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void animateOpen() {

		DefaultLogger.d(TAG, "animateOpen - animating=" + mIsAnimating + " open=" + mOpen);
		if (!mOpen) {
			mOpen = true;

			// A close animation is still running; cancelling it fires its end listener, which sees
			// mOpen already true and so leaves the view visible.
			if (mIsAnimating && mAnimator != null) {
				// cancel the running reverse animation instead of starting a new one
				mAnimator.cancel();
				mIsAnimating = false;
				setVisibility(View.VISIBLE);
				updateShareButton();
			} else {
				mIsAnimating = true;
				// The reveal is centred at the share button's scroll X and half its height, for
				// example (0, 24) for an unscrolled 48-pixel button, and its radius grows from 0
				// to this view's width.
				mAnimator = ViewAnimationUtils.createCircularReveal(InLineShareDialog.this,
						mShareButton.getScrollX(),
						mShareButton.getScrollY() + (mShareButton.getHeight() / 2),
						0,
						mView.getWidth());

				mAnimator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						mIsAnimating = false;
					}
				});
				DefaultLogger.d(TAG, "mAnimator.start()");

				mAnimator.start();
				setVisibility(View.VISIBLE);

				updateShareButton();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void animateClose() {
		DefaultLogger.d(TAG, "animateClose - animating=" + mIsAnimating + " open=" + mOpen);
		if (mOpen) {
			mOpen = false;

			// An open animation is still running; cancelling it lets its listener clear
			// mIsAnimating, and then the view is hidden at once.
			if (mIsAnimating && mAnimator != null) {
				// cancel the running reverse animation instead of starting a new one
				mAnimator.cancel();
				mIsAnimating = false;
				mView.setVisibility(View.INVISIBLE);
				updateShareButton();
			} else {
				// Uses the same centre as opening, but the radius shrinks from the width to 0, so
				// the view stays visible until the end listener hides it.
				mIsAnimating = true;
				mAnimator = ViewAnimationUtils.createCircularReveal(InLineShareDialog.this,
						mShareButton.getScrollX(),
						mShareButton.getScrollY() + (mShareButton.getHeight() / 2),
						mView.getWidth(),
						0);

				mAnimator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);

						mIsAnimating = false;
						// mOpen is checked again because animateOpen may have cancelled this
						// animation, and hiding the view then would undo the reopen.
						if (!mOpen) {
							setVisibility(View.INVISIBLE);
						}
						updateShareButton();
					}
				});

				mAnimator.start();
			}
		}
	}

	private void finishCurrentAnimation() {
		DefaultLogger.d(TAG, "finishCurrentAnimation - animating=" + mIsAnimating + " open=" + mOpen);
		if (mAnimator != null) {
			// end() jumps to the final state and runs end listeners, so a pending close listener
			// may hide the view and update the share button here.
			mAnimator.end();
		}
		mIsAnimating = false;
	}

}
