/*
 * Single-method callback reporting that a service has connected.
 */
package com.galsalio.sdk.service;

public interface OnServiceConnectListener {
    public void onServiceConnected();
}
