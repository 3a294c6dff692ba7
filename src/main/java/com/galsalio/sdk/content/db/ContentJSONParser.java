package com.galsalio.sdk.content.db;

import android.content.Context;
import android.util.SparseArray;

import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.json.JSONParser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BundleFeature;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.TaskJSONModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to handle parsing of content JSON from the server.
 */
public class ContentJSONParser {

    public static final String TAG = DefaultLogger.makeLogTag( ContentJSONParser.class );

    /**
     * Parses result json into shop and content structure.
     * @param json raw json string
     * @param context
     */
    public static ContentJSONModel parse( String json, Context context ) throws JSONException {
        // Parse JSON into Model
        ContentJSONModel model = null;
        try {
            // Malformed JSON is caught here, so this method returns null instead of throwing
            // despite its throws clause. Callers must check for null.
            model = JSONParser.parse( new JSONObject( json ), ContentJSONModel.class );
        } catch ( JSONException e ) {
            DefaultLogger.e( TAG, "JSON Parse error", e );
            return null;
        }

        // JSONParser may yield no model even for well-formed JSON; the caller gets the same null.
        if( model == null ) {
        	DefaultLogger.e( TAG, "JSON parse error: model/shop info is null" );
            return null;
        }
        
        // The id index lets features and categories resolve bundle ids. Duplicate ids keep the
        // last bundle.
        SparseArray<CharBundle> lookup = new SparseArray<CharBundle>();
        for (CharBundle b : model.bundles) {
        	lookup.put(b.getId(), b);
        }

        for (BundleFeature f : model.features) {
            // A feature that names an unknown bundle is skipped with a log entry, not treated as a
            // fatal error.
            CharBundle bundle = lookup.get(f.getBundleId());
            if (bundle == null) {
                DefaultLogger.e(TAG, "Invalid JSON in features : bundle " + f.getBundleId() + " not found");
                continue;
            }
            
        	// Update bundle so it knows it is featured.
        	bundle.setFeature( f );
        }


        // Setup categories
        for (CharCategory category : model.categories) {
            // Ids are resolved in their JSON order. Unknown ids are skipped, and a repeated id is
            // passed to addBundle again.
            int[] ids = category.getJSONBundleIds();
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                CharBundle bundle = lookup.get(id);
                if (bundle == null) {
                    DefaultLogger.e(TAG, "Invalid JSON in category "+category.getName()+" : bundle id " + id + " not found");
                    continue;
                }
                category.addBundle(bundle);
            }

            // The featured list is resolved separately, so a bundle can appear both as a member
            // and as a featured bundle of one category.
            ids = category.getJSONFeatureIds();
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                CharBundle bundle = lookup.get(id);
                if (bundle == null) {
                    DefaultLogger.e(TAG, "Invalid JSON in category "+category.getName()+" : bundle id "+id+" not found");
                    continue;
                }
                category.addFeaturedBundle(bundle);
            }
        }
        
        // Add the base url to the cached image data
        // Be sure to get correct image size for screen capabilities
        model.addBaseUrlToAll( new ImageSizeUtil( context ) );
    	
    	return model;
    }

    /**
     * Parses result json into a task model.
     * @param json raw json string
     */
    public static TaskJSONModel parse( String json ) throws JSONException {
        // Parse JSON into Model
        TaskJSONModel model = null;
        try {
            // This follows the same contract as the content parse: bad JSON or a missing model
            // returns null.
            model = JSONParser.parse( new JSONObject( json ), TaskJSONModel.class );
        } catch ( JSONException e ) {
            DefaultLogger.e( TAG, "JSON Parse error", e );
            return null;
        }

        if( model == null ) {
            DefaultLogger.e( TAG, "JSON parse error: model/shop info is null" );
            return null;
        }

        return model;
    }
}
