/*
 * Keeps entitlements in one SQLite table keyed by receipt id. insertOrUpdateEntitlementRecord
 * writes a whole row, cancelEntitlement changes only its cancel date, and both lookups go through
 * query, which returns the newest matching row as an EntitlementRecord. Every data method uses the
 * database field, which is set only between open() and close().
 */
package com.galsalio.sdk.content.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Amazon entitlements kept on the device: one row per purchase receipt, with its user, SKU,
 * purchase date and cancel date (EntitlementRecord.DATE_NOT_SET while it stands). open() before
 * use, close() after.
 */
public class EntitlementsDataSource {

    private static final String TABLE = "entitlements";
    /**
     * This column order fixes the indices 0 to 4 that query reads back.
     */
    private static final String[] COLUMNS = {"receipt_id", "user_id", "sku", "purchase_date", "cancel_date"};

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public EntitlementsDataSource(Context context) {
        // Schema version 1; onCreate creates the table the first time the database file is opened.
        helper = new SQLiteOpenHelper(context, "entitlements.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY, user_id TEXT NOT NULL, "
                        + "sku TEXT NOT NULL, purchase_date INTEGER, cancel_date INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        // Clearing the field makes data calls after close fail until open() runs again.
        helper.close();
        database = null;
    }

    public void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku, long purchaseDate, long cancelDate) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        values.put("sku", sku);
        values.put("purchase_date", purchaseDate);
        values.put("cancel_date", cancelDate);
        // CONFLICT_REPLACE on the receipt_id primary key means a second write for the same receipt
        // replaces the whole row, including its cancel date.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The entitlement of the receipt, or null. */
    public AmazonIapManager.EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
        return query("receipt_id = ?", new String[]{receiptId});
    }

    /** The user's most recently purchased entitlement of the SKU, or null. */
    public AmazonIapManager.EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
        return query("user_id = ? AND sku = ?", new String[]{userId, sku});
    }

    public void cancelEntitlement(String receiptId, long cancelDate) {
        ContentValues values = new ContentValues();
        values.put("cancel_date", cancelDate);
        // An unknown receipt id matches no row, and nothing changes.
        database.update(TABLE, values, "receipt_id = ?", new String[]{receiptId});
    }

    private AmazonIapManager.EntitlementRecord query(String selection, String[] args) {
        // Sorting by purchase_date descending with limit "1" gives the newest match. For a receipt
        // id there is at most one row anyway.
        Cursor cursor = database.query(TABLE, COLUMNS, selection, args, null, null, "purchase_date DESC", "1");
        try {
            if (!cursor.moveToFirst()) return null;
            AmazonIapManager.EntitlementRecord record = new AmazonIapManager.EntitlementRecord();
            record.setReceiptId(cursor.getString(0));
            record.setUserId(cursor.getString(1));
            record.setSku(cursor.getString(2));
            record.setPurchaseDate(cursor.getLong(3));
            record.setCancelDate(cursor.getLong(4));
            return record;
        } finally {
            // Closed in finally so the cursor is released on both the null path and the record
            // path.
            cursor.close();
        }
    }
}
