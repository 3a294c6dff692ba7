/*
 * Carries which permission kind, microphone or storage, a permission response is about.
 */
package com.galsalio.sdk.utils.ottoevents;

public class PermissionResponseEvent {
    public enum type {MICROPHONE, STORAGE}

    type mType;

    public type getPermissionType() {
        return mType;
    }

    public PermissionResponseEvent(type permissionType) {
        mType = permissionType;
    }
}
