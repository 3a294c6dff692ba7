/*
 * Sorts tags into valid and invalid lists in the order added, keeping duplicates; toString prints
 * both, for example valid=(a,b) invalid=(c).
 */
package com.galsalio.sdk.search;

import android.text.TextUtils;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.List;

public class ValidatedTags {
    public final static String TAG = DefaultLogger.makeLogTag( ValidatedTags.class );

    public List<String> validTags = new ArrayList<String>();
    public List<String> invalidTags = new ArrayList<String>();

    public void add( String tag, boolean isValid ) {
        if ( isValid ) {
            validTags.add( tag );
        }
        else {
            invalidTags.add( tag );
        }
    }

    @Override
    public String toString() {
        return "valid=(" + TextUtils.join( ",", validTags ) + ") invalid=(" +
          TextUtils.join( ",", invalidTags ) + ")";
    }
}
