/*
 * Holds one message and maps it to and from a row of the chat message table. The Cursor
 * constructor reads each column by name, and getContentValues writes the same ten columns back, so
 * both must change together when a column is added. ChatClient fills the id, sender and
 * conversation through the six-argument constructor and the media fields through setVideo. The
 * three-argument constructor leaves all of these null.
 */
package com.galsalio.sdk.chat.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.galsalio.sdk.db.ChatTable.Message;

/**
 * One chat message: type "t" text, "v" video (url, thumb), "c" a date separator of the chat view.
 * Messages are equal when their ids are.
 */
public class ChatMessage {

    /**
     * This id alone decides equals and hashCode, and ChatClient.isCurrentUser looks stored
     * messages up by it.
     */
    public String msgId;
    private String userId;
    private String msg;
    private String msgType;
    private Long timestamp;
    private String url;
    private String thumb;
    private String converseId;
    /**
     * Stored as 0 or 1, the same form used in the table and on the server.
     */
    private int isTransparent;
    /**
     * Set only through its setter or when read from the table. ChatClient never sends it.
     */
    private String backgroundColor;

    public ChatMessage(String msg, String msgType, Long timestamp) {
        this.msg = msg;
        this.msgType = msgType;
        this.timestamp = timestamp;
    }

    public ChatMessage(String msgId, String userId, String converseId, String msg, String msgType, Long timestamp) {
        this(msg, msgType, timestamp);
        this.msgId = msgId;
        this.userId = userId;
        this.converseId = converseId;
    }

    public ChatMessage(Cursor c) {
        msgId = c.getString(c.getColumnIndexOrThrow(Message.KEY_MESSAGE_ID));
        userId = c.getString(c.getColumnIndexOrThrow(Message.KEY_USERNAME));
        msg = c.getString(c.getColumnIndexOrThrow(Message.KEY_MESSAGE));
        msgType = c.getString(c.getColumnIndexOrThrow(Message.KEY_MESSAGE_TYPE));
        timestamp = c.getLong(c.getColumnIndexOrThrow(Message.KEY_TIMESTAMP));
        url = c.getString(c.getColumnIndexOrThrow(Message.KEY_URL));
        thumb = c.getString(c.getColumnIndexOrThrow(Message.KEY_THUMB));
        converseId = c.getString(c.getColumnIndexOrThrow(Message.KEY_CONVERSATION_ID));
        isTransparent = c.getInt(c.getColumnIndexOrThrow(Message.KEY_IS_TRANSPARENT));
        backgroundColor = c.getString(c.getColumnIndexOrThrow(Message.KEY_BACKGROUND_COLOR));
    }

    public ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        v.put(Message.KEY_MESSAGE_ID, msgId);
        v.put(Message.KEY_USERNAME, userId);
        v.put(Message.KEY_MESSAGE, msg);
        v.put(Message.KEY_MESSAGE_TYPE, msgType);
        v.put(Message.KEY_TIMESTAMP, timestamp);
        v.put(Message.KEY_URL, url);
        v.put(Message.KEY_THUMB, thumb);
        v.put(Message.KEY_CONVERSATION_ID, converseId);
        v.put(Message.KEY_IS_TRANSPARENT, isTransparent);
        v.put(Message.KEY_BACKGROUND_COLOR, backgroundColor);
        return v;
    }

    public String getId() { return msgId; }
    public String getUserId() { return userId; }
    public String getMsg() { return msg; }
    public String getMsgType() { return msgType; }
    public Long getTimestamp() { return timestamp; }
    public String getUrl() { return url; }
    public String getThumb() { return thumb; }
    public String getConverseId() { return converseId; }
    public int getIsTransparent() { return isTransparent; }
    public String getBackgroundColor() { return backgroundColor; }

    /**
     * One call sets the url, the thumbnail and the transparency. A null url or thumb clears the
     * old value.
     */
    public void setVideo(String url, String thumb, boolean transparent) {
        this.url = url;
        this.thumb = thumb;
        this.isTransparent = transparent ? 1 : 0;
    }

    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a server copy and a table copy of one message are equal even when
        // other fields differ. A message with a null id equals nothing.
        return o instanceof ChatMessage && msgId != null && msgId.equals(((ChatMessage) o).msgId);
    }

    @Override
    public int hashCode() {
        // Matches equals: messages with equal ids hash the same, and a null id hashes to 0.
        return msgId == null ? 0 : msgId.hashCode();
    }

    @Override
    public String toString() {
        // ChatClient puts this text in its log lines for undelivered and unsent messages.
        return "[ChatMessage " + msgId + " from " + userId + " " + msgType + ": " + msg + "]";
    }
}
