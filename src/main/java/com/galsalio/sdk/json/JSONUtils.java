package com.galsalio.sdk.json;

/**
 * JSON text of model objects.
 */
public class JSONUtils {

	/** The JSON text of the object's {@link JsonProperty} fields (see JSONParser.toJSON). */
	public static String getJsonString(Object obj) {
		return obj == null ? null : JSONParser.toJSON(obj).toString();
	}
}
