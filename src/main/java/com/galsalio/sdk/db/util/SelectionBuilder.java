package com.galsalio.sdk.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the WHERE clause of a query or update on one table: every where() adds a clause that
 * must also hold ("(a) AND (b)"), with its "?" arguments in order.
 */
public class SelectionBuilder {

	private String mTable;
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/** Adds a clause; an empty clause adds nothing and may carry no arguments. */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				throw new IllegalArgumentException("Valid selection required when including arguments");
			}
			return this;
		}
		if (mSelection.length() > 0) mSelection.append(" AND ");
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null) mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		return this;
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		assertTable();
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		assertTable();
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	private void assertTable() {
		if (mTable == null) throw new IllegalStateException("Table not specified");
	}
}
