/*
 * Checks SelectionBuilder against an in-memory SQLite table: chained where clauses are joined with
 * AND, their arguments bind in call order, and the same kind of chain serves both queries and
 * updates.
 */
package com.galsalio.sdk.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

    @Test
    public void clausesAreAndedWithTheirArgumentsInOrder() {
        // Passing null to SQLiteDatabase.create gives an in-memory database, so each run starts
        // with an empty table.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (videoId TEXT, videoType TEXT, title TEXT)");
        db.execSQL("INSERT INTO video VALUES ('1','USER','a'), ('2','USER','b'), ('2','SERVER','c')");

        // an item URI's id clause plus a caller's selection, as GalsalioProvider builds them
        Cursor c = new SelectionBuilder().table("video").where("videoId=?", "2")
                .where("videoType = ? OR title = ?", "USER", "a").where(null, (String[]) null)
                .query(db, new String[] { "title" }, null);
        // Only row 'b' has videoId 2 and matches the OR clause: 'c' fails the OR and 'a' fails the
        // id clause. A count of 1 also shows that the OR clause is kept as one group; without
        // grouping, 'a' would match too.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("b", c.getString(0));
        c.close();

        ContentValues values = new ContentValues();
        values.put("title", "x");
        // update returns the number of changed rows, which is the two rows with videoId 2, and the
        // table still holds all three rows.
        assertEquals(2, new SelectionBuilder().table("video").where("videoId=?", "2").update(db, values));
        assertEquals(3, new SelectionBuilder().table("video").query(db, null, null).getCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void argumentsWithoutSelectionAreRefused() {
        // An argument given with an empty selection is refused, while the null selection with null
        // arguments in the first test is accepted.
        new SelectionBuilder().table("video").where("", "1");
    }
}
