/*
 * Holds a billing response code and a message for display, where a zero code counts as success.
 */
package com.galsalio.android.iab;

public class IabResult 
{
    int mResponse;
	
    String mMessage;

    public IabResult(int response, String message) 
    {
        mResponse = response;
        
        // A null or blank message is replaced by the code's description; any other message gets
        // that description appended.
        if (message == null || message.trim().length() == 0) 
        {
            mMessage = IabHelper.getResponseDesc(response);
        } 
        else 
        {
            mMessage = (message + " (response: " + IabHelper.getResponseDesc(response) + ")");
        }
    }
    
    public int getResponse() 
    { 
    	return mResponse; 
    }
    
    public String getMessage()
    { 
    	return mMessage; 
    }
    
    public boolean isSuccess()
    { 
    	return mResponse == 0; 
    }
    
    @Override public String toString() 
    { 
    	return "IabResult: " + getMessage(); 
    }
}
