/*
 * Reads and writes chat conversations and messages through the app's ContentResolver, using the
 * URIs, projections and sort orders defined in ChatTable. Conversations are rows of ChatUser and
 * messages are rows of ChatMessage. Each object is built from the current cursor row and turned
 * back into ContentValues for insert and update. Read methods return an empty list or null when
 * there is no result, and write methods return false instead of throwing. The one exception to
 * that rule is an error the code does not catch. deleteConversation depends on getConversation and
 * updateConversation, calling them in that order before its own delete.
 */
package com.galsalio.sdk.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;

/**
 * Static class for saving/read various objects in the video database.  
 */
public class ChatDatabaseHelper {
    public static final String TAG = DefaultLogger.makeLogTag(ChatDatabaseHelper.class);

    // ------------------------------
    // conversation static methods
    // ------------------------------
    public static ArrayList<ChatUser> getConversations(Context ctx) {
        // Queries every conversation row with the table's full projection and no selection, sorted
        // by ChatTable.Conversation.DEFAULT_SORT (last message timestamp descending, so the newest
        // conversation comes first). One ChatUser is built per row. The result is never null on
        // return: no rows and a SQLException both give an empty list, while other runtime
        // exceptions propagate.
        ContentResolver cr = ctx.getContentResolver();

        ArrayList<ChatUser> list = new ArrayList<ChatUser>();
        Cursor c = null;

        try {
            c = cr.query(ChatTable.Conversation.getContentUri(ctx),
                    ChatTable.Conversation.getTable().getProjection(),
                    null, 
                    null, 
                    ChatTable.Conversation.DEFAULT_SORT);

            // moveToFirst returns false for an empty cursor, so the do/while reads the first row
            // before it advances. The ChatUser constructor reads whichever row the cursor is on.
            if (c != null && c.moveToFirst()) {
                do {
                    // create conversation
                    ChatUser conv = new ChatUser(c);
                    list.add(conv);

                } while (c.moveToNext());

            } else {
                DefaultLogger.w(TAG,"Could not find conversations -- " + ChatTable.Conversation.getContentUri(ctx).toString());
                list = new ArrayList<ChatUser>();
            }

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "getConversations error - " + e.toString());
            list = new ArrayList<ChatUser>();

        } finally {
            // close() has its own try so a failure there cannot replace the result already built.
            // If query returned null or threw before assignment, c is null and the
            // NullPointerException is caught and logged here.
            try {
                c.close();
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }

        return list;
    }

    public static ChatUser getConversation(Context ctx, String convId) {
        ContentResolver cr = ctx.getContentResolver();

        ChatUser conv = null;
        Cursor c = null;

        try {
            c = cr.query(ChatTable.Conversation.buildConversationUri(convId, ctx),
                    ChatTable.Conversation.getTable().getProjection(),
                    null, 
                    null, 
                    null);

            if (c != null && c.moveToFirst()) {
                conv = new ChatUser(c);
                
            } else {
                DefaultLogger.w(TAG,"Could not find conversation - " + convId + "  --  " + ChatTable.Conversation.buildConversationUri(convId, ctx).toString());
                conv = null;
            }

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "getConversation error - " + e.toString());
            conv = null;

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }

