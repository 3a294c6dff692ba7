package com.galsalio.sdk.network.ws;

import com.galsalio.sdk.logging.DefaultLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates JSON RPC request
 * 
 * Example:
 * 
 * {
 * 			"jsonrpc": "2.0",
 * 			"id": "001",
 * 			"method": "createJob",
 * 			"params": {
 * 						"user": "<user>",
 * 						"token": "<token>",
 * 						"config": { "quality": 720, "watermark": 1 },
 * 			}
 * }
 * 
 */
public class RPCCall {

	private String mMethod;
	private JSONObject mParams;
	private String securityTokenKey;
	private StringWrapper securityToken;

	/**
	 * 
	 * @param method
	 * @param params
	 */
	public RPCCall(String method, JSONObject params) {
		mMethod = method;
		mParams = params;
	}

	/**
	 * 
	 * @param method
	 */
	public RPCCall(String method) {
		mMethod = method;
	}

	/**
	 * 
	 * @return
	 */
	public String getMethod() {
		return mMethod;
	}

	/**
	 * 
	 * @param mMethod
	 */
	public void setMethod(String mMethod) {
		this.mMethod = mMethod;
	}
	
	/**
	 * The token is read from the wrapper when the params are built
	 * 
	 * @param key
	 * @param tokenValue
	 */
	public void setSecurityToken(String key, StringWrapper tokenValue) {
		securityTokenKey = key;
		securityToken = tokenValue;
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void setParam(String key, Object value) {
		if (mParams == null) mParams = new JSONObject();
		// A token wrapper is not stored in params; only its key is kept, and the value is read
		// when getParams runs, so a token set later is still sent.
		if(value instanceof StringWrapper){
			setSecurityToken(key, (StringWrapper) value);
		}else{
			try {
				mParams.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @return
	 */
	public JSONObject getParams() {
		// Each call rewrites the token entry from the wrapper's current value; an unset token has
		// its key removed and an error logged.
		if(securityToken != null){
			if (mParams == null) mParams = new JSONObject();
			if(!securityToken.isSet()){
				DefaultLogger.e("RPCCall","Error: security token not set!");
				mParams.remove(securityTokenKey);
			}else{
				try {
					mParams.put(securityTokenKey, securityToken.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return mParams;
	}

	/**
	 * 
	 * @param jsonObject
	 */
	public void setParamsJSON(JSONObject jsonObject) {
		mParams = jsonObject;
	}

	/**
	 * 
	 * @param params
	 */
	public void setParamsArray(Object... params) {
		// Replaces any earlier params, keyed by position, e.g. ("a", 5) gives {"0":"a","1":5}.
		mParams = new JSONObject();
		for (int i = 0; i < params.length; i++) {
			setParam(Integer.toString(i), params[i]);
		}
	}

	/**
	 * 
	 * @param i
	 * @return
	 */
	public String getStringParam(int i) {
		// A missing or unconvertible value yields null instead of throwing.
		String str = null;
		try {
			str = mParams.getString(Integer.toString(i));
		} catch (JSONException e) {
		}
		return str;
	}

	/**
	 * 
	 * @param i
	 * @return
	 */
	public int getIntParam(int i) {
		// A missing or unconvertible value yields 0 instead of throwing.
		int val = 0;
		try {
			val = mParams.getInt(Integer.toString(i));
		} catch (JSONException e) {
		}
		return val;
	}

	/**
	 * 
	 * @param i
	 * @return
	 */
	public boolean getBooleanParam(int i) {
		// A missing or unconvertible value yields false instead of throwing.
		boolean val = false;
		try {
			val = mParams.getBoolean(Integer.toString(i));
		} catch (JSONException e) {
		}
		return val;
	}

	/**
	 * 
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	public String getStringResult(String key) throws JSONException {
		String str = null;
		// An absent key and a JSON null both return null.
		if (mParams.has(key)) {
			if (! mParams.isNull(key)) {
				str = mParams.getString(key);
			}	
		}

		return str;
	}

	@Override
	public String toString() {
		JSONObject jo = new JSONObject();

		try {
			// Every request carries the same id "001".
			jo.put("id", "001");
			jo.put("method", mMethod);
			// Going through getParams refreshes the security token each time the call is
			// serialized.
			jo.put("params", getParams());
			jo.put("jsonrpc", "2.0");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
