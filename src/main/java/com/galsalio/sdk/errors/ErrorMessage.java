/*
 * Describes an error by a client key or a server code and resolves it lazily into title and
 * message string resources, used for alert dialogs or plain text. To resolve, a server code is
 * first mapped to a client key through ErrorCodeMap. Then resources named key + "_errormsg_title"
 * and key + "_errormsg_text" are looked up by name, falling back to the defaults set by init. The
 * shared constants are resolved on first use, so init should run before any dialog or text is
 * requested. Equality and hashing use the client key alone.
 */
package com.galsalio.sdk.errors;

import android.app.AlertDialog;
import android.content.Context;

import com.galsalio.sdk.network.event.NetworkError;

/**
* Class for showing errors in a consistent way.
*
* Usage: new ErrorMessage("galsalio_upload_timeout").getDialog(context).show();
* or: ErrorMessage.CAMERA_NOT_AVAILABLE.getDialog(context).show();
*/
public class ErrorMessage {
    /**
     * The defaults stay 0 until init is called; a resource id of 0 means "not set" throughout this
     * class.
     */
    private static int DEFAULT_TITLE;
    private static int DEFAULT_TEXT;
    /**
     * Used as the label of the single neutral button in getDialog.
     */
    public static int DEFAULT_OK;

    public static void init(int defaultTitle, int defaultText, int defaultOK) {
        DEFAULT_OK = defaultOK;
        DEFAULT_TEXT = defaultText;
        DEFAULT_TITLE = defaultTitle;
    }

    /**
     * Shared instances: the first resolution is stored in their fields and reused by every later
     * caller.
     */
    public static final ErrorMessage START_SLOW_CONNECTION = new ErrorMessage("galsalio_upload_timeout");
    public static final ErrorMessage START_NO_CONNECTION = new ErrorMessage("galsalio_service_start");

    public static final ErrorMessage THUMB_BG_LOAD_FAIL = new ErrorMessage("galsalio_upload_clientunknown");
    public static final ErrorMessage THUMB_CHAR_LOAD_FAIL = new ErrorMessage("galsalio_upload_clientunknown");
    public static final ErrorMessage THUMB_GENERATE_FAIL = new ErrorMessage("galsalio_upload_clientunknown");

    public static final ErrorMessage JOB_INVALID_PREVIEW_LINK = new ErrorMessage("galsalio_server_group_videopreview");
    public static final ErrorMessage JOB_INVALID_HD_LINK = new ErrorMessage("galsalio_server_group_videofinal");

    public static final ErrorMessage PREVIEW_SEND_FAILED = new ErrorMessage("galsalio_preview_send_failed");

    // msg composer
    public static final ErrorMessage MSG_BG_CROP = new ErrorMessage("galsalio_message_background_crop");
    public static final ErrorMessage CAMERA_FAIL = new ErrorMessage("galsalio_message_background_camera_load");
    public static final ErrorMessage CAMERA_NOT_AVAILABLE = new ErrorMessage("galsalio_message_background_nocamera");
    public static final ErrorMessage GALLERY_NOT_AVAILABLE = new ErrorMessage("galsalio_message_background_nophotolib");
    public static final ErrorMessage GALLERY_IMAGE_NOT_LOADED = new ErrorMessage("galsalio_message_background_camera_load");
    public static final ErrorMessage UPLOAD_NO_INTERNET = new ErrorMessage("galsalio_internet_upload");
    public static final ErrorMessage UPLOAD_TIMEOUT = new ErrorMessage("galsalio_upload_timeout");

    // shop errors
    public static final ErrorMessage SHOP_NO_INTERNET = new ErrorMessage("galsalio_internet_start");
    public static final ErrorMessage SHOP_NO_GOOGLE_PLAY_ACCT = new ErrorMessage("galsalio_shop_noconnection");
    public static final ErrorMessage AUDIO_PLAY_FAIL = new ErrorMessage("galsalio_audio_playstartfailed");
    public static final ErrorMessage AUDIO_RECORD_FAIL = new ErrorMessage("galsalio_audio_recordstartfailed");
    public static final ErrorMessage VIDEO_PLAY_FAIL = new ErrorMessage("galsalio_preview_video_playback");