        return conv;
    }

    /**
     * A null conv is logged (as "null") and returns false without touching the resolver. Because
     * the table is created with UNIQUE (converseId) ON CONFLICT REPLACE in
     * VideoDatabase.updateToV15, inserting an existing id overwrites that row. The result is true
     * when no exception occurs, since the returned URI is not checked.
     */
    public static boolean addConversation(Context ctx, ChatUser conv) {

        ContentResolver cr = ctx.getContentResolver();
        
        DefaultLogger.d(TAG, "add conversation - " + conv);
        
        boolean added = true;
        if (conv == null) {
            added = false;

        } else {
            try {
                cr.insert(ChatTable.Conversation.getContentUri(ctx), conv.getContentValues());
                DefaultLogger.d(TAG, "conversation added - " + conv); 
                
            } catch (Exception e) {
                DefaultLogger.e(TAG, "conversation add failed - " + conv.getId());
                e.printStackTrace();
                added = false;
            }
        }
        return added;
    }

    /**
     * Updates by the conversation's item URI with no selection. Zero matched rows still counts as
     * success, because the row count is not checked. Only SQLException is caught, and conv must be
     * non-null because getId() is called before the update.
     */
    public static boolean updateConversation(Context ctx, ChatUser conv) {
        boolean updated = true;
        try {
            ContentResolver cr = ctx.getContentResolver();
            cr.update(ChatTable.Conversation.buildConversationUri(conv.getId(), ctx), 
                    conv.getContentValues(), null, null);

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "conversation update failed - " + conv.getId());
            updated = false;
        }
        return updated;
    }

    public static boolean deleteConversation(Context ctx, String convId) {
        ContentResolver cr = ctx.getContentResolver();

        boolean success = true;
        if (convId == null) {
            success = false;

        } else {
            // The stored row is first reloaded, its last message is set to null and it is written
            // back, and only then is it deleted. The update's boolean result is discarded, so a
            // failed update does not stop the delete. Messages of the conversation are not removed
            // here; deleteMessages does that.
            try {
                // clear last msg
                ChatUser conv = getConversation(ctx, convId);
                if (conv!= null) {
                    conv.setLastMsg(null);
                    updateConversation(ctx, conv);
                }

                // delete conversation
                int count = cr.delete(ChatTable.Conversation.buildConversationUri(convId,ctx), null, null);
                // The deleted row count is only logged; zero deleted rows still returns true.
                DefaultLogger.d(TAG, "conversation deleted - " + count + " - " + convId); 

            } catch (SQLException e) {
                DefaultLogger.e(TAG, "conversation deletion failed - " + convId);
                success = false;
            }
        }
        return success;
    }

    // ------------------------------
    // message static methods
    // ------------------------------
    public static ArrayList<ChatMessage> getMessages(Context ctx, String convId) {
        
        // Returns the messages whose converseId equals convId, in ChatTable.Message.DEFAULT_SORT
        // order (timestamp ascending, oldest first). The id is bound through the "?" placeholder
        // rather than concatenated into the SQL. No match or a SQLException gives an empty list.
        ContentResolver cr = ctx.getContentResolver();
        
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        Cursor c = null;

        try {
            c = cr.query(ChatTable.Message.getContentUri(ctx),
                    ChatTable.Message.getTable().getProjection(),
                    
                    ChatTable.Message.KEY_CONVERSATION_ID + " = ?",
                    new String[] { convId },
                    
                    ChatTable.Message.DEFAULT_SORT);

            if (c != null && c.moveToFirst()) {
                do {
                    // create message
                    ChatMessage msg = new ChatMessage(c);
                    list.add(msg);

                } while (c.moveToNext());

            } else {
                DefaultLogger.w(TAG, "Could not find messages -- " + ChatTable.Message.getContentUri(ctx).toString());
                list = new ArrayList<ChatMessage>();
            }

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "getMessages error - " + e.toString());
            list = new ArrayList<ChatMessage>();

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }

        return list;
    }

    public static ChatMessage getMessage(Context ctx, String msgId) {
        // request the msg for the given id
        
        ChatMessage msg = null;

        ContentResolver cr = ctx.getContentResolver();

        Cursor c = null;
        try {
            c = cr.query(ChatTable.Message.buildMessageUri(msgId, ctx),
                    ChatTable.Message.getTable().getProjection(),
                    null, 
                    null, 
                    null);

            if (c != null && c.moveToFirst()) {
                // create msg
                msg = new ChatMessage(c);

            } else {
                DefaultLogger.w(TAG, "Could not find message - " + msgId + "  --  " + ChatTable.Message.buildMessageUri(msgId, ctx).toString());
                msg = null;
            }

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "getMessage error - " + e.toString());
            msg = null;

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }

        return msg;
    }

    /**
     * Mirrors addConversation. The messages table is unique on msgId with ON CONFLICT REPLACE, so
     * re-adding a message with the same msgId replaces it, and any exception gives false.
     */
    public static boolean addMessage(Context ctx, ChatMessage msg) {
        ContentResolver cr = ctx.getContentResolver();
        
        DefaultLogger.d(TAG, "add message - " + msg);
        
        boolean added = true;
        if (msg == null) {
            added = false;

        } else {
            try {
                cr.insert(ChatTable.Message.getContentUri(ctx), msg.getContentValues());
                DefaultLogger.d(TAG, "message added - " + msg); 
                
            } catch (Exception e) {
                DefaultLogger.e(TAG, "message add failed - " + msg.getId());
                e.printStackTrace();
                added = false;
            }
        }
        return added;
    }

    /**
     * Deletes every message of one conversation with a "converseId = ?" selection on the
     * collection URI. A null convId returns false without querying, and a count of zero still
     * returns true.
     */
    public static boolean deleteMessages(Context ctx, String convId) {
        ContentResolver cr = ctx.getContentResolver();

        boolean success = true;
        if (convId != null) {
            try {
                int count = cr.delete(ChatTable.Message.getContentUri(ctx), 
                		
                		ChatTable.Message.KEY_CONVERSATION_ID + " = ?",
                        new String[] { convId });
                
                DefaultLogger.d(TAG, "messages deleted - " + count + " - " + convId); 

            } catch (SQLException e) {
                DefaultLogger.e(TAG, "messages deletion failed - " + convId);
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Mirrors updateConversation, addressing the row through the message's item URI. msg must be
     * non-null, and only SQLException is turned into false.
     */
    public static boolean updateMessage(Context ctx, ChatMessage msg) {
        boolean updated = true;
        try {
            ContentResolver cr = ctx.getContentResolver();
            cr.update(ChatTable.Message.buildMessageUri(msg.getId(), ctx), 
                    msg.getContentValues(), null, null);

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "message update failed - " + msg.getId());
            updated = false;
        }
        return updated;
    }
}
