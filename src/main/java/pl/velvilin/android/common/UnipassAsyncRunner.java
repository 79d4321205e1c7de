package pl.velvilin.android.common;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpResponseException;

/**
 * Runs Unipass calls on background threads and reports results through a RequestListener.
 */
public class UnipassAsyncRunner {

    private final Unipass mUnipass;
    private ExecutorService mThreadExecutorService;

    UnipassAsyncRunner(Unipass unipass) {
        mUnipass = unipass;

        // executor service to manage thread
        mThreadExecutorService = Executors.newCachedThreadPool();
    }

    void loginWithFacebook(final String facebookId, final String email, final RequestListener listener) {

        // prepare parameters
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.PROVIDER, Unipass.PROVIDER_FACEBOOK);
        parameters.putString(Unipass.UID, facebookId);
        parameters.putString(Unipass.EMAIL, email);

        // The parameters Bundle is also passed as state, so the listener gets back what was sent.
        request(Unipass.METHOD_CONNECT, Unipass.METHOD_POST, null,
                parameters, listener, parameters);
    }

    void login(final String email, final RequestListener listener) {
        // prepare parameters
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.EMAIL, email);

        // This login sends only the email, in the URL query using GET, with no password.
        request(Unipass.METHOD_LOGIN, Unipass.METHOD_GET, parameters,
                null, listener, parameters);
    }

    void login(final String email, final String password, final RequestListener listener) {
        // prepare parameters
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.EMAIL, email);
        parameters.putString(Unipass.PASSWORD, password);

        request(Unipass.METHOD_LOGIN, Unipass.METHOD_POST, null,
                parameters, listener, parameters);
    }

    void register(String email, String password, RequestListener listener) {
        // prepare parameters
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.EMAIL, email);
        parameters.putString(Unipass.PASSWORD, password);

        request(Unipass.METHOD_REGISTRATION, Unipass.METHOD_POST, null,
                parameters, listener, parameters);
    }

    void addUserName(String name, RequestListener listener) {
        // prepare parameters
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.NAME, name);

        storeUserProfileProperties(parameters, listener);
    }

    void registerAnonymous(RequestListener listener) {
        // No state is given, so the listener receives null.
        request(Unipass.METHOD_REGISTRATION_ANONYMOUS, Unipass.METHOD_POST, null,
                null, listener);
    }

    void remindPassword(String email, final RequestListener listener) {
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.EMAIL, email);
        request(Unipass.METHOD_PASSWORD, Unipass.METHOD_POST, parameters,
                null, listener, parameters);
    }

    void sendConfirmation(String email, final RequestListener listener) {
        final Bundle parameters = new Bundle();
        parameters.putString(Unipass.EMAIL, email);
        request(Unipass.METHOD_CONFIRMATION, Unipass.METHOD_POST, parameters,
                null, listener, parameters);
    }

    /**
     * Execute a request on a background worker thread
     *
     * @param property property name
     * @param value    property value
     * @param listener   callback listener
     */
    public void storeUserProperty(String property, String value, RequestListener listener) {

        // prepare parameters
        Bundle parameters = new Bundle();
        parameters.putString(Unipass.VALUE, value);

        // Example: property "color" posts to "me/properties/color".
        requestUserProperty(Unipass.SUB_METHOD_PROPERTIES + property, Unipass.METHOD_POST, null, parameters, listener, parameters);
    }

    /**
     * Execute a request on a background worker thread
     *
     * @param property property name
     * @param listener   callback listener
     */
    public void loadUserProperty(String property, RequestListener listener) {
        requestUserProperty(Unipass.SUB_METHOD_PROPERTIES + property, Unipass.METHOD_GET, null, null, listener);
    }

    /**
     * Execute a request on a background worker thread
     *
     * @param data profile properties to store
     * @param listener   callback listener
     */
    public void storeUserProfileProperties(Bundle data, RequestListener listener) {
        requestUserProperty(Unipass.SUB_METHOD_PROFILE, Unipass.METHOD_POST,
                null, data, listener, data);
    }

    /**
     * Execute a request on a background worker thread
     *
     * @param listener   callback listener
     */
    public void loadUserProfile(RequestListener listener) {
        requestUserProperty("", Unipass.METHOD_GET, null, null, listener);
    }

    public void storeUserAvatar(File file, RequestListener listener) {

        // The path already contains "me" because the multipart call appends it directly to the
        // base URL.
        requestMultipartData(Unipass.METHOD_ME + Unipass.SUB_METHOD_AVATAR_UPDATE, null, null,
                Unipass.AVATAR, file, listener);
    }

    public void removeUserAvatar(RequestListener listener) {
        // This uses POST rather than DELETE. The path is "me/avatar/delete".
        requestUserProperty(Unipass.SUB_METHOD_AVATAR_DELETE, Unipass.METHOD_POST,
                null, null, listener);
    }

    /**
     * Make a request to unipass
     *
     * @param baseUrl    base url of the resource
     * @param resourceUrl recourse url
     * @param method     http method
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     */
    public void request(final String baseUrl, final String resourceUrl, final String method,
                        final Bundle paramsGet, final Bundle paramsPost, final RequestListener listener) {
        request(baseUrl, resourceUrl, method, paramsGet, paramsPost, listener, null);
    }

    /**
     * Make a request to unipass
     *
     * @param baseUrl    base url of the resource
     * @param resourceUrl recourse url
     * @param method     http method
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     * @param state      state passed back to the listener
     */
    public void request(final String baseUrl, final String resourceUrl, final String method,
                        final Bundle paramsGet, final Bundle paramsPost, final RequestListener listener,
                        final Object state) {

        // The call returns at once. The result reaches the listener on a pool thread.
        mThreadExecutorService.execute(new Runnable() {

            public void run() {
                try {
                    Unipass.Response resp = mUnipass.request(baseUrl, resourceUrl, method, paramsGet,
                            paramsPost);
                    listener.onComplete(resp.response, resp.statusCode, state);
                } catch (HttpResponseException e) {
                    listener.onHttpException(e, e.getStatusCode(), state);
                } catch (IOException e) {
                    listener.onException(e, state);
                }
            }
        });
    }

    /**
     * Make a request to unipass
     *
     * @param url    path of the resource
     * @param method http method
     * @param paramsGet parameters in the url
     * @param paramsPost paramaters in the post body
     */
    public void request(final String url, final String method,
                        final Bundle paramsGet, final Bundle paramsPost, final RequestListener listener) {
        request(url, method, paramsGet, paramsPost, listener, null);
    }

    /**
     * Make a request to unipass
     *
     * @param path       resource path
     * @param method     http method
     * @param paramsGet parameters in the url
     * @param paramsPost paramaters in the post body
     * @param state      state passed back to the listener
     */
    public void request(final String path, final String method,
                        final Bundle paramsGet, final Bundle paramsPost, final RequestListener listener,
                        final Object state) {

        mThreadExecutorService.execute(new Runnable() {

            public void run() {
                try {
                    // This overload adds "format" and the application token and updates the
                    // session state.
                    Unipass.Response resp = mUnipass.request(path, method, paramsGet,
                            paramsPost);
                    listener.onComplete(resp.response, resp.statusCode, state);
                } catch (HttpResponseException e) {
                    listener.onHttpException(e, e.getStatusCode(), state);
                } catch (IOException e) {
                    listener.onException(e, state);
                }
            }
        });
    }

    /**
     * Make a request to unipass
     *
     * @param method     http method
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     */
    public void requestUserProperty(final String path, final String method, final Bundle paramsGet,
                                    final Bundle paramsPost, final RequestListener listener) {
        requestUserProperty(path, method, paramsGet, paramsPost, listener, null);
    }

    /**
     * Make a request to unipass
     *
     * @param method     http method
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     */
    public void requestUserProperty(final String path, final String method, final Bundle paramsGet,
                                    final Bundle paramsPost, final RequestListener listener, final Object state) {

        mThreadExecutorService.execute(new Runnable() {

            public void run() {
                try {
                    // The user's access token is sent. Without it the server usually answers 401,
                    // which checkTokenValid reports as an invalid token.
                    Unipass.Response resp = mUnipass.requestUserProperty(path, method, paramsGet,
                            paramsPost);
                    listener.onComplete(resp.response, resp.statusCode, state);
                } catch (HttpResponseException e) {
                    listener.onHttpException(e, e.getStatusCode(), state);
                } catch (IOException e) {
                    listener.onException(e, state);
                }
            }
        });
    }

    /**
     * Make a multipart request to unipass
     *
     * @param baseUrl    base url of the resource
     * @param serviceName resource path
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     */
    public void requestMultipartData(final String baseUrl, final String serviceName, final Bundle paramsGet,
                                     final Bundle paramsPost, final String fieldName, final File file,
                                     final RequestListener listener) {
        requestMultipartData(baseUrl, serviceName, paramsGet, paramsPost,
                fieldName, file, listener, null);
    }

    /**
     * Make a multipart request to unipass
     *
     * @param baseUrl    base url of the resource
     * @param serviceName resource path
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     * @param state      state passed back to the listener
     */
    public void requestMultipartData(final String baseUrl, final String serviceName, final Bundle paramsGet,
                                     final Bundle paramsPost, final String fieldName, final File file,
                                     final RequestListener listener, final Object state) {

        mThreadExecutorService.execute(new Runnable() {

            public void run() {
                try {
                    // This goes through the baseUrl overload, which adds no token and does not
                    // update the session.
                    Unipass.Response resp = mUnipass.requestMultipartProperty(baseUrl, serviceName, paramsGet,
                            paramsPost, fieldName, file);
                    listener.onComplete(resp.response, resp.statusCode, state);
                } catch (HttpResponseException e) {
                    listener.onHttpException(e, e.getStatusCode(), state);
                } catch (IOException e) {
                    listener.onException(e, state);
                }
            }
        });
    }

    /**
     * Make a multipart request to unipass
     *
     * @param serviceName resource path
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     */
    public void requestMultipartData(final String serviceName, final Bundle paramsGet,
                                     final Bundle paramsPost, final String fieldName, final File file,
                                     final RequestListener listener) {
        requestMultipartData(serviceName, paramsGet, paramsPost,
                fieldName, file, listener, null);
    }

    /**
     * Make a multipart request to unipass
     *
     * @param serviceName resource path
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     * @param state      state passed back to the listener
     */
    public void requestMultipartData(final String serviceName, final Bundle paramsGet,
                                     final Bundle paramsPost, final String fieldName, final File file,
                                     final RequestListener listener, final Object state) {

        mThreadExecutorService.execute(new Runnable() {

            public void run() {
                try {
                    // This path adds the access token and updates the session from the response.
                    Unipass.Response resp = mUnipass.requestMultipartProperty(serviceName, paramsGet,
                            paramsPost, fieldName, file);
                    listener.onComplete(resp.response, resp.statusCode, state);
                } catch (HttpResponseException e) {
                    listener.onHttpException(e, e.getStatusCode(), state);
                } catch (IOException e) {
                    listener.onException(e, state);
                }
            }
        });
    }

    /**
     * Callback interface for unipass requests.
     * <p/>
     * <b>Note:</b>All listener methods will be called on a background thread,
     * not on the UI thread.
     */
    public interface RequestListener {

        /**
         * Called when a request completes with the given response.
         *
         * @param response returned value
         * @param statusCode http status code
         * @param state    keeped state received in the request method
         */
        public void onComplete(String response, int statusCode, Object state);

        /**
         * Called when a request ends with an http error.
         *
         * @param e     the exception occurred.
         * @param statusCode http status code
         * @param state keeped state received in the request method
         */
        public void onHttpException(HttpResponseException e, int statusCode, Object state);

        /**
         * Called when a request has a network or request error.
         *
         * @param e     the exception occurred.
         * @param state keeped state received in the request method
         */
        public void onException(Exception e, Object state);
    }

    /**
     * Check if the exception describes an <i>invalid token</i>
     * in the request.
     * <p/>
     * <b>Note:</b> It works thank to <i>Unipass</i> returns <u>401</u> status code
     * when the access token is not valid or not send.
     *
     * @param throwable exception to check
     * @return false if the exception is an http exception with status 0 or 401<br></br>
     * true otherwise
     */
    public static boolean checkTokenValid(Throwable throwable) {

        // if is http response exception
        if (throwable != null && throwable instanceof HttpResponseException) {

            // if 0 or 401 -> means access not allowed or error
            HttpResponseException exception = (HttpResponseException) throwable;
            int status = exception.getStatusCode();
            // A status of 0 is treated like 401 and means the token is not valid.
            return (status != 0 && status != HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        return true;
    }
}
