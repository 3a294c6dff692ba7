/*
 * Describes two chat tables, conversations and messages, for the content provider. For each it
 * gives the table name, collection and item MIME types, URI builders, column keys, and an ordered
 * TableBuilder column list. VideoDatabase.updateToV15 turns each TableBuilder list into a CREATE
 * TABLE statement. ChatDatabaseHelper uses the same list's projection for its queries, so the two
 * must agree. Every URI starts from the authority that GalsalioProviderUtil resolves from a
 * Context.
 */
package com.galsalio.sdk.db;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galsalio.sdk.db.util.TableBuilder;
import com.galsalio.sdk.logging.DefaultLogger;

public class ChatTable {
    public static final String TAG = DefaultLogger.makeLogTag(ChatTable.class);

    /**
     * Table containing information about conversations
     */
    public static final class Conversation implements BaseColumns {

        // table name
        public static final String TABLE_NAME = "conversations";
        
        // content type for queries
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galsalio.conversations";
        /**
         * The "dir" type labels a result set of many conversations and the "item" type labels a
         * single conversation row.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galsalio.conversations";

        /**
         * Get the URI for all conversations
         * @param ctx gets authority
         * 
         * @return Content URI
         */
        public static Uri getContentUri(Context ctx) {
            return Uri.parse("content://" + GalsalioProviderUtil.getAuthority(ctx) + "/conversations");
        }

        /**
         * Build URI for a conversation
         */
        public static Uri buildConversationUri(String conversationId, Context ctx) {
            return getContentUri(ctx).buildUpon()
                    .appendPath(conversationId)
                    .build();
        }

        /**
         * Gets the ID of a uri
         */
        public static String getConversationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Get the conversation table builder
         * @return TableBuilder
         */
        public static TableBuilder getTable() {
            // Column order and types for the conversations table. Timestamps use the raw type
            // "LONG" through other(), and counters and flags are integers. ChatDatabaseHelper
            // queries with this list's projection, so every key listed here must exist as a column
            // in the stored table, or those queries fail.
            return new TableBuilder()
            .sinceVersion(15)
            .text(KEY_CONVERSATION_ID)
            .text(KEY_NAME)
            .text(KEY_LAST_MESSAGE_USERNAME)
            .text(KEY_LAST_MESSAGE_ID)
            .text(KEY_LAST_MESSAGE)
            .text(KEY_LAST_MESSAGE_TYPE)
            .other(KEY_LAST_MESSAGE_TIMESTAMP, "LONG")
            .text(KEY_LAST_MESSAGE_URL)
            .text(KEY_LAST_MESSAGE_THUMB)
            .integer(KEY_UNREAD_COUNT)
            .other(KEY_LAST_READ_TIMESTAMP, "LONG")
            .other(KEY_LAST_DELETION_TIMESTAMP, "LONG")
            .integer(KEY_IS_ONLINE)
            .integer(KEY_IS_TYPING);
        }
        
        // keys
        public static String KEY_CONVERSATION_ID = "converseId";
        /**
         * The key values are the actual column names. msgType, url, thumb and converseId reuse the
         * same names as Message's columns, but they live in a separate table. DEFAULT_SORT orders
         * by lastMsgTimestamp descending.
         */
        public static String KEY_NAME = "name";
        public static String KEY_LAST_MESSAGE_USERNAME = "lastMsgUserId";
        public static String KEY_LAST_MESSAGE_ID = "lastMsgId";
        public static String KEY_LAST_MESSAGE = "lastMsg";
        public static String KEY_LAST_MESSAGE_TYPE = "msgType";
        public static String KEY_LAST_MESSAGE_TIMESTAMP = "lastMsgTimestamp";
        public static String KEY_LAST_MESSAGE_URL = "url";
        public static String KEY_LAST_MESSAGE_THUMB = "thumb";
        public static String KEY_UNREAD_COUNT = "unreadCount";
        public static String KEY_LAST_READ_TIMESTAMP = "lastReadTimeStamp";
        public static String KEY_LAST_DELETION_TIMESTAMP = "lastDeletionTimeStamp";
        public static String KEY_IS_ONLINE = "isOnline";
        public static String KEY_IS_TYPING = "isTyping";

        // default sort order
        public static final String DEFAULT_SORT = KEY_LAST_MESSAGE_TIMESTAMP + " DESC";

    }
    
    /**
     * Table for storing information about a message
     */
    public static final class Message implements BaseColumns {

        // table name
        public static final String TABLE_NAME = "messages";
        
        // content type for queries
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galsalio.messages";
        /**
         * Same dir and item split as Conversation, for message result sets and single message
         * rows.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galsalio.messages";

        /**
         * Get the URI for all messages
         * @param ctx gets authority
         * 
         * @return Content URI
         */
        public static Uri getContentUri(Context ctx) {
            return Uri.parse("content://" + GalsalioProviderUtil.getAuthority(ctx) + "/messages");
        }

        /**
         * Build URI for a message
         */
        public static Uri buildMessageUri(String messageId, Context ctx) {
            return getContentUri(ctx).buildUpon()
                    .appendPath(messageId)
                    .build();
        }

        /**
         * Gets the ID of a uri
         */
        public static String getMessageId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Get the message table builder
         * @return TableBuilder
         */
        public static TableBuilder getTable() {
            // The version-15 group holds the sender, id, body, type, LONG timestamp, media url,
            // thumb and converseId. converseId links each message to a conversations row. The
            // version-16 group, added after it, holds the isTransparent integer and
            // backgroundColor text.
            return new TableBuilder()
            .sinceVersion(15)
            .text(KEY_USERNAME)
            .text(KEY_MESSAGE_ID)
            .text(KEY_MESSAGE)
            .text(KEY_MESSAGE_TYPE)
            .other(KEY_TIMESTAMP, "LONG")
            .text(KEY_URL)
            .text(KEY_THUMB)
            .text(KEY_CONVERSATION_ID)
            .sinceVersion(16)
            .integer(KEY_IS_TRANSPARENT)
            .text(KEY_BACKGROUND_COLOR);
        }

        // keys
        public static String KEY_USERNAME = "userId";
        /**
         * DEFAULT_SORT below is the bare timestamp column, which SQL sorts ascending, so messages
         * come oldest first. The conversations list uses the opposite direction.
         */
        public static String KEY_MESSAGE_ID = "msgId";
        public static String KEY_MESSAGE = "msg";
        public static String KEY_MESSAGE_TYPE = "msgType";
        public static String KEY_TIMESTAMP = "timestamp";
        public static String KEY_URL = "url";
        public static String KEY_THUMB = "thumb";
        public static String KEY_CONVERSATION_ID = "converseId";
        public static String KEY_IS_TRANSPARENT = "isTransparent";
        public static String KEY_BACKGROUND_COLOR = "backgroundColor";

        // default sort order
        public static final String DEFAULT_SORT = KEY_TIMESTAMP;
    }
    
}
