/*
 * Downloads a page on a background thread, then on the UI thread pulls `<meta property content>`
 * pairs out of its HTML and passes a ReceivedVideo built from them to the callback. The URL is
 * saved in a field by doInBackground so that onPostExecute can build the video from it. A failed
 * download still reaches the callback, with empty metadata.
 */
package com.galsalio.sdk.video;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asynctask to load video html and extract videourl and thumb url
 * 
 */
public class VideoHtmlLoader extends AsyncTask<String, Void, String> {

	public static final String TAG = "VideoHtmlLoader";

	public interface Callbacks {
		public void onVideo(ReceivedVideo video);
	}

	private Callbacks callbacks;
	private String url;

	public VideoHtmlLoader(Callbacks cb) {
		this.callbacks = cb;
	}

	protected String doInBackground(String... urls) {
		// Only the first argument is used.
		url = urls[0];
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);

		String htmldata = null;
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			htmldata =  EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			Log.e(TAG, "Error loading html - " + e.toString());
		} finally {
			// A new client is made for each task, and its connections are shut down whether the
			// request succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		return htmldata;
	}

	// onPostExecute displays the results of the AsyncTask.
	@Override
	protected void onPostExecute(String htmldata) {
		// A null page from a failed download becomes an empty string, so no tag matches and every
		// lookup below returns null.
		Map<String,String> meta = readMetaData(htmldata != null ? htmldata : "");

		ReceivedVideo video = new ReceivedVideo(url);
		video.setThumbFilename( meta.get("og:image"));
		video.setVideoUrl( meta.get("og:video") );
		// With no og:title the concatenation yields "Received : null".
		video.setTitle( "Received : " + meta.get("og:title") );
		callbacks.onVideo( video );
	}
	
	private Map<String,String> readMetaData(String htmldata) {
		Map<String,String> data = new HashMap<String,String>();
		
		// extract all metadata
		String re1 = "<meta property=\"(.*?)\" content=\"(.*?)\" />";	
		// Matches only tags written exactly as property, then content, in double quotes, ending
		// with " />". The lazy groups stop at the first closing quote.
		Pattern p = Pattern.compile(re1);
		Matcher m = p.matcher(htmldata);
		while (m.find()) {
			String meta = m.group(1);
			String value = m.group(2);
			Log.i(TAG, "read metadata : " + meta + "="+ value);
			
			// If a property repeats, the later value replaces the earlier one.
			data.put(meta, value);
		}
		
		return data;
	}
}
