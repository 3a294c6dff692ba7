/*
 * Holds a voting bundle read from JSON and manages the display order of its candidate images.
 * randomize shuffles the candidates list in place, getOrder records the current order as an id
 * string, and setOrder restores a saved order by rebuilding that same list, so all three share and
 * change one list.
 */
package com.galsalio.sdk.models;

import android.text.TextUtils;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Voting bundle info, parsed directly from json
 */

public class VotingJSONModel {

    public static final String TAG = DefaultLogger.makeLogTag(VotingJSONModel.class);


    @JsonProperty
    public String id;
    @JsonProperty
    public Meta meta;
    @JsonProperty
    public List<VotingImages> candidates;


    /** for randomizing order of images */
    public void randomize() {
        Collections.shuffle(candidates);
    }

    /**
     * we'll use the image ids sequence to track the order chosen.
     */
    public String getOrder() {
        final String[] ids = new String[candidates.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = candidates.get(i).id;
        }
        // Example: candidates with ids a, b and c give "a|b|c"; an empty list gives an empty
        // string.
        return TextUtils.join("|", ids);
    }

    public void setOrder(String order) {
        DefaultLogger.d(TAG, "setOrder - " + order);
        // The pipe is escaped because split takes a regular expression.
        String[] ids = order.split("\\|");
        // Candidates are indexed by id before the list is cleared; when ids repeat, only the last
        // candidate with that id is kept.
        Map<String, VotingImages> map = new HashMap<>(candidates.size());
        for (VotingImages cc : candidates) {
            map.put(cc.id, cc);
        }
        candidates.clear();
        VotingImages vi;
        for (int i = 0; i < ids.length; ++i) {
            DefaultLogger.d(TAG, "setOrder - add " + ids[i]);

            vi = map.get(ids[i]);
            // Ids with no matching candidate are skipped, and candidates not named in the order
            // are left out, so "c|a" over a, b, c leaves c then a.
            if (vi != null) candidates.add(vi);
        }
    }


    public VotingImages getImageById(String imgId) {
        // A linear scan; a null id or no match returns null.
        if (imgId != null) {
            for (VotingImages cc : candidates) {
                DefaultLogger.d(TAG, "getImageById " + cc + " - " + imgId);
                if (imgId.equals(cc.id)) {
                    return cc;
                }
            }
        }
        return null;
    }


    /** for json parsing*/
    public class Meta {

        @JsonProperty
        public String layout;
        @JsonProperty
        public String type;
    }


}
