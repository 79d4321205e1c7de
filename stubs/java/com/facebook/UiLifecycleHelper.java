/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties the active session to an activity's lifecycle: the callback listens to the active session
 * while the activity is resumed.
 */
public class UiLifecycleHelper {

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && mCallback != null) {
            session.addCallback(mCallback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && mCallback != null) {
            session.removeCallback(mCallback);
        }
    }

    /** Nothing is held beyond the activity's life. */
    public void onDestroy() {
    }
}