    public static final ErrorMessage PURCHASE_NO_ACCOUNT = new ErrorMessage("galsalio_shop_paymentunavailable");
    public static final ErrorMessage PURCHASE_IAB_INIT_FAIL = new ErrorMessage("galsalio_shop_inappunavailable");
    public static final ErrorMessage PURCHASE_ITEM_UNAVAILABLE = new ErrorMessage("galsalio_shop_purchasenotfound");
    public static final ErrorMessage PURCHASE_USER_CANCELLED = new ErrorMessage("galsalio_shop_usercancelledpurchase");
    public static final ErrorMessage PURCHASE_ERROR = new ErrorMessage("galsalio_shop_purchase");

    public static final ErrorMessage CROP_OUT_OF_MEMORY = new ErrorMessage("galsalio_message_background_crop");
    public static final ErrorMessage PHOTO_NOT_SAVED = new ErrorMessage("galsalio_shop_lowmemory");
    public static final ErrorMessage AUDIO_NOT_SAVED = new ErrorMessage("galsalio_shop_lowmemory");

    public static final ErrorMessage CONTENT_MISSING = new ErrorMessage("galsalio_general_errormsg");

    public static final ErrorMessage BUNDLE_UNAVAILABLE = new ErrorMessage("galsalio_bundle_unavailable");

    // video share fails
    public static final ErrorMessage VIDEO_DOWNLOAD_FAIL = new ErrorMessage("galsalio_video_unavailable");
    public static final ErrorMessage VIDEO_DOWNLOAD_FOR_SHARE_FAIL = new ErrorMessage("galsalio_share_file_fail");

	public static final ErrorMessage VIDEO_SHARE_FAIL = new ErrorMessage("galsalio_share_fail");
	public static final ErrorMessage VIDEO_PUBLISH_FAIL = new ErrorMessage("galsalio_publish_fail");
    public static final ErrorMessage VIDEO_UNPUBLISH_FAIL = new ErrorMessage("galsalio_unpublish_fail");

    // generic error messages
    public static final ErrorMessage GENERAL_ERROR = new ErrorMessage("galsalio_general_errormsg");

    private String errorCode;
    private String serverCode;
    public String debuggingText;
    public int messageResource;
    private int titleResource;

    public ErrorMessage(String errorCode, int title, int text) {
    	this.errorCode = errorCode;
    	this.titleResource = title;
    	this.messageResource = text;
    }

    public ErrorMessage() {
    	// The defaults are copied at construction, so creating this before init leaves zero ids
    	// that are looked up later.
    	this.titleResource = ErrorMessage.DEFAULT_TITLE;
    	this.messageResource = ErrorMessage.DEFAULT_TEXT;
    	this.errorCode = "galsalio_general";
    }

    /**
     * Only the key is kept; the title and message are found by resource name on first use.
     */
    public ErrorMessage(String text) {
        this.errorCode = text;
    }

    /**
     * A server error keeps its code as serverCode, which is mapped later and shown in brackets
     * after the message. A client error's code is used directly as the key. The debug text is
     * stored but never shown in the dialog.
     */
    public ErrorMessage(NetworkError networkError) {
        if (networkError.fromServer) {
            this.serverCode = networkError.code;
        } else {
            this.errorCode = networkError.code;
        }

        this.debuggingText = networkError.debugText;
    }

    /**
     * Standard way to show an error message with an alert
     * @return AlertDialog.Builder
     */
    public AlertDialog.Builder getDialog(Context context) {
        if (resourcesNeedUpdating()) {
            updateResources(context);

        }

        // The true flag adds the OK button; getDialogNoButton passes false.
        return getDialogFromResources(context, true);
    }

    public AlertDialog.Builder getDialogNoButton(Context context) {
        if (resourcesNeedUpdating()) {
            updateResources(context);

        }

        return getDialogFromResources(context, false);
    }

