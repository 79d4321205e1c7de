package pl.velvilin.android.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.velvilin.android.common.tools.Util;
import pl.velvilin.android.common.vcalendar.VCalendar;
import pl.velvilin.android.common.vcard.VCard;

/**
 * Unipass service interface
 *
 */
public class Unipass {

    /**
     * Public key names for account data that callers store. Nothing in this class reads them.
     */
    public static final String ACCOUNT_USER_EMAIL = "USER_EMAIL";
    public static final String ACCOUNT_USER_FACEBOOK_ID = "USER_FACEBOOK_ID";

    // urls
    private static final String APP_PATH = "/api/1/";
    private static final String URL_TEST = "http://test.service.example";
    private static final String URL_PROD = "https://www.service.example";

    // http methods
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";

    // token access user types
    public static final String ACCESS_TOKEN_TYPE = "main";

    // request methods
    static final String METHOD_LOGIN = "users/login";
    static final String METHOD_CONNECT = "users/connect";
    static final String METHOD_PASSWORD = "users/password";
    static final String METHOD_CONFIRMATION = "users/confirmation";
    static final String METHOD_REGISTRATION = "users/registration/quick";
    static final String METHOD_REGISTRATION_ANONYMOUS = "users/registration/anonymous";
    static final String METHOD_ME = "me";
    static final String METHOD_CONTACTS = "contacts/";
    static final String METHOD_CALENDAR = "calendar/";

    // sub methods
    static final String SUB_METHOD_PROFILE = "/profile/update";
    static final String SUB_METHOD_PROPERTIES = "/properties/";
    static final String SUB_METHOD_AVATAR_UPDATE = "/avatar/update";
    static final String SUB_METHOD_AVATAR_DELETE = "/avatar/delete";

    // args
    static final String TOKEN = "oauth_token";
    static final String EMAIL = "email";
    static final String VALUE = "value";
    static final String PASSWORD = "password";
    static final String PROVIDER = "provider";
    static final String PROVIDER_FACEBOOK = "facebook";
    static final String UID = "uid";
    static final String NAME = "name";
    static final String AVATAR = "avatar";

    // field attributes
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_EXPIRES = "expires_in";
    private static final String USER_ID = "id";

    /**
     * A single shared session for the process. The runner is shared too and is tied to the first
     * instance that asks for it.
     */
    private static Unipass mInstance;
    private static UnipassAsyncRunner mUnipassRunner;

    private final String mToken;
    private final String mApplicationName;
    private final boolean mTest;

    private String mAccessToken;
    private long mAccessExpires;
    private String mUserId;

    /**
     * Get an unipass instance
     *
     * @param context reference to a object that could get the application context
     * @return unipass instance
     */
    public static Unipass getInstance(Context context) {
        // Stored session data is loaded only when the instance is first created. Later calls
        // ignore the context they are given.
        if (mInstance == null) {
            mInstance = new Unipass(context);
            UnipassStore.loadUnipassData(context, mInstance);
        }
        return mInstance;
    }

    /**
     * Get an unipass async runner
     *
     * @return async runner
     */
    public UnipassAsyncRunner getAsyncRunner() {
        // The runner is created once and then reused, so every caller shares the same thread pool.
        if (mUnipassRunner == null) {
            mUnipassRunner = new UnipassAsyncRunner(this);
        }
        return mUnipassRunner;
    }

    /**
     * Default constructor
     */
    private Unipass(Context context) {
        // get configuration
        boolean test = "true".equals(context.getString(R.string.unipass_test_mode));
        String prodToken = context.getString(R.string.unipass_prod_token);
        String testToken = context.getString(R.string.unipass_test_token);

        // get application name
        mApplicationName = context.getString(R.string.unipass_application_name);

        // get is test flag
        mTest = test;

        // get actual token
        mToken = test ? testToken : prodToken;

    }

    /**
     * Check if application is working in development mode
     *
     * @return true if is working in test mode, false otherwise
     */
    boolean isTestMode() {
        return mTest;
    }

