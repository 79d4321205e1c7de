/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A login to the service. Opening it grants the permissions asked for at once (there is no login
 * screen) and reports the new state to each callback once, on the main thread.
 */
public class Session {

    private static final String SAVED_STATE = "com.facebook.standin.Session.state";
    private static final String SAVED_PERMISSIONS = "com.facebook.standin.Session.permissions";

    private static Session sActiveSession;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * The session that saveSession put in the bundle, with the callback added; null when the
     * bundle holds none.
     */
    public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback,
            Bundle bundle) {
        if (bundle == null || !bundle.containsKey(SAVED_STATE)) {
            return null;
        }
        Session session = new Session(context);
        session.mState = SessionState.valueOf(bundle.getString(SAVED_STATE));
        session.mPermissions.addAll(bundle.getStringArrayList(SAVED_PERMISSIONS));
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(SAVED_STATE, session.mState.name());
            bundle.putStringArrayList(SAVED_PERMISSIONS, new ArrayList<String>(session.mPermissions));
        }
    }

    public final boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    /**
     * Logs the one user in with the request's permissions and reports OPENED. The request's
     * callback stays among the session's callbacks. A closed session cannot be opened again.
     */
    public final void openForRead(OpenRequest openRequest) {
        if (isClosed()) {
            throw new UnsupportedOperationException("a closed session cannot be opened");
        }
        if (openRequest.mCallback != null) {
            addCallback(openRequest.mCallback);
        }
        final List<String> permissions = new ArrayList<String>(openRequest.mPermissions);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPermissions.clear();
                addPermissions(permissions);
                changeState(SessionState.OPENED);
            }
        });
    }

    /**
     * Adds the permissions to the open session and reports OPENED_TOKEN_UPDATED.
     */
    public final void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("new permissions need an open session");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                addPermissions(newPermissionsRequest.mPermissions);
                changeState(SessionState.OPENED_TOKEN_UPDATED);
            }
        });
    }

    public final void closeAndClearTokenInformation() {
        mPermissions.clear();
        changeState(SessionState.CLOSED);
    }

    public final void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * The stand-in starts no login screen, so no result is its own: always false.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
            Intent data) {
        return false;
    }

    private void addPermissions(List<String> permissions) {
        for (String permission : permissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
    }

    private void changeState(final SessionState state) {
        mState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.call(this, state, null);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.call(Session.this, state, null);
                    }
                });
            }
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        /** The stand-in logs in the same way whatever the behaviour. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }
    }
}
