/*
 * Models one conversation row of the chat table. The cursor constructor reads a row into fields,
 * and getContentValues writes the same columns back, so a conversation that is read, changed
 * through its setters or unreadCount, and saved keeps its other columns. The last message is
 * rebuilt only when the row has a last message id. While lastMsg is null, every last-message
 * column is written as null.
 */
package com.galsalio.sdk.chat.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.galsalio.sdk.db.ChatTable.Conversation;

/**
 * A conversation with one chat partner, as the chats list shows it: the partner's name, the last
 * message and the count of unread messages. Conversations are equal when their ids are.
 */
public class ChatUser {

    /**
     * Identity of the conversation; equals and hashCode look only at this field.
     */
    private String converseId;
    private String name;
    private ChatMessage lastMsg;
    public int unreadCount;
    private long lastReadTimeStamp;
    private long lastDeletionTimeStamp;

    public ChatUser(String converseId, String name) {
        this.converseId = converseId;
        this.name = name;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks any column read
     * here, so the query must select all of these conversation columns.
     */
    public ChatUser(Cursor c) {
        converseId = c.getString(c.getColumnIndexOrThrow(Conversation.KEY_CONVERSATION_ID));
        name = c.getString(c.getColumnIndexOrThrow(Conversation.KEY_NAME));
        String lastId = c.getString(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE_ID));
        // A row without a last message id leaves lastMsg null, and getContentValues then writes
        // null to all seven last-message columns.
        if (lastId != null) {
            // The username column fills the message's second argument, the same value
            // getContentValues later takes from getUserId. The conversation id doubles as the
            // message's conversation.
            lastMsg = new ChatMessage(lastId, c.getString(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE_USERNAME)),
                    converseId, c.getString(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE)),
                    c.getString(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE_TYPE)),
                    c.getLong(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE_TIMESTAMP)));
            lastMsg.setVideo(c.getString(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE_URL)),
                    c.getString(c.getColumnIndexOrThrow(Conversation.KEY_LAST_MESSAGE_THUMB)), false);
        }
        unreadCount = c.getInt(c.getColumnIndexOrThrow(Conversation.KEY_UNREAD_COUNT));
        lastReadTimeStamp = c.getLong(c.getColumnIndexOrThrow(Conversation.KEY_LAST_READ_TIMESTAMP));
        lastDeletionTimeStamp = c.getLong(c.getColumnIndexOrThrow(Conversation.KEY_LAST_DELETION_TIMESTAMP));
    }

    public ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        v.put(Conversation.KEY_CONVERSATION_ID, converseId);
        v.put(Conversation.KEY_NAME, name);
        // Each last-message value carries its own null check, so a conversation without messages
        // can still be stored.
        v.put(Conversation.KEY_LAST_MESSAGE_USERNAME, lastMsg == null ? null : lastMsg.getUserId());
        v.put(Conversation.KEY_LAST_MESSAGE_ID, lastMsg == null ? null : lastMsg.getId());
        v.put(Conversation.KEY_LAST_MESSAGE, lastMsg == null ? null : lastMsg.getMsg());
        v.put(Conversation.KEY_LAST_MESSAGE_TYPE, lastMsg == null ? null : lastMsg.getMsgType());
        v.put(Conversation.KEY_LAST_MESSAGE_TIMESTAMP, lastMsg == null ? null : lastMsg.getTimestamp());
        v.put(Conversation.KEY_LAST_MESSAGE_URL, lastMsg == null ? null : lastMsg.getUrl());
        v.put(Conversation.KEY_LAST_MESSAGE_THUMB, lastMsg == null ? null : lastMsg.getThumb());
        v.put(Conversation.KEY_UNREAD_COUNT, unreadCount);
        v.put(Conversation.KEY_LAST_READ_TIMESTAMP, lastReadTimeStamp);
        v.put(Conversation.KEY_LAST_DELETION_TIMESTAMP, lastDeletionTimeStamp);
        return v;
    }

    public String getId() { return converseId; }
    public String getUserName() { return name; }
    public ChatMessage getLastMsg() { return lastMsg; }
    public void setLastMsg(ChatMessage lastMsg) { this.lastMsg = lastMsg; }
    public long getLastReadTimeStamp() { return lastReadTimeStamp; }
    public void setLastReadTimeStamp(long ts) { lastReadTimeStamp = ts; }

    @Override
    public boolean equals(Object o) {
        // A null id never equals anything, including another ChatUser whose id is also null.
        return o instanceof ChatUser && converseId != null && converseId.equals(((ChatUser) o).converseId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return converseId == null ? 0 : converseId.hashCode();
    }

    @Override
    public String toString() {
        return "[ChatUser " + converseId + " " + name + " unread=" + unreadCount + "]";
    }
}
