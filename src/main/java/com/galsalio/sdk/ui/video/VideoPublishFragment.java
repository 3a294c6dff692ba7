/*
 * Fragment extending VideoDetailFragment that adds publish, unpublish or save buttons, a category
 * label and a tag field with word suggestions. Categories come from the shared VideoDataCache, or
 * from a REST call whose callback fills that cache. The tag field's TextWatcher keeps the word
 * being typed in mCurrentTagWord and rebuilds the suggestion adapter from a content-provider
 * search plus the story's tags. Publishing saves title and tags first, then either publishes
 * through the controller or reports the update to the listener. updateButtons decides visibility
 * and enablement from the button mode, the user and the processing flag.
 */
package com.galsalio.sdk.ui.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.GalsalioProviderUtil;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.utils.TagUtil;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VideoPublishFragment extends VideoDetailFragment implements VideoRestAPI.IOnVideoCategoriesListener {
	
	private Button publishBtn;
	private Button unpublishBtn;
	private TextView categoryView;	
	private ParseUser user;
	private View categoryMsgView;
	
	private MultiAutoCompleteTextView.Tokenizer mSpaceTokenizer;
	private StringBuilder mCurrentTagWord;
	
	/**
	 * The mode is stored before any view exists; updateButtons reads it: 2 shows publish, 3 shows
	 * unpublish, 4 shows publish relabelled as save.
	 */
	public static VideoPublishFragment newInstance(int buttonMode) {
		VideoPublishFragment inst = new VideoPublishFragment();
		inst.setButtonMode(buttonMode);
		return inst;
	}

	@Override
	protected View onChildCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.fragment_video_publish, container, false);
		
		publishBtn   = (Button) rootView.findViewById(R.id.videodetail_publishBtn);
		unpublishBtn = (Button) rootView.findViewById(R.id.videodetail_unpublishBtn);
		
		// the tag view.
		mTagsView = (MultiAutoCompleteTextView) rootView.findViewById(R.id.videodetail_tag);
		// Must follow the assignment of mTagsView, since it registers the watcher, tokenizer and
		// listeners on that view.
		setUpTagsView();
		
		publishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPublish();
			}
		});
		
		unpublishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUnpublish();
			}
		});

		// Buffer for the word currently being typed; the TextWatcher trims and appends to it on
		// every edit.
		mCurrentTagWord = new StringBuilder("");
		
		categoryMsgView = rootView.findViewById(R.id.publish_more_cats);
		categoryView = (TextView) rootView.findViewById(R.id.videodetail_category);
		
		final VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
		// Categories are fetched only while the cache is empty; onVideoCategories stores the
		// result so later views use the cached copy.
		if (cache.getCategories() == null) {
			VideoRestAPI api = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
			api.getVideoCategories(0, 5, this);
		}
		else {
			initCategory(cache.getCategories());
		}
			
		categoryView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);					

				// Converts pixels to dp, e.g. 1920 px at density 3.0 gives 640 dp and shows the
				// hint view, while 800 px at 1.5 gives about 533 dp and shows a toast instead.
				double heightDp = (double) dm.heightPixels / dm.density;
				// Small hack.. if height < 550dp then show toast, else show the hint view
				if (heightDp < 550) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.z2_video_publish_more_cats), Toast.LENGTH_LONG).show();
				} else {
					categoryMsgView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		return rootView;
	}
	
	// setup the tags view suggestion
	private void setUpTagsView() {
		mTagsView.addTextChangedListener(textWatcher);
		// A threshold of 1 lets suggestions appear after a single typed character.
		mTagsView.setThreshold(1);
		mSpaceTokenizer = new SpaceTokenizer();
		mTagsView.setTokenizer(mSpaceTokenizer);
		
		mTagsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // After a suggestion is chosen the word buffer starts empty, the whole text is
		        // re-run through TagUtil.getHashConvertedString and the caret moves to the end.
		        mCurrentTagWord = new StringBuilder("");
				DefaultLogger.d(TAG, "onItemClick  mCurrentTagWord->"+mCurrentTagWord+"->mCurrentTagWord length->"+mCurrentTagWord.length());
				mTagsView.setText(TagUtil.getHashConvertedString(mTagsView.getText().toString()));
				mTagsView.setSelection(mTagsView.getText().length());
				
			}
		});
		
		mTagsView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				        @Override
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            boolean handled = false;
				            // Only the DONE action is consumed, by hiding the keyboard and
				            // returning true; any other action returns false so the default
				            // handling runs.
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
								// discard soft keyboards
								InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								
				                handled = true;
				            }
				            return handled;
				        }
				    });
		
	}
	
	// for word replace / Tag suggestion 
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			DefaultLogger.d(TAG, "beforeTextChanged  s->"+s+"->start->"+start+"->after->"+after +"->count->"+count);

			//If delete multi word.
			if(count > 0 && after==0 && count <= mCurrentTagWord.length()) {
				mCurrentTagWord.delete(mCurrentTagWord.length() - count , mCurrentTagWord.length());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			DefaultLogger.d(TAG, "onTextChanged  s->"+s+"->start->"+start+"before->"+before +"count->"+count);

			// For an insertion, characters it replaced are trimmed first and the inserted text
			// appended, so a keyboard replacing "ca" (before=2) with "cat" (count=3) turns buffer
			// "ca" into "" and then "cat".
			if(count > 0) {
				if (before > 0 && before <= mCurrentTagWord.length()) {
					mCurrentTagWord.delete(mCurrentTagWord.length() - before , mCurrentTagWord.length());
				}

				final String str = s.subSequence(start, start + count).toString();
				mCurrentTagWord.append(str);
				
				//If typed SPACE key.  str -> ' ' and before -> 0
				if(" ".equals(str)) {
					mTagsView.setText(TagUtil.getHashConvertedString(mTagsView.getText().toString()));
					mTagsView.setSelection(mTagsView.getText().length());
				}
			}
			
			// disallow more than 40 tag characters in total
			int maxChar=40;
			String __str =mTagsView.getText().toString().replaceAll("[#,\\s]+","");
	        if(__str.length()>maxChar){
	        	// drop the last typed character
	        	String newStr = (s.subSequence(0, start + count - 1).toString() + s.subSequence(start + count, s.length())).trim();
	            mTagsView.setText(newStr);
	            mTagsView.setSelection(mTagsView.getText().length());

	            Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.galsalio_toast_long_title), Toast.LENGTH_SHORT).show();
	        }
			DefaultLogger.d(TAG, "onTextChanged  mCurrentTagWord->"+mCurrentTagWord+"->mCurrentTagWord length->"+mCurrentTagWord.length());

			//If typed new word -> reset!!!
			checkWordReset();
			if(mCurrentTagWord.length()>0) {
				initTagsView(mCurrentTagWord.toString().replaceAll("#", ""));
			}
		}
	};
	
	/**
	 * Clears the buffer when its last character is a space, so the next keystroke starts a new
	 * word.
	 */
	private void checkWordReset() {
		if(mCurrentTagWord.length()>0 && mCurrentTagWord.charAt(mCurrentTagWord.length()-1) == ' ') {
			mCurrentTagWord = new StringBuilder("");
		}
		DefaultLogger.d(TAG, "checkWordReset  mCurrentTagWord->"+mCurrentTagWord);
	}
	
	// builds the suggestion adapter from the global and the story tags
	private void initTagsView(final String tag) {
		if (tag == null|| tag.length() <= 0) {
			return;
		}
		
		final Set<String> tags = new LinkedHashSet<String>(8);
		
		final List<String> globalSuggestionTags = getSuggestions(tag);
		if (globalSuggestionTags != null && globalSuggestionTags.size() > 0) {
			tags.addAll(globalSuggestionTags);
		}

		if (mStoryTags != null && mStoryTags.size() > 0) {
			tags.addAll(mStoryTags);
		}
		
		String[] tagItems = new String[tags.size()];
		tagItems = tags.toArray(tagItems);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.view_tag_suggestions_list_item, tagItems);
		
		mTagsView.setAdapter(adapter);
		mTagsView.setThreshold(1);
		mTagsView.setTokenizer(mSpaceTokenizer);
	}
	
	// queries the content provider for global tag suggestions; returns null when no cursor is returned
	private List<String> getSuggestions(String partTag) {
		Cursor cursor = null;
		final Context context = getActivity().getApplicationContext();
		List<String> globalTags = new ArrayList<String>();
        final ContentResolver cr = context.getContentResolver();
        
		try {
			final Uri uri = Uri.parse(GalsalioProviderUtil.getSearchContentUri(context) + "/" + Uri.encode(partTag) + "?limit=50");
			
			// query the full tag table
			cursor = cr.query(uri, null, null, null, null);
			if (null == cursor) {
				return null;
			}

			// Positions before the first row so the moveToNext loop visits every row starting with
			// the first.
			cursor.moveToPosition(-1);
			DefaultLogger.d(TAG, "returned cursor with "+cursor.getCount());
			globalTags = new ArrayList<String>();
		
			while (cursor.moveToNext()) {
			    String displayStr = cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1"));
			    
			    globalTags.add(displayStr);
			}
		} catch (SQLException e) {
			DefaultLogger.e(TAG, "get Tags suggestion Error  - " + e.toString());			
		} finally {
			// cleanup
			if (null != cursor) {
				try {
					cursor.close();
				}
				catch (Exception e) {
					DefaultLogger.e(TAG, e);
				}
			}
		}
		
		return globalTags;
	}

	/**
	 * A null or empty result is only logged and the cache stays empty, so the next view creation
	 * requests categories again.
	 */
	@Override
	public void onVideoCategories(VideoCategoriesQueryResult result) {
		if (result == null || result.getCategories().size() == 0) {
			DefaultLogger.w(TAG, "No categories loaded! - " + result);
		}
		else {
			final VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
			cache.setCategories(result);
			initCategory(result);
		}
	}

	/**
	 * Button state depends on the user, so the buttons are refreshed as soon as it changes.
	 */
	public void setUser(ParseUser user) {
		this.user = user;
		updateButtons();
	}

	/**
	 * Only the first category's title is shown.
	 */
	private void initCategory(VideoCategoriesQueryResult categories) {
		if (categories != null && categories.getCategories() != null && !categories.getCategories().isEmpty()) {
			final VideoCategory category = categories.getCategories().get(0);
			this.categoryView.setText(category.title);
		}
	}

	/**
	 * Edit mode is read from the host activity's intent extra "EXTRA_EDIT_MODE". Outside edit
	 * mode, publishing is refused for an already published video or a missing user; in edit mode
	 * those checks are skipped. Title and tags are saved first, then the callback either continues
	 * to onTitleUpdatedForPublish or reports the save result to the listener.
	 */
	private void onPublish() {
		final boolean isEditMode = getActivity().getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
		final VideoData video = getVideo();

		if (! isEditMode){
			if (video.isPublished()) {
				DefaultLogger.e(TAG, "onPublish: VideoData is already published!");
				return;
			}
			else if (user == null) {
				DefaultLogger.e(TAG, "onPublish: cannot publish, user is null!");
				return;
			}
		}
		
		DefaultLogger.d(TAG, "onPublish");
		this.setmIsProcessing(true);

		saveTitleAndTags(new VideoDatabaseHelper.IVideoWriteCallback() {
			@Override
			public void onVideoWrite(boolean result) {
				if (! isEditMode)
					onTitleUpdatedForPublish();
				else
					mListener.onVideoUpdated(result);
			}
		});
	}

	/**
	 * Continuation of the onPublish callback.
	 */
	private void onTitleUpdatedForPublish() {

		final VideoData video = getVideo();

		mGalsalioVideoController.publishVideo(video, user, new VideoDatabaseHelper.IVideoWriteCallback() {
			@Override
			public void onVideoWrite(boolean result) {
				if (result) {
					GalsalioContext.tracker().trackAdjust(AdjustEvent.PUBLISH(getVideo(), GalsalioContext.getInstance().getVideoCache().getPublishCategoryId()));
					GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.PUBLISH(getVideo(), GalsalioContext.getInstance().getVideoCache().getPublishCategoryId()));				
					if (mListener != null) {
						mListener.onVideoPublished(video);
					}
				}
				else if (getActivity() != null) {
					ErrorMessage.VIDEO_PUBLISH_FAIL.getDialog(getActivity()).show();
				}
				
				setmIsProcessing(false);
			}
		});

	}

	/**
	 * Mirrors the publish guards: an unpublished video or a missing user stops here. A successful
	 * unpublish is reported through the same onVideoPublished listener call used for publishing.
	 */
	private void onUnpublish() {
		
		final VideoData video = getVideo();
		if (! video.isPublished()) {
			DefaultLogger.e(TAG, "onUnpublish: VideoData is already unpublished!");
			return;
		}
		else if (user == null) {
			DefaultLogger.e(TAG, "onUnpublish: cannot unpublish, user is null!");
			return;
		}

		DefaultLogger.d(TAG, "eqw onUnpublish - category="+video.getCategoryId());
		
		this.setmIsProcessing(true);
		
		mGalsalioVideoController.unpublishVideo(video, user, new VideoDatabaseHelper.IVideoWriteCallback() {
			@Override
			public void onVideoWrite(boolean result) {
				
				if (result) {
					if (mListener != null)
						mListener.onVideoPublished(video);
				}
				else if (getActivity() != null) {
					ErrorMessage.VIDEO_UNPUBLISH_FAIL.getDialog(getActivity()).show();
				}
				
				setmIsProcessing(false);
			}
		});
	}

	/**
	 * Buttons stay disabled while there is no video or a request is processing. Both buttons share
	 * one enabled state, since each mode shows at most one of them. Before the view exists the
	 * buttons are null, so only the state is computed and logged.
	 */
	@Override
	protected void updateButtons() {

		super.updateButtons();

		final int mode = getButtonMode();

		boolean isActive = false;

		final VideoData video = getVideo();
		if (video != null && !getmIsProcessing()) {
			if (mode == 2) {
				// publish mode
				isActive = user != null && !video.isPublished();
			}
			else if (mode == 3) {
				// unpublish mode
				isActive = user != null && video.isPublished();
			}
			else if (mode == 4) {
				// update mode
				isActive = true;
			}
		}
		
		DefaultLogger.d(TAG, "updateButtons - mode="+mode+" enabled="+isActive+" user="+user);
		
		if (publishBtn != null && unpublishBtn != null && video != null) {
			
			UIUtils.setVisibleOrGone(publishBtn,	 mode == 2 || mode == 4);
			UIUtils.setVisibleOrGone(unpublishBtn, mode == 3);
			
			publishBtn.setEnabled(isActive);
			unpublishBtn.setEnabled(isActive);
			
			// Mode 4 reuses the publish button for saving, so its label is replaced.
			if (mode == 4)
				publishBtn.setText(getResources().getString(R.string.z2_videodetail_btn_save));
		}
	}

    /**
     * Treats a maximal run of non-space characters around the caret as the token, so in "cat do"
     * with the caret at the end the token is "do".
     */
    private class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {

        	// Search for the space before this word.
            int i = cursor;
            // Walks back from the caret to just after the nearest preceding space, or to 0.
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            
            // For strings that start with spaces, it will return the index of the first char without the space.
            while(i < cursor && text.charAt(i) == ' ') {
            	i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {

        	// Search for the space after this word.
            int i = cursor;
            final int len = text.length();
            // The token ends at the first space at or after the caret, or at the text's end.
            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            // If there are no spaces, return the length of the string.
            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
               i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
               return text;
            } else {
                if (text instanceof Spanned) {
                    final SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }

    /**
     * Starts the token just after the nearest '#' before the caret; with no '#' the start equals
     * the caret, giving an empty token and no suggestions.
     */
    private class HashTagTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
        	
        	// Search for the hash before this word.
        	int i = cursor;
        	// The walk back crosses spaces, so in "#cat dog" with the caret at the end the start
        	// is index 1 and the token is "cat dog".
        	while(i > 0 && text.charAt(i - 1) != '#') {
        		i--;
        	}
        	
            // For strings without a hash tag, it will return the index of the cursor so that it does not show any text suggestion
        	if (i >= 1 && text.charAt(i - 1) == '#') {
                return i;
            } else {
                return cursor;
            }
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
        	
        	// Search for the space after this word.
        	int i = cursor;
            final int len = text.length();
            while(i < len) {
            	if (text.charAt(i) == ' ') {
            		return i;
            	} else {
            		i++;
            	}
            }
            // if no spaces, return length of string to show all suggestions
            return len;
        }

        /**
         * Appends a space to the chosen suggestion in the same way as SpaceTokenizer, keeping
         * spans on Spanned text.
         */
        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
              i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
               return text;
            } else {
                if (text instanceof Spanned) {
                    final SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }
    
}
