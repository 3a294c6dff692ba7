/*
 * Reads one video like from a database row: the video hash, the liker's name, the time, a like
 * count and whether the like was anonymous.
 */
package com.galsalio.sdk.models;

import android.database.Cursor;

import com.galsalio.sdk.db.util.CursorReader;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Data holder for the like of a video
 * For ex - who liked the video
 */
public class VideoLikerInfo {

    public static final String TAG = DefaultLogger.makeLogTag(VideoLikerInfo.class);

    public String videoId;
    public String likerUname;
    public long likedTimeStamp;
    public boolean isAnonymous;
    public int likeCount;

    public VideoLikerInfo(Cursor cursor) {
        CursorReader cr = new CursorReader(cursor);
        this.videoId = cr.read("hash");
        this.likerUname = cr.read("likerUname");
        this.likedTimeStamp = cr.readLong("likeTimestamp");
        // likeType 0 marks an anonymous like; any other value does not.
        this.isAnonymous = cr.readInt("likeType") == 0;
        this.likeCount = cr.readInt("likeCount");
    }
}