    /**
     * Get unipass URL
     *
     * @return url of unipass service
     */
    String getUrl() {
        String envUrl = mTest ? URL_TEST : URL_PROD;
        return envUrl + APP_PATH;
    }

    /**
     * Get access token (normally provided by Unipass)
     *
     * @return access token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Set access token
     *
     * @param accessToken access token
     */
    void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * Get access tokens expire time
     *
     * @return access token expire time
     */
    long getAccessExpires() {
        return mAccessExpires;
    }

    /**
     * Set access tokens expire time
     *
     * @param tokenExpires token expire time
     */
    void setAccessExpires(long tokenExpires) {
        this.mAccessExpires = tokenExpires;
    }

    /**
     * Get associated user id
     *
     * @return user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Set asocciated user id
     *
     * @param userId user id
     */
    void setUserId(String userId) {
        mUserId = userId;
    }

    public String login(String email, String password) throws MalformedURLException, IOException {

        // An existing token is returned without contacting the server. Call logout first to log in
        // as a different user.
        if (mAccessToken != null) {
            return mAccessToken;
        }

        Bundle parameters = new Bundle();
        parameters.putString(EMAIL, email);
        parameters.putString(PASSWORD, password);
        request(METHOD_LOGIN, METHOD_POST, null, parameters);

        // The token comes from updateUnipassState. It is still null if the response has no
        // parseable token fields.
        return mAccessToken;
    }

    public String loginWithFacebook(String facebookId, String email) throws MalformedURLException, IOException {

        // An existing token is returned without contacting the server, as in login.
        if (mAccessToken != null) {
            return mAccessToken;
        }

        Bundle parameters = new Bundle();
        parameters.putString(PROVIDER, PROVIDER_FACEBOOK);
        parameters.putString(UID, facebookId);
        parameters.putString(EMAIL, email);
        request(METHOD_CONNECT, METHOD_POST, null, parameters);

        return mAccessToken;
    }

