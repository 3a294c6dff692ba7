/*
 * Shows a poll's candidate images in a selectable table, collects a wish text and an e-mail
 * address, and sends them with the chosen image as a vote. onCreateView wires up the inputs and
 * starts loading the poll through PollRestAPI. onPollLoaded fills the VotingTableLayout, and a
 * picked item comes back through onSelected. The send button calls sendVote, which submits the
 * e-mail to a MailChimp subscribe endpoint and then posts the vote; the outcome arrives in
 * onVoteSent and is passed to a hosting activity that implements Callbacks. The selected image id
 * and the sent flag are written to shared preferences, and the test button clears both.
 */
package com.galsalio.sdk.ui.shop;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.PollRestAPI;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VotingImages;
import com.galsalio.sdk.models.VotingJSONModel;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.shop.views.VotingGridItemView;
import com.galsalio.sdk.ui.shop.views.VotingTableLayout;

import java.io.UnsupportedEncodingException;

/**
 * Lets the user send a vote together with a wish text and an e-mail address.
 */
public class VotingFragment extends BaseFragment implements PollRestAPI.OnVoteListener, VotingTableLayout.VotingListener {
	
    private String TAG = "Galsalio.Voting";
	private PollRestAPI restApi;
	
    /**
     * Last poll received in onPollLoaded, possibly null; sendVote takes the poll id from it and
     * clears the selection when it is null.
     */
    private VotingJSONModel model;

    private EditText emailEditText;
    private TextView emailTextLabel;
	private EditText wishEditText;
    private TextView wishTextLabel;
    private Button sendBtn;
    private ScrollView scrollView;

    private String CHIMP_ID; // MailChimp list id the e-mail address is subscribed to
	private static final String API_KEY = "MAILCHIMP_API_KEY_PLACEHOLDER";
    /**
     * Appended to the host URL configured under mailchimpUrl to form the subscribe endpoint.
     */
    private static final String MAIL_REG_URL = "/2.0/lists/subscribe";

	private static final String EXTRA_POLL_ID = "VotingActivity.EXTRA_POLL_ID";
	/**
	 * Shared-preference keys: onStop saves the selected image id, onVoteSent saves the sent flag,
	 * and resetSelection removes both.
	 */
	private static final String EXTRA_SELECTED_ID = "VotingActivity.EXTRA_SELECTED_ID";
    private static final String EXTRA_IMAGE_ORDER = "VotingActivity.EXTRA_IMAGE_ORDER";
    private static final String EXTRA_IS_SENT = "VotingActivity.EXTRA_IS_SENT";
    /**
     * Becomes true only after a successful vote; while it is true, onStart and onResume drop the
     * in-memory selection, and resetSelection sets it back to false.
     */
    private boolean isSent;

    /**
     * onVoteSent looks this up on the current activity at each call, so an activity that does not
     * implement it is simply not told the result.
     */
    public interface Callbacks {
        public void onVoteSent(boolean success);
    }

    public VotingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Read here and not at field initialisation, because getString needs the fragment to be
        // attached to a context.
        CHIMP_ID = getString(R.string.galsalio_voting_mailchimp_id);

        View root = inflater.inflate(R.layout.fragment_voting, container, false);

        scrollView = (ScrollView) root.findViewById(R.id.scroll_view);

