package com.galsalio.sdk.content;

import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.network.event.NetworkError;

public interface IContentLoader 
{
    /**
     * Start the service. Required when {@link IContentLoadListener} listener is set
     */
	public void startContentService();

    /**
     * Stop the service. Optional when {@link IContentLoadListener} listener is removed
     */
    public void stopContentService();

    /**
     * Remove a listener previously set by {@link #setListener}
     */
	public void removeListener();
	
	/**
	 * Set a listener for updates.
	 */
	public void setListener(IContentLoadListener listener);

    /**
     * Updates the content. Default behavior is to check the version first. 
     * If there is a new version a full download is initiated. 
     * If the version is the same and no data is loaded yet, the data is loaded from database.
     */
    public void updateContent();

	/**
	 * Ready for use
	 */
	public boolean isContentReady();

    /**
     * Get the current content model or throw an exception
     */
    public ContentJSONModel getModel();
	
	/**
	 * ContentLoader holds this listener weakly, so the caller must keep its own reference for
	 * callbacks to arrive.
	 */
	public interface IContentLoadListener
	{
        /**
         * detail is a content version as a string, for example "5", or "" for CONNECTING.
         */
        public void onContentUpdateProgress(ContentLoader.ContentLoadStep step, String detail);
		public void onContentUpdated();
		/**
		 * error can be null when neither the database nor the server produced bundles.
		 */
		public void onContentUpdateError(NetworkError error);
	}
}
