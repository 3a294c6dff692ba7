package com.galsalio.sdk.network.event;

/**
 * Error details.
 *
 */
public class NetworkError {
	/**
	 * Built-in codes. A server-sent code can be any string, so compare codes with equals().
	 */
	public static final String ERROR_IMAGE_UPLOAD_FAIL = "galsalio_server_group_uploadedimage";
	public static final String ERROR_AUDIO_UPLOAD_FAIL = "galsalio_server_group_uploadedaudio";
	public static final String ERROR_VIDEO_UPLOAD_FAIL = "galsalio_server_group_uploadedvideo";
	public static final String ERROR_HD_LINK_FAIL      = "galsalio_server_group_videofinal";
	public static final String ERROR_SOCKET_CONNECTION = "galsalio_service_start";
	public static final String ERROR_SOCKET_CONNECTION_CERTIFICATE = "galsalio_service_start_cert";
	
	/**
	 * Error code. 
	 * One of the ERROR_* constants from this class OR arbitrary error string received from the server.
	 */
	public String code;
	
	/**
	 * Indicates if the error was received from the server
	 */
	public boolean fromServer;
	
	/**
	 * Adiditional error bug information
	 */
	public String debugText; 

	/**
	 * debugText is not written by NetworkEvent.writeToParcel, so it is always null after a parcel
	 * round trip.
	 */
	public NetworkError(String code, boolean fromServer, String debugText) {
		super();
		this.code = code;
		this.fromServer = fromServer;
		this.debugText = debugText;
	}
}