        sendBtn = (Button) root.findViewById(R.id.send_btn);
        // An encoding failure from sendVote is only printed and otherwise ignored.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sendVote();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        emailEditText = (EditText) root.findViewById(R.id.email);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Posted so the scroll runs after the layout reflects the new text, keeping the
                // bottom of the e-mail field in view while typing.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, emailEditText.getBottom());
                    }
                });
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButton();
            }
        });

        emailTextLabel = (TextView) root.findViewById(R.id.email_label);
        // The label colour follows focus, and losing focus also re-evaluates the send button.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    emailTextLabel.setTextColor(getResources().getColor(R.color.accent_secondary));

                } else {
                    emailTextLabel.setTextColor(getResources().getColor(R.color.neutral_medium_dark));
                    updateSendButton();
                }
            }
        });

        wishTextLabel = (TextView) root.findViewById(R.id.wish_label);
        wishEditText = (EditText) root.findViewById(R.id.wish_text);
        wishEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    wishTextLabel.setTextColor(getResources().getColor(R.color.accent_secondary));
                } else {
                    wishTextLabel.setTextColor(getResources().getColor(R.color.neutral_medium_dark));
                    updateSendButton();
                }
            }
        });
        wishEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButton();
            }
        });

        // Sets the initial button state, which is disabled until some text is typed or an image is
        // selected.
        updateSendButton();

        Button testBtn = (Button) root.findViewById(R.id.test_btn);

        if(testBtn != null){
            Log.d(TAG, "onCreateView");
        }
        // Visible only when the config is not marked inProduction; clicking it clears the saved
        // selection so voting can be tried again.
        testBtn.setVisibility( getConfig().inProduction ? View.GONE : View.VISIBLE);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSelection();
            }
        });

        // A new poll request starts each time the view is created; the result comes back through
        // onPollLoaded, and onStop calls cancel on this API.
        restApi = new PollRestAPI(getConfig().generateNetworkConfig());
        restApi.getPoll(this);

        return root;
    }
    /**
     * Clears the selection and the sent flag both in memory and in shared preferences; commit
     * writes the removal synchronously before returning.
     */
    private void resetSelection() {
        mSelectedImageId = null;
        imgSelected = false;
        isSent = false;
        updateSendButton();

        SharedPreferences sharedPref = getConfig().getSharedPrefs(getActivity());
        sharedPref.edit()
                .remove(EXTRA_SELECTED_ID)
                .remove(EXTRA_IS_SENT)
                .commit();
    }



    @Override
    public void onStart() {
        updateSendButton();
        // After a successful vote, the selection is dropped each time the fragment returns to the
        // foreground.
        if (isSent) {
            dismissTable();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        if (isSent) {
            dismissTable();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Cancels the API before saving the current selection; a null selection leaves any id
        // saved earlier untouched.
        super.onStop();

        if (restApi != null) {
            restApi.cancel();
        }


        Log.d(TAG, "onStop - saving selected image id -- " + mSelectedImageId);
        if (mSelectedImageId != null) {
            SharedPreferences sharedPref = getConfig().getSharedPrefs(getActivity());

            sharedPref.edit()
                    .putString(EXTRA_SELECTED_ID, mSelectedImageId)
                    .commit();

        }
    }

    /**
     * Clears only the in-memory selection and refreshes the button; the table items keep their
     * current selected look.
     */
    private void dismissTable(){
        Log.d(TAG, "I was here");
        mSelectedImageId = null;
        imgSelected = false;
        updateSendButton();
    }


	@Override
	public void onPollLoaded(VotingJSONModel model) {
        this.model = model;
        // The model is stored before this guard, so sendVote can still use its id when there are
        // no candidates or the view is gone.
        if (model == null || model.candidates == null || getView() == null) return;
        // Grid is the default: a missing meta or any layout other than list gives three columns
        // per row, while list gives one, e.g. layout "list" leads to setColumns(1).
        boolean grid = model.meta == null || !LIST.equals(model.meta.layout);
        VotingTableLayout table = (VotingTableLayout) getView().findViewById(R.id.voting_table);
        table.setColumns(grid ? 3 : 1);
        table.setVoteListener(this);
        for (VotingImages image : model.candidates) {
            VotingGridItemView item = (VotingGridItemView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_voting_grid_item, null);
            // Set before the item is added, so that in grid mode the item measures itself as a
            // square cell.
            item.setGridFlag(grid);
            item.setItem(image);
            table.addView(item, image);
        }
        table.setVisibility(View.VISIBLE);
	}



	@Override
	public void onSelected(VotingImages image) {
        // Keeps only the id, which sendVote sends as the chosen image.
        mSelectedImageId = image.id;
        imgSelected = true;
        updateSendButton();



	}

    /**
     * Layout names compared against model.meta.layout in onPollLoaded.
     */
    final String GRID = "grid";
    final String LIST = "list";
    private String mSelectedImageId = null;
    private boolean imgSelected = false;



	/**
	 * Enabled when any one of wish text, e-mail text or an image selection is present; e.g. typing
	 * only an e-mail enables it.
	 */
	private void updateSendButton() {
        if (wishEditText.getText().toString().length() > 0
                || emailEditText.getText().toString().length() > 0
                || imgSelected) {

            sendBtn.setEnabled(true);
        } else {
            sendBtn.setEnabled(false);
        }
	}



	@Override
	public void onVoteSent(boolean success) {
        Log.i(TAG, "onVoteSent success= "+success);
        Callbacks listener = null;
        if (getActivity() instanceof Callbacks) {
            listener = (Callbacks) getActivity();
        }
        // A NullPointerException while writing the flag is logged, and the listener is still told
        // true.
        if (success) {
            isSent = true;
            Log.d(TAG, "putting isSent in sharedPreferences");
            try {

                SharedPreferences sharedPref = getConfig().getSharedPrefs(getActivity());
                sharedPref.edit().putBoolean(EXTRA_IS_SENT, true ).commit();

            } catch (NullPointerException npe) {
                Log.e(TAG, "Unable to update shared preferences when vote is sent - " + npe.toString(), npe);
            }
            if (listener != null) {
                listener.onVoteSent(true);
            }
        } else {
            Log.e(TAG, "sending vote failed, closing silently");
            if (listener != null) {
                listener.onVoteSent(false);
            }
        }

    }
    /**
     * Sends the e-mail subscription and then the vote as two separate requests, with no check on
     * the e-mail text; only the vote's outcome reaches onVoteSent. With no model loaded, both the
     * poll id and the selected image id are sent as null.
     */
    public void sendVote() throws UnsupportedEncodingException {
        String modelId = null;
        if (model == null) {
            mSelectedImageId = null;
        }
        Log.d(TAG, "sendVote");

        String email  = emailEditText.getText().toString();
        restApi.sendEmailToMailChimp(getConfig().getHostUrl("mailchimpUrl") + MAIL_REG_URL, CHIMP_ID, API_KEY, email);
		restApi.sendVote(model != null ? model.id : modelId, mSelectedImageId, wishEditText.getText().toString(), email, this);
	}
}
