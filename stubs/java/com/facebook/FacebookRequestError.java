/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook;

/**
 * The error of a failed stand-in request, with the service's error and sub-error codes.
 */
public final class FacebookRequestError {

    private final int mErrorCode;
    private final int mSubErrorCode;

    FacebookRequestError(int errorCode, int subErrorCode) {
        mErrorCode = errorCode;
        mSubErrorCode = subErrorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getSubErrorCode() {
        return mSubErrorCode;
    }

    /**
     * The string resource telling the user what to do. The stand-in carries no resources, so it
     * is 0: no message.
     */
    public int getUserActionMessageId() {
        return 0;
    }
}
