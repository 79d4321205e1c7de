/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

import android.content.Context;

public final class Settings {

    private Settings() {
    }

    /**
     * Would tell the service that the app was installed. The stand-in has no install statistics,
     * so there is nothing to publish.
     */
    public static void publishInstallAsync(Context context, String applicationId) {
    }
}
