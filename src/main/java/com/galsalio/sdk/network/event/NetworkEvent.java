package com.galsalio.sdk.network.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.galsalio.sdk.logging.DefaultLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only some fields survive parcelling. alphaUrl, videoPublished and error.debugText are not
 * written, so they come back null, false and null. options travels as a JSON string.
 */
public class NetworkEvent implements Parcelable {
	private static final String TAG = DefaultLogger
			.makeLogTag(NetworkEvent.class);

	/**
	 * Enum with all kinds of network events
	 */
	public static enum EventType {

		/** Shop version recieved. Indicates that shop data is fresh and can be
		 * read from internal storage
		 */
		ON_SHOP_VERSION_RECIEVED,
		/**
		 * Shop data received and stored in memory cache.
		 * Internal storage updated. 
		 */
		ON_SHOP_DATA_RECIEVED,

		/**
		 * Recieved when a new job/catch started.
		 */
		ON_JOB_CREATED,
		/**
		 * CancelJob command sent and completed successfully
		 */
		ON_JOB_CANCELLED, 

		/**
		 * ContinueJob command sent and completed successfully
		 */
		ON_JOB_CONTINUED, 

		/**
		 * Received when the render and upload processes have been finished
		 */
		ON_JOB_FINISHED,
		/**
		 * Recieved when a LinkPreview command completed successfully
		 */
		ON_JOB_LINK_PREVIEW,
		/**
		 * Recieved when a LinkShare command completed successfully
		 */
		ON_JOB_LINK_SHARE,
		/**
		 * Recieved when a RenderVideo command completed successfully
		 */
		ON_JOB_RENDERED,
		/**
		 * Received when the RenderFinal command completed successfully
		 */
		ON_JOB_LINK_FINAL,

		/**
		 * Received when the Image upload process has completed successfully
		 */
		ON_IMAGE_UPLOADED,
		/**
		 * Received when the video upload process has completed successfully
		 */
		ON_VIDEO_UPLOADED,
		/**
		 * Received when the audio upload process has completed successfully
		 */
		ON_AUDIO_UPLOADED,

		/**
		 * Recieved when connection to the Internet has been established
		 */
		ON_INTERNET_CONNECTED,

		/**
		 * Recieved when sing in op completed successfully
		 */
		ON_AUTHENTICATED,

		/**
		 * Received when the service and server connection has been lost
		 */
		ON_SOCKET_DISCONNECTED, // disconnect

		/**
		 * Received when the Internet connection has been lost
		 */
		ON_INTERNET_LOST, // disconnect

		/**
		 * Received when error occurs. Event object will have field 'error' assigned.
		 */
		ON_ERROR, 
	}

	/**
	 * Event data. Field value may be missing depending on event type.
	 */
	public JSONObject options;
	public String jobId;
	public String videoUrl;
	public String linkUrl;
	public String alphaUrl;
	public String thumbUrl;
	public String viberParams;
	public int shopVersion;
	public String shopData;
	public boolean videoPublished; // isVideoPublished
	public NetworkError error;

	public EventType type;

	public NetworkEvent(EventType type) {
		super();
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the reading constructor field for field; add any new
		// field at the same position in both. type must not be null or toString() throws.
		out.writeString(type.toString());
		out.writeString(jobId);
		out.writeString(videoUrl);
		out.writeString(linkUrl);
		out.writeString(thumbUrl);
		out.writeString(viberParams);

		out.writeInt(shopVersion);
		out.writeString(shopData);

		// The error is reduced to its code and fromServer flag. A null error writes a null code
		// and 0.
		out.writeString(error == null ? null : error.code);
		out.writeInt(error != null && error.fromServer ? 1 : 0);
		
		out.writeString((options != null) ?  options.toString() : null);
	}

	protected NetworkEvent(Parcel in) {
		// Reads must follow writeToParcel's order exactly, or every later field is shifted.
		type = EventType.valueOf(in.readString());
		jobId = in.readString();
		videoUrl = in.readString();
		linkUrl = in.readString();
		thumbUrl = in.readString();
		viberParams = in.readString();
		shopVersion = in.readInt();
		shopData = in.readString();
		String code = in.readString();
		// The boxed 1 equals the auto-boxed int only when 1 was written, so any other value gives
		// false.
		boolean fromServer = in.readInt() == 1;
		// An error is rebuilt only when a code was written. A fromServer flag without a code is
		// dropped.
		if (code != null) {
			error = new NetworkError(code, fromServer, null);
		} 
		String  optionsStr = in.readString();
		// Malformed option JSON is logged and options stays null, so the read does not fail.
		if(optionsStr != null) {
		    try {
        		options = new JSONObject(optionsStr);
            } catch (JSONException e) {
                DefaultLogger.e(TAG, e);
            }
		}
	}

	public static final Parcelable.Creator<NetworkEvent> CREATOR = new Parcelable.Creator<NetworkEvent>() {

		public NetworkEvent createFromParcel(Parcel in) {
			return new NetworkEvent(in);
		}

		public NetworkEvent[] newArray(int size) {
			return new NetworkEvent[size];
		}
	};
}
