package com.galsalio.sdk.network.download;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Input and result of one FileDownloadTask run. The task writes totalSize and success back into it
 * for the caller to read.
 */
public class FileDownloadRequest {
    public URL remoteUrl;
    public File localFile;

    /* if true then only retrieves the file size, no actual download */
    public boolean fileSizeOnly;   

    /* properties which are set during transaction and can be checked by caller on request update */    
    protected int totalSize;
    public boolean success;
    protected Object tag;

    /**
     * No local file is needed because only the size is fetched.
     */
    public static FileDownloadRequest fileSizeRequest(String remoteUrl) {
        return new FileDownloadRequest(remoteUrl, null, true);
    }

    public FileDownloadRequest(String remoteUrl, File localFile,
            boolean fileSizeOnly) {
        // A null or malformed URL leaves remoteUrl null, which downloadFile reports as a failure.
        if (remoteUrl != null) {
            try {
                this.remoteUrl = new URL(remoteUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        this.localFile = localFile;
        this.fileSizeOnly = fileSizeOnly;
    }

    /**
     * This is -1 when the server sends no length.
     */
    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