    private AlertDialog.Builder getDialogFromResources(Context context, boolean useButton) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        if (useButton) {
        	// A null listener means the button only closes the dialog.
        	ad.setNeutralButton(DEFAULT_OK, null);

        }

        if (this.titleResource != 0) {
            ad.setTitle(this.titleResource);

        }

        if (this.messageResource != 0) {
            // Example: a message resource reading "Upload failed" with serverCode "503" is shown
            // as "Upload failed (503)".
            if(serverCode == null) {
            	ad.setMessage(this.messageResource);
            } else {
            	ad.setMessage(context.getString(this.messageResource) + " (" + this.serverCode + ")");
            }
        }

        return ad;
    }

    private boolean resourcesNeedUpdating() {
        // Both ids must be non-zero to skip the lookup; a title set through setTitle alone still
        // leads to a message lookup.
        return titleResource == 0 || messageResource == 0;
    }

    private void updateResources(Context ctx) {
        // if this is a server error, look up what error code it
        // represents on the client
        if (serverCode != null && errorCode == null) {
            // If ErrorCodeMap is not loaded or has no entry, errorCode stays null, the lookups
            // below search for "null_errormsg_title" and "null_errormsg_text", and the defaults
            // apply when those are not found.
            errorCode = ErrorCodeMap.getInstance().getErrorKey(serverCode);
        }

        if (this.titleResource == 0) {
            // Example: key "galsalio_upload_timeout" looks up the string resource
            // "galsalio_upload_timeout_errormsg_title".
            String titleID = errorCode +"_errormsg_title";
            this.titleResource = getString(ctx, titleID);

        }

        // A key without a matching title resource falls back to the init default here.
        if (this.titleResource == 0) {
            this.titleResource =  DEFAULT_TITLE;

        }

        if (this.messageResource == 0) {
            String message = errorCode +"_errormsg_text";
            this.messageResource  = getString(ctx, message);

        }

        if (this.messageResource == 0) {
            this.messageResource = DEFAULT_TEXT;

        }

    }

    /**
     * getIdentifier searches the app's own package and returns 0 when no string resource has that
     * name, which sends the caller to its default.
     */
    private int getString(Context ctx, String name) {
        String pkg = ctx.getPackageName();
        int resId = ctx.getResources().getIdentifier(name, "string", pkg);
        return resId;
    }

    public ErrorMessage setDebugText(String text) {
        this.debuggingText = text;
        return this;
    }

    public ErrorMessage setTitle(int title){
    	// Sets only the title, so the message is still looked up by key when first needed.
    	this.titleResource = title;
    	return this;

    }

    /**
     * Resolving first lets a server error report its mapped client key; the result is null when
     * the code has no mapping.
     */
    public String getErrorCode(Context ctx) {
        if (resourcesNeedUpdating()) {
            updateResources(ctx);
        }
        return errorCode;
    }

    public String getTitle(Context ctx) {
        if (resourcesNeedUpdating()) {
            updateResources(ctx);

        }

        // Context.getString needs a real id, so this relies on the resolved id or the init default
        // being non-zero.
        return ctx.getString(titleResource);
    }

    public String getMessage(Context ctx) {
        if (resourcesNeedUpdating()) {
            updateResources(ctx);

        }

        String msg = ctx.getString(messageResource);

        // Server errors get their raw code appended, as in getDialogFromResources.
        if (serverCode != null) {
            msg += " (" + serverCode +")";

        }

        return msg;
    }

    /**
     * Built from errorCode alone to match equals, so serverCode and the resource ids play no part.
     * Because updateResources can fill in errorCode later, a server error's hash can change after
     * its first resolution.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((errorCode == null) ? 0 : errorCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ErrorMessage other = (ErrorMessage) obj;
        // Two instances whose errorCode is null, such as unresolved server errors, compare equal
        // whatever their server codes.
        if (errorCode == null) {
            if (other.errorCode != null)
                return false;
        } else if (!errorCode.equals(other.errorCode))
            return false;
        return true;
    }

}
