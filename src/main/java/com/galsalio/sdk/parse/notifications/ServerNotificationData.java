package com.galsalio.sdk.parse.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Server record of likes on one video. JSON fills the fields, and it can also be passed through a
 * Parcel.
 */
public class ServerNotificationData implements Parcelable {

    public static final String TAG = DefaultLogger.makeLogTag(ServerNotificationData.class);

    @JsonProperty
    public String id;

    public Liker[] getLikers() {
        return likers;
    }

    /**
     * One user who liked the video, with the time of the like as sent by the server.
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

    public ServerNotificationData(){

    }

    /**
     * The first four fields are read in the same order writeToParcel writes them: id, total, time,
     * anonymousLikedAt.
     */
    protected ServerNotificationData(Parcel in){
        this.id = in.readString();
        this.total = in.readInt();
        this.time = in.readString();
        this.anonymousLikedAt = in.readString();
        Liker liker = new Liker();
        liker.user=in.readString();
        liker.time = String.valueOf(in.readInt());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeInt(total);
        dest.writeString(time);
        dest.writeString(anonymousLikedAt);
        dest.writeString(getLikersName());
        dest.writeInt(getLikersTime());

    }

    // Fixed placeholder values written in place of the likers
    private String getLikersName(){
        return "jordan";
    }
    private int getLikersTime(){
        return 123456;
    }

}