    /**
     * Make a request to unipass
     *
     * @param url    path of the resource
     * @param method http method
     * @param paramsGet parameters in the url
     * @param paramsPost paramaters in the post body
     * @return value of the rerequest to unipass response
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response request(String url, String method, Bundle paramsGet, Bundle paramsPost)
            throws MalformedURLException, IOException {

        // build URL and prepare parameters
        if (paramsGet == null) {
            paramsGet = new Bundle();
        }
        paramsGet.putString("format", "json");
        // The application token goes under the same oauth_token key that user calls use for the
        // access token.
        paramsGet.putString(TOKEN, mToken);

        Response response = request(getUrl(), url, method, paramsGet, paramsPost);

        // update status
        updateUnipassState(response.response);

        return response;
    }

    /**
     * Make a request to unipass
     *
     * @param baseUrl    base url of the resource
     * @param resourceUrl resource url
     * @param method     http method
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     * @return value of the rerequest to unipass response
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response request(String baseUrl, String resourceUrl, String method, Bundle paramsGet, Bundle paramsPost)
            throws MalformedURLException, IOException {

        // build URL
        String url = baseUrl + resourceUrl + Util.encodeUrl(paramsGet);
        // The query string comes from Util.encodeUrl and is appended directly after the resource
        // path.
        Response response = Util.openUrl(url, method, paramsPost);

        // update status
        updateUnipassState(response.response);

        return response;
    }

    /**
     * Make a request to unipass
     *
     * @param path method path
     * @param method http method
     * @param paramsGet paramaters in the url
     * @param paramsPost paramaters in the post body
     * @return value of the rerequest to unipass response
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response requestUserProperty(String path, String method, Bundle paramsGet, Bundle paramsPost)
            throws MalformedURLException, IOException {

        // get configuration
        if (paramsGet == null) {
            paramsGet = new Bundle();
        }
        paramsGet.putString("format", "json");
        paramsGet.putString(TOKEN, mAccessToken);

        // Example: path "/profile/update" gives ".../api/1/me/profile/update". An empty path
        // targets "me" itself.
        String url = getUrl() + METHOD_ME + path + Util.encodeUrl(paramsGet);
        Response response = Util.openUrl(url, method, paramsPost);

        // update status
        updateUnipassState(response.response);

        return response;
    }

    public Response requestMe() throws MalformedURLException, IOException {
        return requestUserProperty("", METHOD_GET, null, null);
    }

    /**
     * Send request for date from contact service
     *
     * @param applicationName name of application that push the data
     * @param method          http method
     * @param paramsGet             parameters in the url
     * @param paramsPost              paramaters in the post body
     * @return value of the rerequest to unipass response, null if there is no access token
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response requestContacts(String applicationName, String method, Bundle paramsGet, Bundle paramsPost)
            throws MalformedURLException, IOException {

        // get contacts
        if (mAccessToken != null) {

            // get configuration
            if (paramsGet == null) {
                paramsGet = new Bundle();
            }
            // No "format" parameter is added and the session state is not updated, because vcard
            // responses are not JSON.
            paramsGet.putString(TOKEN, mAccessToken);

            String url = getUrl() + METHOD_CONTACTS + applicationName + Util.encodeUrl(paramsGet);
            return Util.openUrl(url, method, "text/vcard", paramsPost);
        }

        return null;
    }

    public Response requestHeadContacts() throws MalformedURLException, IOException {
        return requestContacts(mApplicationName, METHOD_HEAD, null, null);
    }

    public Response requestGetContacts() throws MalformedURLException, IOException {
        return requestContacts(mApplicationName, METHOD_GET, null, null);
    }

    public Response requestPostContacts(List<VCard> contacts) throws MalformedURLException, IOException {

        // if there are no contacts don't request
        if (contacts != null && !contacts.isEmpty()) {
            StringBuilder vcards = new StringBuilder();
            for (VCard contact : contacts) {
                // Each vcard ends with a newline, so all cards are sent together in the one
                // "value" field.
                vcards.append(contact.toString() + "\n");
            }

            Bundle paramsPost = new Bundle();
            paramsPost.putString(VALUE, vcards.toString());
            return requestContacts(mApplicationName, METHOD_POST, null, paramsPost);
        }

        return null;
    }

    public Response requestDeleteContacts(List<VCard> contacts) throws MalformedURLException, IOException {

        // if there are no contacts don't request
        if (contacts != null && !contacts.isEmpty()) {
            StringBuilder vcards = new StringBuilder();
            for (VCard contact : contacts) {
                vcards.append(contact.toString() + "\n");
            }

            Bundle paramsPost = new Bundle();
            paramsPost.putString(VALUE, vcards.toString());
            return requestContacts(mApplicationName, METHOD_DELETE, null, paramsPost);
        }

        return null;
    }

    /**
     * Send request for date from calendar service
     *
     * @param app    name of application that push the data
     * @param method http method
     * @param paramsGet    parameters in the url
     * @param paramsPost     parameters in the post body
     * @return value of the rerequest to unipass response, null if there is no access token
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response requestCalendar(String app, String method, Bundle paramsGet, Bundle paramsPost)
            throws MalformedURLException, IOException {

        // get calendar
        if (mAccessToken != null) {

            // get configuration
            if (paramsGet == null) {
                paramsGet = new Bundle();
            }
            // As with contacts, there is no "format" parameter and no state update.
            paramsGet.putString(TOKEN, mAccessToken);

            String url = getUrl() + METHOD_CALENDAR + app + Util.encodeUrl(paramsGet);
            return Util.openUrl(url, method, "text/vcalendar", paramsPost);
        }

        return null;
    }

    public Response requestHeadCalendar() throws MalformedURLException, IOException {
        return requestCalendar(mApplicationName, METHOD_HEAD, null, null);
    }

    public Response requestGetCalendar() throws MalformedURLException, IOException {
        return requestCalendar(mApplicationName, METHOD_GET, null, null);
    }

    public Response requestPostCalendar(VCalendar calendar) throws MalformedURLException, IOException {

        // if there is no calendar don't request
        if (calendar != null) {

            Bundle paramsPost = new Bundle();
            paramsPost.putString(VALUE, calendar.toString());
            return requestCalendar(mApplicationName, METHOD_POST, null, paramsPost);
        }

        return null;
    }

    public Response requestDeleteCalendar(VCalendar calendar) throws MalformedURLException, IOException {

        // if there is no calendar don't request
        if (calendar != null) {
            Bundle paramsPost = new Bundle();
            paramsPost.putString(VALUE, calendar.toString());
            return requestCalendar(mApplicationName, METHOD_DELETE, null, paramsPost);
        }

        return null;
    }

    /**
     * Make a request to unipass using multipart request
     *
     * @param methodPath resource path
     * @param paramsGet      parameters in the url
     * @param paramsPost       paramaters in the post body
     * @param fieldName  name of file field
     * @param file       value of file field
     * @return value of the rerequest to unipass response
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response requestMultipartProperty(String methodPath, Bundle paramsGet, Bundle paramsPost,
                                      String fieldName, File file) throws MalformedURLException, IOException {

        // build URL and prepare parameters
        if (paramsGet == null) {
            paramsGet = new Bundle();
        }
        paramsGet.putString(TOKEN, mAccessToken);

        Response response = requestMultipartProperty(getUrl(), methodPath, paramsGet,
                paramsPost, fieldName, file);

        // update status
        updateUnipassState(response.response);

        return response;
    }

    /**
     * Make a request to unipass using multipart request
     *
     * @param baseUrl    base url of the resource
     * @param methodPath resource path
     * @param paramsGet     parameters in the url
     * @param paramsPost      paramaters in the post body
     * @param fieldName  name of file field
     * @param file       value of field file
     * @return value of the rerequest to unipass response
     * @throws MalformedURLException if URL is not valid
     * @throws IOException           if connection ended with error
     */
    Response requestMultipartProperty(String baseUrl, String methodPath, Bundle paramsGet,
                                      Bundle paramsPost, String fieldName, File file) throws MalformedURLException, IOException {

        // build URL and prepare parameters
        String url = baseUrl + methodPath +
                Util.encodeUrl(paramsGet);
        // This overload does not update the session state, so callers that go through it directly
        // get no token refresh.
        return Util.openMultipartUrl(url, paramsPost, fieldName, file);
    }

