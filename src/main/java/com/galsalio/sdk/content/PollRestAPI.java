/*
 * Calls the back-end REST API to load a poll and to send a vote, and reports results through
 * OnVoteListener. It also posts an email address to a given URL. Requests are built with
 * RestRequestBuilder from the NetworkConfig values. getPoll tags its request, so cancel can remove
 * it from the shared Volley queue.
 */
package com.galsalio.sdk.content;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.json.JSONParser;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VotingJSONModel;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.rest.RestRequestBuilder;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class PollRestAPI {

    protected static final String TAG = "Galsalio.Content.PollRestAPI";

    private static final String NETWORK_REQUEST_TAG = "Galsalio.Content.PollRestAPI";

    /**
     * Supplies the base URL and the app, locale and user values that each request sends.
     */
    private final NetworkConfig config;

    public PollRestAPI(NetworkConfig config) {
        this.config = config;
    }

    /**
     * onPollLoaded gets null when loading fails; onVoteSent reports true on a reply and false on
     * an error.
     */
    public interface OnVoteListener {
        void onPollLoaded(VotingJSONModel poll);
        void onVoteSent(boolean b);
    }

    /** Loads the poll question and its options as json. */
    public void getPoll(final OnVoteListener listener) {

        Log.d(NETWORK_REQUEST_TAG, "getPoll");

        RestRequestBuilder req = new RestRequestBuilder(config.restApiUrl, "poll");

        req.addParameter("appName", config.appName); // app name for galsalio back-end
        req.addParameter("locale", config.locale);

        // Lets cancel remove this request by its tag.
        req.setTag(NETWORK_REQUEST_TAG);

        req.sendForJson(new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                listener.onPollLoaded(JSONParser.parse(response, VotingJSONModel.class));
            }
        }, new Response.ErrorListener() {

            @Override public void onErrorResponse(VolleyError error) {
                Log.e(NETWORK_REQUEST_TAG, "getPoll API call failed");
                // A null poll tells the listener the load failed; unlike in sendVote, the listener
                // here is used without a null check.
                listener.onPollLoaded(null);
            }
        });
    }

    /** Sends a vote; the email is only added when it looks valid. */
    public void sendVote(String pollId, String selectedId, String messageText, String email, final OnVoteListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(config.restApiUrl, "poll/vote", true);

        // A null poll id or option id is sent as "none".
        req.addGetParameter("pid", pollId == null ? "none" : pollId); 					// pollId
        req.addGetParameter("cid", selectedId == null ? "none" : selectedId); 			// selected optionId
        req.addGetParameter("appName", config.appName);
        req.addGetParameter("appVersion", config.appVersion);							// version of application
        req.addGetParameter("appPlatform", config.appPlatform);							// version of platform on device
        req.addGetParameter("lang", config.locale);										// android language code
        req.addGetParameter("mcc", config.mobileCountryCode);							// GSM MCC code
        req.addGetParameter("uuid", config.userId);										// galsalio user id

        // For example, "a@b" is added and "ab" is not sent.
        if(validateEmail(email)) 
        	req.addGetParameter("email", email);// user-provided email		

        // A null message becomes an empty body, so getBytes is never called on null.
        if(TextUtils.isEmpty(messageText)) messageText = "";
        // The raw message text goes out as UTF-8 bytes under a JSON content type.
        req.setCustomBody("application/json", messageText.getBytes(Charset.forName("UTF-8"))); // UTF-8 text, empty if no message
        req.sendForJson(new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                // The listener is optional here; a null listener means the result is dropped.
                if (listener != null) listener.onVoteSent(true);
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
            	
            	Log.e(NETWORK_REQUEST_TAG, "Error in server");
            	// The status code is logged only when the error carries a network response.
            	Log.d(NETWORK_REQUEST_TAG, "Error: " + error + ">>"
            			+ (error.networkResponse != null ? error.networkResponse.statusCode + ">>" + error.networkResponse.data : "no response")
            			+ ">>" + error.getCause() + ">>" + error.getMessage());
            	
                if (listener != null) listener.onVoteSent(false);
            }
        });
    }
    
    
    // a very simple email validation
    private boolean validateEmail(String email)
    {
    	// True only for non-empty input that contains '@'.
    	if(TextUtils.isEmpty(email))
    		return(false);
    	
    	return(email.contains("@"));
    }
    
    
    /**
     * Returns silently for an email that fails validateEmail, so nothing is sent.
     */
    public void sendEmailToMailChimp(String url, String mailChimpListId, String mailChimpAPIKey, String email)
    {    	    	
    	if(!validateEmail(email))
    		return;
    	
    	// send the email to MailChimp
		JSONObject data    	= new JSONObject(); 
		JSONObject parameters 	= new JSONObject(); 
		try {
			parameters.put("email", email);				
			// The request body holds the API key, the list id and the email.
			data.put("apikey", mailChimpAPIKey);
			data.put("id", mailChimpListId);	
			data.put("email", email);					
			
			RestRequestBuilder req = new RestRequestBuilder(url, Request.Method.POST);			    
		    req.setJsonBody(data);	
		    Log.d(NETWORK_REQUEST_TAG, "sending mailchimp request");
		    // The request is sent without a listener, so the caller never learns the result.
		    req.send();	
			
		} catch (JSONException e) {
			// A JSON error only prints its stack trace, and no request is sent.
			e.printStackTrace();
		}	    
    }
    
    public void cancel() {
        Log.i(NETWORK_REQUEST_TAG, "cancel - ");
        // Only requests tagged with NETWORK_REQUEST_TAG are dropped from the shared queue.
        GalsalioCacheManager.basicQueue().cancelAll(NETWORK_REQUEST_TAG);
    }

}
