/*
 * Drives the creator's bottom bar of Record, BG and FX buttons from the shared audio and
 * navigation controllers. Once setContollers registers the fragment as a listener, audio events
 * and screen changes come back through updateButtonStates, which enables, selects and hides
 * buttons. Record toggles recording on touch-down and, after a hold past 800 ms, toggles again on
 * release. BG and FX each switch between their own screen and the audio screen. For the first
 * three resumes, a toast points at the record button, placed only once layout has run.
 */
package com.galsalio.sdk.ui.creator;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.AudioController.AudioEvent;
import com.galsalio.sdk.controller.AudioController.AudioEvent.EventType;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo.UserActions;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;
import com.galsalio.sdk.utils.SharedPrefsCounter;
import com.galsalio.sdk.utils.UIUtils;

/**
 * Controller for the main Record, BG, and FX buttons
 * 
 * Record:
 * - Start recording, or stop the current recording
 * 
 * BG:
 * - Goes to "Background" view
 * 
 * FX:
 * - Open effect view
 */
public class CreatorButtonFragment extends AbstractCreatorButtonFragment implements AudioController.AudioEventListener,CreatorNavController.NavEventListener {

	private static final String TAG = "CreatorButtonFragment";

	private AudioController audioController;
	private CreatorNavController navController;
	
	/**
	 * Time of the last ACTION_DOWN on the record button, used on ACTION_UP to tell a tap from a
	 * press-and-hold.
	 */
	private long startTime;
	/**
	 * Created lazily by showRecordTooltip and set back to null by hideRecordTooltip, so each new
	 * showing builds a new Toast.
	 */
	private Toast recordTooltip;
	/**
	 * Becomes true only in the runnable posted by fixToolTip, after layout, so getLocationOnScreen
	 * returns the button's real position.
	 */
	private boolean viewCreated = false;
	
	public CreatorButtonFragment() {
		super();
	}
	