    /**
     * Invalidate the current user session by removing the access token in
     * memory and clearing the stored data.
     *
     */
    public void logout(Context context) {

        // invalidate values
        mAccessExpires = 0;
        mAccessToken = null;
        mUserId = null;

        // clear stored data
        UnipassStore.clearData(context);
    }

    /**
     * @return boolean - whether this object has a session token
     */
    public boolean isSessionValid() {
        // Only checks that a token exists. The expiry time is not looked at.
        return (getAccessToken() != null);
    }

    public boolean checkInternetConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is fetched once, so every check looks at the same network.
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return networkInfo != null
                && networkInfo.isAvailable()
                && networkInfo.isConnected();
    }

    /**
     * Update values that gets back from unipass server
     * <p/>
     * <b>Note:</b>Work only on <u>json</u> responses
     *
     * @param response body of the server response
     */
    private void updateUnipassState(String response) {
        try {
            // Only JSON bodies are handled. Anything else throws JSONException and leaves the
            // state unchanged.
            JSONObject jsonResponse = new JSONObject(response);

            // update access token value
            mAccessToken = jsonResponse.getString(ACCESS_TOKEN);

            // update the expires in value
            mAccessExpires = jsonResponse.getLong(ACCESS_EXPIRES);

            // update user id
            mUserId = jsonResponse.getString(USER_ID);

        } catch (JSONException ignore) {
            // if cannot parse the response not update data
        }
    }

    /**
     * Plain holder for the body, the Last-Modified value and the HTTP status code.
     */
    public static class Response {
        public String response;
        public String lastModified;
        public int statusCode;
    }
}
