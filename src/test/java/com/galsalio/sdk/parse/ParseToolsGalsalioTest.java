/*
 * Checks that ParseToolsGalsalio.getUserFollowers merges several follower records of one user,
 * against the parse server that ParseTestSupport connects to. Each test first resets that support
 * and takes its user name from ParseTestSupport.newName.
 */
package com.galsalio.sdk.parse;

import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static com.galsalio.sdk.ui.profiles.ParseTestSupport.await;
import static org.junit.Assert.assertEquals;

/** The follower rules that following (J24) rests on, against the local parse-server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ParseToolsGalsalioTest {

    @Before
    public void setUp() {
        ParseTestSupport.reset();
    }

    /**
     * Saves one follower-table row for the user; its followers map holds a single key, the
     * follower's name, with the value "1".
     */
    private static void followerRecord(String user, String follower) throws Exception {
        ParseObject record = new ParseObject(ParseToolsGalsalio.FIELD_TABLE_FOLLOWER);
        record.put(ParseToolsGalsalio.FIELD_USER, user);
        record.put(ParseToolsGalsalio.FIELD_FOLLOWERS, Collections.singletonMap(follower, "1"));
        record.save();
    }

    /**
     * Counts the user's rows on the server and gives -1 on any failure, which never equals the
     * awaited 1, so await keeps polling.
     */
    private static int records(String user) {
        try {
            return new ParseQuery<ParseObject>(ParseToolsGalsalio.FIELD_TABLE_FOLLOWER)
                    .whereEqualTo(ParseToolsGalsalio.FIELD_USER, user).count();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void duplicateFollowerRecordsAreMergedIntoOne() throws Exception {
        final String user = ParseTestSupport.newName("dup");
        followerRecord(user, "ann");
        followerRecord(user, "ben");

        Map<String, Object> followers = ParseToolsGalsalio.getUserFollowers(user, true)
                .getMap(ParseToolsGalsalio.FIELD_FOLLOWERS);

        // The returned object's followers map holds the keys from both rows.
        assertEquals(new HashSet<>(java.util.Arrays.asList("ann", "ben")), followers.keySet());
        // await polls until the server holds one row for the user, so removing the duplicate may
        // finish after getUserFollowers returns.
        await(() -> records(user) == 1);
    }
}
