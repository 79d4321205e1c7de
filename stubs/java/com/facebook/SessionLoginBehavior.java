/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

/**
 * How a session asks for the login. The stand-in logs in the same way for each.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK,
    SUPPRESS_SSO
}
