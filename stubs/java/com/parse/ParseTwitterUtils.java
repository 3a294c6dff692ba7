// Stand-in for ParseTwitterUtils (Twitter sign-in service; not rebuilt). No Twitter session can be
// had here: a log-in answers with an error on the main thread and signs nobody in.
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import bolts.Continuation;
import bolts.Task;

public final class ParseTwitterUtils {

    private static final Twitter twitter = new Twitter();

    public static Twitter getTwitter() {
        return twitter;
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked("twitter");
    }

    public static void logIn(Context context, final LogInCallback callback) {
        Task.<ParseUser>forError(new ParseException(ParseException.OTHER_CAUSE, "Twitter sign-in is not available"))
                .continueWith(new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> t) {
                        if (callback != null) {
                            callback.done(null, (ParseException) t.getError());
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }
}