	private View bgBtn;
	private View fxBtn;
	private View recordBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinst) {
		// The three button views are kept in fields because the controller callbacks update them
		// long after inflation.
		View fgBtns = inflater.inflate(R.layout.fragment_creator_button, container, false);

		bgBtn = fgBtns.findViewById(R.id.bg_btn);
		recordBtn = fgBtns.findViewById(R.id.record_btn);
		fxBtn = fgBtns.findViewById(R.id.fx_btn);
		
        bgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBGSelected();
            }
        });
        // A touch listener rather than a click listener, because release timing decides whether a
        // second toggle happens.
        recordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				Log.d(TAG, "onTouch got event - " + event);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touch-down always toggles, so a quick tap starts recording and the next tap
					// stops it.
					startTime = System.currentTimeMillis();
					onRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// if press and hold, toggle button
					if (System.currentTimeMillis() - startTime > 800
							&& recordBtn.isSelected()) {
						// Example: a press at t=0 starts recording, and a release at t=1200 ms is
						// past 800 with the button selected, so recording stops. A release at
						// t=300 ms leaves recording running.
						onRecord();
					}
				} else {
					// ignore other events
					consumed = false;
				}
				// Returning false for move or cancel events leaves them to the view's default
				// handling.
				return consumed;
			}
		});
        fxBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFXSelected();
            }
        });

        // disable touch sound effect on record button
        recordBtn.setSoundEffectsEnabled(false);
        
        // May run before setContollers has been called; the null check inside then skips it, and
        // onStart calls it again.
        updateButtonStates();
		return fgBtns;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContollers(ICreatorControllers activity) {
		// Both controllers must be set before any button press, because onRecord reads
		// audioController without a null check.
		navController = activity.getCreatorNav();
		// Listener registration here is undone in onDestroy.
		navController.addListener(this);
		audioController = activity.getAudioController();
		audioController.addListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Called again here because the controllers may have been attached only after
		// onCreateView.
		updateButtonStates();
        fixToolTip();
	}
	
	/**
	 * The record button tooltip should point to the top of the record button. However, we can't<BR>
	 * reliably know where the record button is on the screen (at least when the layout is still <BR>
	 * initializing). By posting to the view queue, we make sure layout has occurred and the real <BR>
	 * button position can be picked up. This runs on each onStart.
	 */
    private void fixToolTip() {
    	if (getView()!=null) {
    		// onResume runs after onStart, so a tooltip made there before layout is shown by this
    		// runnable once its position is known.
    		getView().post(new Runnable() {
	    		public void run() {
                    viewCreated = true;
                    if (recordTooltip!=null)
                        showRecordTooltip();
                }});
    	}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		SharedPrefsCounter recTooltipCnt = new SharedPrefsCounter(getActivity(), KEY_PREFS_RECORD_TOOLTIP_COUNT);
        Log.d(TAG, "onResume - tooltip counter=" + recTooltipCnt.get());
		
		// first couple of times, show record button tip
		if (recTooltipCnt.get()<3) {
			showRecordTooltip();
		}
		// Incremented whether or not the tip was shown, so each resume counts.
		recTooltipCnt.increment();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause keeps the toast from staying on screen over another activity.
        hideRecordTooltip();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (audioController!=null) {
			audioController.removeListener(this);
		}
		if (navController!=null) {
			navController.removeListener(this);
		}
	}
	
	/** Update button states, based on current state of app */
	private void updateButtonStates() {
		// Without both controllers there is no state to show, so buttons keep their layout
		// defaults.
		if (navController!=null&&audioController!=null) {
			ScreenType screen = navController.getCurrentScreen();
			
            // Recording cannot start while playback runs; FX and BG are locked only while the
            // audio is processing.
            recordBtn.setEnabled(!audioController.isPlaying());

            boolean fxBtnEnabled = !audioController.isProcessing();
            boolean bgBtnEnabled = !audioController.isProcessing();
            fxBtn.setEnabled(fxBtnEnabled);
            bgBtn.setEnabled(bgBtnEnabled);

            // selected
            fxBtn.setSelected(screen==ScreenType.FX);
			bgBtn.setSelected(screen==ScreenType.BG);
			recordBtn.setSelected(screen==ScreenType.AUDIO);
            Log.d(TAG, "updateButtonStates - isRecording=" + audioController.isRecording() + "  bg=" + bgBtnEnabled + "  fx=" + fxBtnEnabled);

			// Runs last and overrides the record button's screen-based selection above, so its
			// selected state shows recording, not the current screen.
			setRecordButtonState(audioController.isRecording());
		}
	}

	/** Set the record button state */
	private void setRecordButtonState(boolean isRecording) {
		// While recording, only the record button stays visible.
		UIUtils.setVisible(fxBtn, !isRecording);
		UIUtils.setVisible(bgBtn, !isRecording);
		recordBtn.setSelected(isRecording);
	}
	
	/** React to a press of the main recording button */
	private void onRecord() {
        Log.d(TAG, "onRecord - recording?-" + audioController.isRecording());
		hideRecordTooltip();

		// Both branches send the same tab_record event, once for stop and once for start.
		if (audioController.isRecording()) {
            GalsalioContext.tracker().sendEvent(new EventInfo(UserActions.tab_record));
			// stop record
			setRecordButtonState(false);
			audioController.stopRecord();
		} else {
			// A start is ignored entirely when screen changes are disabled, so the button's state
			// does not change.
			if (navController!=null && navController.isChangeScreenEnabled()) {
				// start record
				navController.changeScreen(ScreenType.AUDIO, false);
                GalsalioContext.tracker().sendEvent(new EventInfo(UserActions.tab_record));
				setRecordButtonState(true);
				audioController.record();
			}
		}
	}

	/** React to a press of the background button */
	private void onBGSelected() {
		if (navController!=null && navController.isChangeScreenEnabled()) {
            GalsalioContext.tracker().sendEvent(new EventInfo(UserActions.tab_background));
			
			// A second press on BG returns to the audio screen instead of reopening BG.
			if (navController.getCurrentScreen()==ScreenType.BG) {
				navController.changeScreen(ScreenType.AUDIO, false);
			} else {
				navController.changeScreen(ScreenType.BG, false);
			}
		}	
	}

	/** React to a press of the FX button */
	private void onFXSelected() {
		if (navController!=null && navController.isChangeScreenEnabled()) {
            GalsalioContext.tracker().sendEvent(new EventInfo(UserActions.tab_fx));
			
			// FX uses the same toggle as BG: its own screen or back to the audio screen.
			if (navController.getCurrentScreen()==ScreenType.FX) {
				navController.changeScreen(ScreenType.AUDIO, false);
			} else {
				navController.changeScreen(ScreenType.FX, false);
			}
		}
	}

	@Override
	public void onAudioEvent(AudioController audioController, AudioEvent event) {
		if (event.type==EventType.RECORD_START 
				|| event.type==EventType.RECORD_STOP 
				|| event.type==EventType.PLAY_LOADING 
				|| event.type==EventType.PLAY_START
				|| event.type==EventType.PLAY_STOP
				) {
			// Only these five events change what the buttons should show; others are ignored.
			updateButtonStates();
		}
		
		if (event.type==EventType.RECORD_START) {
			// Forces the record state as well, in case isRecording has not yet changed when the
			// event arrives.
			setRecordButtonState(true);
		}
		
		if (event.type==EventType.RECORD_STOP) {
			setRecordButtonState(false);
		}
		
	}

	@Override
	public void onScreenChanged(ScreenType prevScreen, ScreenType newScreen, boolean isHardwareBack) {
		updateButtonStates();
	}

    private static final String KEY_PREFS_RECORD_TOOLTIP_COUNT = "KEY_PREFS_RECORD_TOOLTIP_COUNT";

    private void showRecordTooltip() {
        Log.d(TAG, "showRecordTooltip");
        if (recordTooltip == null) {
            int tooptipId = R.string.galsalio_message_recording_recordbuttontooltip_text;
            recordTooltip = Toast.makeText(recordBtn.getContext(), tooptipId, Toast.LENGTH_LONG);
        }
        if (viewCreated) {
            int btnpos[] = new int[2];
            recordBtn.getLocationOnScreen(btnpos);
            Log.d(TAG, "screenpos=" + btnpos[0] + "," + btnpos[1]);
            // Offsets the toast's top edge one button height above the button. Example: button top
            // at 1500 px, height 200 px, gives y=1300.
            int y = btnpos[1] - recordBtn.getHeight();
            recordTooltip.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, y);
            recordTooltip.show();
        }
    }
    
    private void hideRecordTooltip() {
        if (recordTooltip != null) {
            Log.d(TAG, "hideRecordTooltip");
            // Setting the field to null after cancelling means a later show makes a new Toast.
            recordTooltip.cancel();
            recordTooltip = null;
        }
    }
}
