/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

/**
 * The states a stand-in Session goes through.
 */
public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
