/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the service: the signed-in user ("me") or a photo upload. It is answered from the
 * session's permissions; callbacks come on the main thread.
 */
public class Request {

    /** The stand-in's one signed-in user. */
    public static final GraphUser SIGNED_IN_USER;

    static {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", "100004321");
        properties.put("first_name", "Anna");
        properties.put("last_name", "Kowal");
        properties.put("username", "anna.kowal");
        properties.put("gender", "female");
        properties.put("email", "anna.kowal@mail.example");
        SIGNED_IN_USER = new GraphUser(properties);
    }

    /** The last photo uploaded, and the parameters it went with (its caption under "name"). */
    public static Bitmap uploadedPhoto;
    public static Bundle uploadedParameters;

    private static final String PHOTO = "picture";
    // no access token, and a missing permission, as the service numbers them
    private static final int ERROR_NO_TOKEN = 2500;
    private static final int ERROR_PERMISSION = 200;

    private final Session mSession;
    private final Bundle mParameters = new Bundle();
    private final GraphUserCallback mUserCallback;
    private final Callback mCallback;

    private Request(Session session, GraphUserCallback userCallback, Callback callback) {
        mSession = session;
        mUserCallback = userCallback;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Request request = new Request(session, null, callback);
        request.mParameters.putParcelable(PHOTO, image);
        return request;
    }

    public final Bundle getParameters() {
        return mParameters;
    }

    /**
     * Unlike the SDK, nothing is sent over the network: each request is answered later on the main
     * thread, in the order given.
     */
    public static void executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    request.execute();
                }
            });
        }
    }

    private void execute() {
        boolean open = mSession != null && mSession.isOpened();
        if (mUserCallback != null) {
            if (!open) {
                mUserCallback.onCompleted(null, new Response(new FacebookRequestError(ERROR_NO_TOKEN, 0)));
                return;
            }
            Map<String, Object> properties = new HashMap<String, Object>();
            for (String name : new String[] {"id", "first_name", "last_name", "username", "gender"}) {
                properties.put(name, SIGNED_IN_USER.getProperty(name));
            }
            // the e-mail address is only given with its permission
            if (mSession.getPermissions().contains("email")) {
                properties.put("email", SIGNED_IN_USER.getProperty("email"));
            }
            mUserCallback.onCompleted(new GraphUser(properties), new Response(null));
        } else {
            FacebookRequestError error = null;
            if (!open) {
                error = new FacebookRequestError(ERROR_NO_TOKEN, 0);
            } else if (!mSession.getPermissions().contains("publish_actions")) {
                error = new FacebookRequestError(ERROR_PERMISSION, 0);
            } else {
                uploadedParameters = new Bundle(mParameters);
                uploadedPhoto = mParameters.getParcelable(PHOTO);
            }
            if (mCallback != null) {
                mCallback.onCompleted(new Response(error));
            }
        }
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
