/*
 * Server record of likes on one item: its id, total count, time, anonymous like time and the
 * individual likers. It is filled from JSON properties and passed between Android components as a
 * Parcelable. CREATOR rebuilds instances through the protected Parcel constructor, which reverses
 * writeToParcel.
 */
package com.galsalio.sdk.parse.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class ServerNotificationData implements Parcelable {

    public static final String TAG = DefaultLogger.makeLogTag(ServerNotificationData.class);

    @JsonProperty
    public String id;

    public Liker[] getLikers() {
        return likers;
    }

    /**
     * One named liker, with the time of the like.
     */
    public static class Liker {
        @JsonProperty
        public String time;
        @JsonProperty
        public String user;
    }

    @JsonProperty
    public int total;

    @JsonProperty
    public Liker[] likers;

    @JsonProperty
    public String time;

    @JsonProperty
    public String anonymousLikedAt;

    public static final Creator<ServerNotificationData> CREATOR = new Creator<ServerNotificationData>() {
        @Override
        public ServerNotificationData createFromParcel(Parcel source) {
            return new ServerNotificationData(source);
        }

        @Override
        public ServerNotificationData[] newArray(int size) {
            return new ServerNotificationData[size];
        }
    };

    /**
     * Leaves all fields at their defaults: null strings, a total of 0 and null likers.
     */
    public ServerNotificationData(){

    }

    /**
     * The fields are read in the same order writeToParcel writes them: id, total, time,
     * anonymousLikedAt, then the likers' count (-1 for none) and each liker's user and time.
     */
    protected ServerNotificationData(Parcel in){
        this.id = in.readString();
        this.total = in.readInt();
        this.time = in.readString();
        this.anonymousLikedAt = in.readString();
        int count = in.readInt();
        // The -1 marker restores likers as null rather than as an empty array. An empty array is
        // written as 0 and reads back as an empty array, so the round trip keeps null and empty
        // apart.
        if (count >= 0) {
            likers = new Liker[count];
            for (int i = 0; i < count; i++) {
                Liker liker = new Liker();
                liker.user = in.readString();
                liker.time = in.readString();
                likers[i] = liker;
            }
        }
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeInt(total);
        dest.writeString(time);
        dest.writeString(anonymousLikedAt);
        // The count is written before the entries so the reader knows how many user and time pairs
        // follow; -1 stands for a null array.
        dest.writeInt(likers == null ? -1 : likers.length);
        if (likers != null) {
            // Each element's fields are read directly, so every entry in likers must be non-null.
            for (Liker liker : likers) {
                dest.writeString(liker.user);
                dest.writeString(liker.time);
            }
        }

    }

}
