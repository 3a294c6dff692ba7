/*
 * Pairs a raw resource id with the file name it is copied to.
 */
package com.galsalio.sdk.utils;

public class RawResourceItem {
    public int id;
    public String filename;

    public RawResourceItem(int id, String filename) {
        this.id = id;
        this.filename = filename;
    }
}
