/*
 * Collects the protocol names of the websocket JSON-RPC layer as constants: outgoing request
 * method names, keys for their params, method names of calls the server sends, and keys and values
 * read from those calls.
 */
package com.galsalio.sdk.network.ws;

public class ServerConstants {
	/**
	 * Integer codes, each distinct, unlike the string names that make up the rest of the class.
	 */
	public static final int MESSAGE_ADD_HANDLER = 1;
	public static final int MESSAGE_REMOVE_HANDLER = 2;
	public static final int MESSAGE_CONNECT = 3;

	// Request server
	public static final String SERV_AUTHENTICATE = "authenticate";
	
	/**
	 * A request name can be passed as the method of an RPCCall, whose toString wraps it with the
	 * fixed id "001", the params and "jsonrpc" "2.0".
	 */
	public static final String SERV_CREATE_JOB = "createJob";
	public static final String SERV_CONTINUE_JOB = "continueJob";
	public static final String SERV_FINISH_JOB = "finishJob";
	public static final String SERV_CANCEL_JOB = "cancelJob";
	public static final String SERV_UPDATE_JOB = "updateJob";
	public static final String SERV_PROCESS_JOB = "processJob";
	public static final String SERV_PUBLISH_VIDEO = "publishVideo";
	public static final String SERV_UPDATE_VIDEO = "updateVideo";

    public static final String SERV_GET_SHOP_VERSION = "getShopVersion";
    public static final String SERV_GET_SHOP_DATA = "getShop";
	
	// declare contants for parameter name in request server calls
	public static final String PARAM_THUMB = "thumb";
	public static final String PARAM_VIDEO_ID = "videoId";
	public static final String PARAM_JOB_ID = "jobId";
	public static final String PARAM_VIDEO_DATA = "meta";
	public static final String PARAM_JOB_DATA = "job";
	/**
	 * Passing a StringWrapper under this key through RPCCall.setParam defers the token, so
	 * getParams writes its string form at send time, or removes the key and logs an error if the
	 * wrapper is not set.
	 */
	public static final String PARAM_SECURITY_TOKEN = "token";
	public static final String PARAM_PROFILE_PIC_URL= "profilePicBaseURL";
	/**
	 * Same value as PARAM_VIDEO_PUBLISHED below, so both refer to one JSON key.
	 */
	public static final String PARAM_VIDEO_PUBLISH= "publish";
	public static final String PARAM_USE_WATERMARK = "useWatermark";
	public static final String PARAM_VIDEO_CATEGORY  = "categoryId";
	public static final String PARAM_SHOP_VERSION = "version";

    // server calls
	public static final String CALL_AUTHENTICATION = "onAuthenticated";
	/**
	 * ServerCommunications.parseRPC takes a message's "method" string, so these names are what
	 * RPCCall.getMethod returns inside handleServerCall; a message without "method" or "params"
	 * fails parsing and never reaches the listener.
	 */
	public static final String CALL_JOB_CREATED = "onJobCreated";
	public static final String CALL_JOB_CONTINUED = "onJobContinued";
	public static final String CALL_JOB_FINISHED = "onJobFinished";
	public static final String CALL_JOB_CANCELED = "onJobCanceled";
	public static final String CALL_JOB_LINK_READY = "onJobLinkReady";
	public static final String CALL_VIDEO_PUBLISHED = "onVideoPublished";
	public static final String CALL_VIDEO_UPDATED = "onVideoUpdated";	
	public static final String CALL_ERROR = "onError";
	
	// shop data
    public static final String CALL_SET_SHOP_VERSION = "setShopVersion";
    public static final String CALL_SET_SHOP_DATA = "setShop";

    // declare contants for parameter name in server calls
	public static final String PARAM_LINK = "link";
	public static final String PARAM_LINK_TYPE = "type";
	public static final String PARAM_ALPHA_LINK = "alpha";
	public static final String PARAM_UPLOAD_URL = "uploadUrl";
    public static final String PARAM_REST_API_URL = "rest";

    // declare contants for parameter name of shop data
    public static final String PARAM_SHOP_DATA = "shop";

	/**
	 * Link type values, in upper case unlike the keys around them.
	 */
	public static final String PREVIEW_LINK = "PREVIEW";
	public static final String SHARE_LINK = "SHARE";
	public static final String FINAL_LINK = "FINAL";

	public static final String CALL_JOB_RENDERED = "onJobRendered";
	
	public static final String PARAM_RENDER_VIDEO_URL = "videoFile";
	public static final String PARAM_RENDER_LINK = "videoPage";
	public static final String PARAM_RENDER_PARAMS = "videoInfo";

    public static final String PARAM_ERROR_CODE = "code";
    public static final String PARAM_ERROR_DESC = "description";

	/**
	 * PARAMS_TOKEN has the same value as PARAM_SECURITY_TOKEN, so both name one key in a params
	 * object.
	 */
	public static final String PARAMS_TOKEN = "token";
	public static final String PARAMS_SWITCHES = "switches";
	public static final String PARAMS_EXPERIMENTS = "experiments";
	public static final String PARAMS_SWITCHES_OVERRIDE = "user_override";
	public static final String PARAM_VIDEO_PUBLISHED = "publish";
}
