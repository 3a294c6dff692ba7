/*
 * Turns a search query into tag tokens and keeps them styled in a SearchView, where each
 * recognised tag appears as a padded, coloured block. getStyledQuery rebuilds the query and
 * records the tag list and each tag's start offset; styleValidTags then colours those ranges, so
 * it must run after getStyledQuery. A text watcher notices deletions and, when the edit falls
 * inside a tag, removes the whole tag, restyles the rest and passes the new query to the inherited
 * onNewStyledQuery listener. mNotDeleted stops that programmatic update from deleting another tag.
 */
package com.galsalio.sdk.ui.video.views;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.search.SearchViewController;

import java.util.ArrayList;
import java.util.List;

public class TagsViewController extends SearchViewController {

	private String 				TAG	= DefaultLogger.makeLogTag(TagsViewController.class);
	private Activity			mActivity;
	private SearchView 			mSearchView;
	private boolean 			mNotDeleted = true;
	private List<String> 		mValidTagsList;
	/**
	 * The offset of the space that comes just before each tag in the styled query, in the same
	 * order as mValidTagsList.
	 */
	private List<Integer> 		mValidTagsIndexes;

	public TagsViewController(Activity activity, SearchView searchView) {
		mActivity = activity;
		mSearchView = searchView;
	}

	@Override
	public void setQuery(List<String> validTagList, String query) {
		String newStyledSuggestion = getStyledQuery(validTagList, query);
		mSearchView.setQuery(newStyledSuggestion, false);
		styleValidTags(newStyledSuggestion);
	}

	@Override
	public void setQuery(String query) {}

	public void styleValidTags (String query) {

		// Turning deletion handling back on here, after the view's text has been replaced, means
		// that the text change caused by the restyle itself removed no tag.
		mNotDeleted = true;
		TextView text = initSearchTextView();
		String restQ = query;
		String tmpQ = "";
		for (String vTag : mValidTagsList) {
			// The range starts one character before the tag and ends one after it, covering its
			// padding. With "my  cat   big dog  ", tag "cat" colours offsets 3 to 7, then "big
			// dog" is found in the remaining text and colours offsets 9 to 17.
			int start = restQ.indexOf(vTag) - 1;
			int end = vTag.length() + start + 2;
			Spannable sText = (Spannable)text.getText();
			sText.setSpan(new BackgroundColorSpan(mActivity.getResources().getColor(R.color.accent_secondary)), 
					tmpQ.length() + start, tmpQ.length() + end, 0);
			sText.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.neutral_light)), 
					tmpQ.length() + start, tmpQ.length() + end, 0);	
			restQ = restQ.substring(end, restQ.length());
			tmpQ = tmpQ + query.substring(0, end);
		}
	}

	public String getStyledQuery (List<String> validTags, String query) {

		// Matching ignores spaces and case, e.g. query "my cat big dog" with tags "cat" and "big
		// dog" becomes "mycatbigdog".
		String tempQuery = deleteWhiteSpaces(query).toLowerCase();
		String styledQuery = "";
		mValidTagsList = validTags;

		for (String vTag : mValidTagsList ) {

			int index = tempQuery.indexOf(deleteWhiteSpaces(vTag.toLowerCase()));
			// Text before a tag is kept once, without its spaces, followed by one space. The
			// example gives "my  cat  " then "my  cat   big dog  ".
			if (index > 0) {
				styledQuery = styledQuery.concat(tempQuery.substring(0 , index) + " ");
			}
			String newVTag = " " + vTag + " ";
			newVTag = newVTag + " ";
			styledQuery = styledQuery + newVTag;
			String temp = deleteWhiteSpaces(vTag);
			// The matched part is consumed, so each tag is searched for only in the text after the
			// previous one; whatever is left at the end is appended with one space.
			if (temp.length() + index <= tempQuery.length()) {
				tempQuery  = tempQuery.subSequence(temp.length() + index, tempQuery.length()).toString();
			}
		}
		if (tempQuery.length() != 0)
			styledQuery = styledQuery.concat(tempQuery  + " ");
		mValidTagsIndexes = updateIndexes(mValidTagsList , styledQuery);
		return styledQuery;
	}

	private List<Integer> updateIndexes(List<String> validTags, String query) {

		String tempQuery = query;
		List<Integer> indexes = new ArrayList<>();
		int queryLength = 0;
		// Each tag's offset points at its leading space. In "my  cat   big dog  " that gives 3 for
		// "cat", then the search jumps past the tag, its two padding spaces and one more, to
		// offset 9, which gives 9 for "big dog".
		for (String tag : validTags) {
			int index = indexOfTag (tempQuery, tag);
			tempQuery.substring(0 , index);
			queryLength = queryLength + index;
			int tagIndex = queryLength;
			int tagLength = tag.length() + 2;
			indexes.add(tagIndex);
			queryLength = queryLength + tagLength + 1;
			tempQuery = query.substring(queryLength , query.length());
		}
		return indexes;

	}

	private int indexOfTag (String tempQuery, String tag) {
		int index = tempQuery.toLowerCase().indexOf(tag.toLowerCase());
		return (index - 1);
	}

	private String deleteWhiteSpaces (String query) {
		return  query.trim().replace(" ", "");
	}

	private TextView initSearchTextView() {
		TextView toInputTextView = (TextView)mSearchView.findViewById(R.id.search_src_text);
		// The watcher is removed before it is added, so repeated calls keep only one registration.
		toInputTextView.removeTextChangedListener(mTextWatcher);
		toInputTextView.addTextChangedListener(mTextWatcher);
		return toInputTextView;
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		private String prevStr;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only a change that leaves shorter, non-empty text is treated as a deletion; prevStr
			// is taken just before each change.
			if (s.length() != 0 && s.length() < prevStr.length()) {
				if (mNotDeleted) deleteCurrentTag (s, start);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			prevStr = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	private void deleteCurrentTag (CharSequence s, int cursorIndex) {

		DefaultLogger.d(TAG, "current query : " + s.toString());

		for (int i = 0; i < mValidTagsIndexes.size() ; i++) {

			DefaultLogger.d(TAG, "ValidTagList : " + i + " " + mValidTagsList.get(i) + ", index= " +  String.valueOf(mValidTagsIndexes.get(i)));
			int startIndex 	= mValidTagsIndexes.get(i);
			// A tag covers its recorded start through one position past its length, e.g. "cat" at
			// 3 covers 3 to 7.
			int endIndex 	= startIndex + mValidTagsList.get(i).length() ;
			endIndex++;

			if (cursorIndex >= startIndex && cursorIndex <= endIndex) {

				DefaultLogger.d(TAG, "Tag to be deleted is: " + mValidTagsList.get(i));
				String s1, s2;
				String query = s.toString();

				if (startIndex > 0)
					s1 = query.substring(0 , startIndex);
				else
					s1 = "";
				DefaultLogger.d(TAG, "first returned part : " + s1);

				// The text kept after the tag starts at the next tag's recorded offset; for the
				// last tag nothing is kept.
				int restQueryIndex;
				if (i == (mValidTagsIndexes.size() - 1)) restQueryIndex = query.length();
				else restQueryIndex = mValidTagsIndexes.get(i + 1);
				s2 = query.substring(restQueryIndex , query.length());
				DefaultLogger.d(TAG, "second returned part : " + s2);

				if (i == (mValidTagsList.size() - 1) && s2.length() == 0) {
					s2 = "";
				}		

				mValidTagsList.remove(i);
				mValidTagsIndexes.remove(i);
				String returnedQuery = s1.concat(s2);
				DefaultLogger.d(TAG, "final returned query : " + returnedQuery);
				// Turned off so the restyle below cannot trigger a second tag deletion.
				mNotDeleted = false;
				setQuery(mValidTagsList, returnedQuery);
				onNewStyledQuery.updateQuery(returnedQuery);
				break;
			}
		}
	}
}
