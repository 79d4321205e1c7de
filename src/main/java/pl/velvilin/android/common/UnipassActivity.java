/*
 * Runs the sign-in and registration screens for an Unipass account inside one fragment container,
 * then ends either by saving an Android account for AccountManager or by starting an activity the
 * subclass picks. The screens call back into this activity through the listener interfaces it
 * implements. Each server call goes through UnipassAsyncRunner and reports to an inner listener,
 * which dismisses the shared progress dialog and shows an alert or the next screen. A Facebook
 * login opens the active Session, fetches the user through SessionStatusCallback, and then sends a
 * Unipass login. Every successful path ends in onUserLogged, which finishes the activity, and
 * finish passes the result to the authenticator response.
 */
package pl.velvilin.android.common;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

import pl.velvilin.android.common.internal.BoardFragment;
import pl.velvilin.android.common.internal.InfoFragment;
import pl.velvilin.android.common.internal.LoginFragment;
import pl.velvilin.android.common.internal.RegistrationFragment;
import pl.velvilin.android.common.internal.RegulationsFragment;
import pl.velvilin.android.common.internal.UnipassProgressDialog;
import pl.velvilin.android.common.internal.VerificationFragment;
import pl.velvilin.android.common.internal.WelcomeFragment;
import pl.velvilin.android.common.internal.WelcomeFragmentListener;
import pl.velvilin.android.common.internal.listeners.AlertCallback;
import pl.velvilin.android.common.internal.listeners.InfoFragmentListener;
import pl.velvilin.android.common.internal.listeners.LoginFragmentListener;
import pl.velvilin.android.common.internal.listeners.LoginMethodListener;
import pl.velvilin.android.common.internal.listeners.RegistrationFragmentListener;
import pl.velvilin.android.common.internal.listeners.RegulationsFragmentListener;
import pl.velvilin.android.common.internal.listeners.VerificationFragmentListener;
import pl.velvilin.android.common.tools.Util;

/**
 * Subclasses must supply the target activity and the single sign-on switch. They must also
 * override getAccountType whenever the activity is started by AccountManager or with
 * KEY_RENEW_ACCOUNT_TOKEN, because onUserLogged throws on a null account type.
 */
public abstract class UnipassActivity extends FragmentActivity implements WelcomeFragmentListener, RegulationsFragmentListener, LoginFragmentListener,
        VerificationFragmentListener, InfoFragmentListener, LoginMethodListener, RegistrationFragmentListener, AlertCallback {

    public static final String TAG = "UnipassActivity";
    /**
     * Boolean intent extra, false by default. When true, onUserLogged writes the account even
     * without an authenticator response and then starts the target activity itself.
     */
    public static final String KEY_RENEW_ACCOUNT_TOKEN = "key_renew_account_token";
    /**
     * Boolean extra put on the target activity's intent. It is true only when onCreate found a
     * session that is still valid, and false after an interactive login or registration.
     */
    public static final String AUTO_LOGIN = "autoLogin";
    public static final String TOKEN_EXPIRED = "tokenExpired";
    /**
     * Key in the default SharedPreferences for the last e-mail typed into login or registration.
     * It is written before the request is sent, so it is kept even if the request then fails.
     */
    public static final String PREFS_EMAIL = "lastEmail";

    /**
     * Three-state cache for canChangeOrientation. It stays UNDEFINED until the first call, then
     * holds ENABLED or DISABLED for the life of this activity instance.
     */
    public static final int CHANGE_ORIENTATION_STATE_UNDEFINED = -1;
    public static final int CHANGE_ORIENTATION_STATE_DISABLED = 0;
    public static final int CHANGE_ORIENTATION_STATE_ENABLED = 1;
    /**
     * Threshold in dp, not pixels. Rotation is allowed only when the height or the width is
     * strictly larger than this value.
     */
    public static final float MINIMAL_LONGER_LENGHT = 600.0f;
    
    private static final boolean DEBUG_APP_KEY = false;

    /**
     * Set in onCreate from the intent extra when AccountManager launched this activity. finish
     * reports to it once and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Bundle that finish hands to the authenticator response. If it is still null at that point,
     * the request is reported as canceled.
     */
    private Bundle mResultBundle = null;

    /**
     * A single dialog shared by all requests. It is shown just before each async call and
     * dismissed by that call's listener, whatever the outcome.
     */
    private UnipassProgressDialog mProgressDialog;

    private Unipass mUnipass;
    /**
     * Every server call in this activity goes through this runner, with one of the inner
     * UnipassRequestListener subclasses as its callback.
     */
    private UnipassAsyncRunner mUnipassAsyncRunner;
    
    private int mChangeOrientationState = CHANGE_ORIENTATION_STATE_UNDEFINED;
    
    /**
     * One instance is kept so that the add in onStart and the remove in onStop refer to the same
     * object. It is also passed to session restore and to each open request.
     */
    private SessionStatusCallback mStatusCallback = new SessionStatusCallback();

    /**
     * Zwraca rodzaj konta Unipass.
     * 
     * @return
     */
    protected String getAccountType() {
        // The default null makes onUserLogged throw InvalidParameterException in the
        // account-writing branch.
        return null;
    }

    /**
     * A null return means no activity is started, and onUserLogged only sets the result and
     * finishes.
     */
    protected abstract Class<? extends Activity> getTargetActivityClass();

    protected abstract boolean isFacebookSingleSignOnEnabled();

    /**
     * Lista dodatkowych permissions Facebook Graph API, o które wystąpi
     * aplikacja.
     * 
     * @return
     */
    protected List<String> getExtraFacebookPermissions() {
        // Null is treated like an empty list. These values are appended after "email" without
        // removing duplicates.
        return null;
    }

    /**
     * Pozwala dodać dodatkowe dane do intencji uruchamiającej kolejną aktywność.
     * 
     * @param intent
     */
    protected void addExtras(Intent intent) {
    }

    /**
     * Zwraca addres e-mail użytkownika efektywnie wykorzystywany do logowania
     * do Unipass.
     * 
     * @param email Adres e-mail użytkownika wprowadzony przez użytkownika.
     * @return
     */
    protected String getAccountName(String email) {
        // If this returns null, onUserLogged falls back to the raw e-mail. onCreate also calls it
        // with null during token renewal to learn whether a name exists without an e-mail.
        return email;
    }

    /**
     * Uruchamiane po utworzeniu nowego konta Unipass.
     * 
     * @param account
     */
    protected void onAccountCreated(Account account) {
    };

    
    /**
     * Metoda pozwalająca na poprawne dzialanie zmiany wygladu
     * aktywnosci po zmianie orientacji ekranu
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // On small screens the activity is locked to portrait. From API 9, sensor portrait also
        // allows the upside-down portrait position.
        if (!canChangeOrientation()) {
            
            if (isVersion9plus()) { //minimal API 9
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        
        
        setContentView(R.layout.unipass_main);

        // While this activity is in front, the hardware volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mUnipass = Unipass.getInstance(this);
        mUnipassAsyncRunner = mUnipass.getAsyncRunner();

        // In test mode no install event is published.
        if (!mUnipass.isTestMode()) {
            Settings.publishInstallAsync(this, getString(R.string.applicationId));
        }

        mProgressDialog = new UnipassProgressDialog();
        
        // After this block an active Session always exists. onStart, onStop, onActivityResult,
        // onSaveInstanceState and onLoginWithFacebook rely on that, since they call
        // getActiveSession without a null check.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // Rebuilds the session saved by onSaveInstanceState. If nothing was saved or the
                // restore returns null, a fresh session is created below.
                session = Session.restoreSession(this, null, mStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
        }

        
        
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Tells AccountManager the request is still in progress. The existing Unipass and
            // Facebook sessions are then dropped so the user must sign in again.
            mAccountAuthenticatorResponse.onRequestContinued();
            // jeżeli prze-proadzamy autoryzacje konta do Unipass-a
            // wylogowywujemy użytkownika z Unipass SDK
            mUnipass.logout(this);

            // wylogowywujemy użytkownika z aplikacji Facebook
            if (session != null && !session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        }

        // Runs only on first creation. After a recreation, the FragmentManager restores the screen
        // that was showing, so neither the session check nor the welcome fragment runs again.
        if (savedInstanceState == null) {
            // A renewal whose account cannot be named without an e-mail signs in anew.
            if (getIntent().getBooleanExtra(KEY_RENEW_ACCOUNT_TOKEN, false) && getAccountName(null) == null) {
                mUnipass.logout(this);
            }
            // A still-valid session skips every screen. No credentials are passed, so in the
            // account branch the stored password is written as null and the e-mail user data is
            // null.
            if (mUnipass.isSessionValid()) {
                onUserLogged(null, null, null, true);
            } else {
                // Dodanie fragmentu powitalnego
                Fragment fragment = WelcomeFragment.getInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // add, not replace, because the container is empty on first creation. The welcome
                // screen is not put on the back stack.
                ft.add(R.id.container, fragment);
                ft.commit();
            }
        }
    }

    @Override
    public void finish() {
        // The result is reported only once, because the response is cleared afterwards. Without a
        // bundle from setAccountAuthenticatorResult, for example when the user backs out,
        // AccountManager receives ERROR_CODE_CANCELED.
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * onUserLogged calls this before finish. Calling it later has no effect, because finish reads
     * the bundle.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    
    /**
     * 
     * @return Metoda dzwonca true o ile obrot jest wlaczony do ekranu
     */
    private boolean canChangeOrientation(){
       
        // Display size is measured only on the first call and the answer is cached in
        // mChangeOrientationState.
        if(mChangeOrientationState==CHANGE_ORIENTATION_STATE_UNDEFINED) {
        
        float minimalLongerDpSize=MINIMAL_LONGER_LENGHT;
      
        
        Display display = getWindowManager().getDefaultDisplay();

              
        DisplayMetrics outMetrics = new DisplayMetrics ();
                
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        
        // Example: 480x800 px at density 1.5 gives 320x533 dp. Neither is above 600, so the screen
        // is locked to portrait. 800x1280 px at density 1.0 gives 1280 dp, so rotation is allowed.
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;
                
        
        /* obrot ekranu dozwolony tylko, gdy ktorykolwiek wymiar
         * przekracza MINIMAL_LONGER_LENGHT dp
         */
        
        if(dpHeight>minimalLongerDpSize||dpWidth >minimalLongerDpSize){
        
            mChangeOrientationState=CHANGE_ORIENTATION_STATE_ENABLED;
            
         }else{
           
            mChangeOrientationState=CHANGE_ORIENTATION_STATE_DISABLED;
         }
             
      
      
        }
        
        
        return mChangeOrientationState==CHANGE_ORIENTATION_STATE_ENABLED;
    }
    
    
    
    /**
     * 
     * @return metoda sprawdzajaca, czy ROM urzadzenia jest >=9
     */
    private boolean isVersion9plus(){
        
        // isVersionHighEnough uses a strict "greater than", so passing FROYO (8) means SDK_INT >= 9.
        return isVersionHighEnough(Build.VERSION_CODES.FROYO);
     
    }
    
    /**
     * 
     * @param version
     * @return true o ile aktualna wersja ROMU jest wieksza niż ta podana w argumencie 
     */
    private boolean isVersionHighEnough(int version){
        
        // Strictly greater than. With version 8, SDK_INT 9 gives true and SDK_INT 8 gives false.
        return Build.VERSION.SDK_INT>version;
     
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        // The callback is registered only while the activity is visible, and onStop removes it.
        // This relies on onCreate having set an active session.
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(mStatusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login screen to the session so that it can finish
        // opening and call mStatusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session in the state bundle, where onCreate's restoreSession reads it back
        // after recreation.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    /**
     * Pozwala na wygenerowanie klucza uwierzytelnienia facebook API.
     */
    private void printSHA1() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is the standard JCA alias for SHA-1. A new digest is created for each
                // signature, so the hashes do not mix.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Logs one Base64 line per signing certificate, at error level, so it shows up
                // even with filtered logs.
                String sign = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e(TAG, "facebook hash key: " + sign);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "SHA1: name not found", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SHA1: no such an algorithm", e);
        } catch (Exception e) {
            Log.e(TAG, "SHA1: exception", e);
        }
    }

    /**
     * Metoda zakłada konto Unipass, lub startuje kolejną aktywność o ile Unipass
     * uruchomiono z telefonu nie zarządzającego kontami.
     * 
     * @param email
     * @param password
     * @param fbId
     */
    private void onUserLogged(String email, String password, String fbId, boolean autoLogin) {
        // Read from the intent that launched the activity. The same extra decides the logout in
        // onCreate.
        boolean renewToken = getIntent().getBooleanExtra(KEY_RENEW_ACCOUNT_TOKEN, false);

        // Account branch: used when AccountManager started the activity or when a token renewal
        // was requested.
        if (mAccountAuthenticatorResponse != null || renewToken) {

            String accType = getAccountType();
            if (accType == null) {
                throw new InvalidParameterException("Account type must be specified (see: getAccountType())");
            }
            String accName = getAccountName(email);
            if (accName == null) {
                accName = email;
            }

            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType(accType);
            Account account = null;
            // Names are compared exactly with equals, so the same address in a different letter
            // case counts as a different account.
            for (Account acc : accounts) {
                if (acc.name.equals(accName)) {
                    account = acc;
                    break;
                }
            }

            // A new account is added with the encoded password. An existing one only has its
            // password replaced, and a null password is written as null in both cases.
            if (account == null) {
                account = new Account(accName, accType);
                am.addAccountExplicitly(account, password == null ? null : Util.encode(password), null);
            } else {
                am.setPassword(account, password == null ? null : Util.encode(password));
            }

            // The access token is taken from mUnipass at this moment, so callers must have
            // finished the login, and saved it where needed, first.
            am.setAuthToken(account, Unipass.ACCESS_TOKEN_TYPE, mUnipass.getAccessToken());
            am.setUserData(account, Unipass.ACCOUNT_USER_EMAIL, email);
            // Only a non-null id is stored, so an older Facebook id stays on an existing account
            // after an e-mail login.
            if (fbId != null) {
                am.setUserData(account, Unipass.ACCOUNT_USER_FACEBOOK_ID, fbId);
            }

            // Runs for new accounts and for existing ones alike, after the token and user data are
            // written.
            onAccountCreated(account);

            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accName);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accType);
            // The same extras (account name and type) become both the authenticator result
            // delivered in finish and the activity result set below.
            setAccountAuthenticatorResult(intent.getExtras());

            // A renewal has no caller waiting on the target screen, so the target activity is
            // started here, without the AUTO_LOGIN flag and without addExtras.
            if (renewToken) {
                Class<? extends Activity> targetClass = getTargetActivityClass();
                if (targetClass != null) {
                    startActivity(new Intent(this, targetClass));
                }
            }

            setResult(RESULT_OK, intent);

        } else {
            // Plain branch: no account is written, and the subclass can add its own extras before
            // the target starts.
            Class<? extends Activity> targetClass = getTargetActivityClass();
            if (targetClass != null) {
                Intent activityIntent = new Intent(this, targetClass);
                activityIntent.putExtra(AUTO_LOGIN, autoLogin);
                addExtras(activityIntent);
                startActivity(activityIntent);
            }
            setResult(RESULT_OK);
        }

        // Both branches end here. finish then reports mResultBundle to the authenticator if one is
        // waiting.
        finish();
    }

    @Override
    public void onNextClicked() {
        // Without a connection, the alert offers a settings button whose callback is this
        // activity's onClose.
        if (mUnipass.checkInternetConnection(this)) {
            // Dodanie tablicy informacyjnej
            Fragment fragment = BoardFragment.getInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // replace without a back-stack entry, so Back does not return to the welcome screen.
            ft.replace(R.id.container, fragment);
            ft.commit();
        } else {
            alert(R.string.unipass_msg_http_no_connection, this);
        }
    }

    @Override
    public void onLoginWithSDZ() {
        // Dodanie fragmentu logowania z portalu SDZ
        Fragment fragment = LoginFragment.getInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        // Added to the back stack, so Back returns to the screen before the login form.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onLoginWithFacebook() {
        Session session = Session.getActiveSession();
        // A closed session cannot be opened again, so a new one is created and made active before
        // the open request.
        if (session.isClosed()) {
            session = new Session(this);
            Session.setActiveSession(session);
        }

        Session.OpenRequest openRequest = new Session.OpenRequest(this).setCallback(mStatusCallback);
        openRequest.setPermissions(getFacebookPermissions());
        // Suppressing SSO makes the login run without the installed Facebook client.
        if (!isFacebookSingleSignOnEnabled()) {
            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        }
        session.openForRead(openRequest);
    }

    private List<String> getFacebookPermissions() {
        // Example: extras ["a","b"] give ["email","a","b"]. "email" always comes first because the
        // Facebook callback reads the user's e-mail.
        List<String> permissions = new ArrayList<String>();
        permissions.add("email");
        List<String> eps = getExtraFacebookPermissions();
        if (eps != null) {
            permissions.addAll(eps);
        }
        return permissions;
    }

    @Override
    public void onRegisterSDZ() {
        Fragment fragment = RegistrationFragment.getInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onRegister(String name, String email, String pass, String passRep, RegistrationErrorCallback errorCallback) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(PREFS_EMAIL, email);
        editor.commit();

        mProgressDialog.show(getSupportFragmentManager(), null);
        // The single-argument login only checks the e-mail. The name and password travel in the
        // listener until the user accepts the regulations.
        mUnipassAsyncRunner.login(email, new EmailCheckerListener(name, email, pass, errorCallback));
    }

    private class EmailCheckerListener extends UnipassRequestListener {

        private String mName;
        private String mEmail;
        private String mPass;
        private RegistrationErrorCallback mErrorCallback;

        public EmailCheckerListener(String name, String email, String pass, RegistrationErrorCallback errCallback) {
            super();
            mName = name;
            mEmail = email;
            mPass = pass;
            mErrorCallback = errCallback;
        }

        @Override
        public void onComplete(String response, int code, Object state) {
            mProgressDialog.dismiss();
            // Any other success code only dismisses the dialog, with no message and no next
            // screen.
            switch (code) {
            case HttpURLConnection.HTTP_OK:
                // A 200 on the check means the address is already registered.
                mErrorCallback.onEmailExists();
                break;
            case HttpURLConnection.HTTP_ACCEPTED:
                // Podano poprawny adres e-mail, pokazujemy
                // dialog z regulaminem SDZ.
                try {
                    // A 202 body must be JSON with a "policy" string. If it is missing or
                    // unparsable, the user sees the accept-error alert instead of the regulations
                    // dialog.
                    String policy = new JSONObject(response).getString("policy");
                    RegulationsFragment dialogFragment = RegulationsFragment.getInstance(mName, mEmail, mPass, policy);
                    dialogFragment.show(getSupportFragmentManager(), null);
                } catch (Exception e) {
                    alert(R.string.unipass_msg_accept_error);
                }
                break;
            default:
            }
        }

        @Override
        public void onHttpException(HttpResponseException e, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                // Email użytkownika istnieje, dialog
                mErrorCallback.onEmailExists();
                break;
            // 422 has no constant in HttpURLConnection, so the number is written out.
            case 422:
                // email ma zły format
                alert(R.string.unipass_msg_invalid_email);
                break;
            // No alert is shown here; the failure goes only to the log.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // dla dewelopera: niepoprawny token aplikacji Unipass
                Log.e(TAG, "Error " + code + ": " + "Invalid Unipass application Token");
                break;
            default:
                alert(R.string.unipass_msg_http_exception);
                Log.e(TAG, "Error " + code);
            }
        }
    };

    private void onRegistrationComplete(String name) {
        // Called after a successful registration; the name is sent in a separate request.
        mUnipassAsyncRunner.addUserName(name, new UserNameUpdateListener());
    }

    private class UserNameUpdateListener extends UnipassRequestListener {

        @Override
        public void onComplete(String response, int code, Object state) {
            // Success and all other codes are ignored. The dialog was already dismissed by
            // NewUserRegisteredListener.
            switch (code) {
            case HttpURLConnection.HTTP_OK:
                break;
            default:
                break;
            }
        }

        @Override
        public void onHttpException(HttpResponseException e, int code, Object state) {
            mProgressDialog.dismiss();
            alert(R.string.unipass_msg_http_exception);
            Log.e(TAG, "Error " + code);
        }
    }

    @Override
    public void onRegulationsAccepted(String name, String email, String pass) {
        mProgressDialog.show(getSupportFragmentManager(), null);
        // register sends the e-mail and password. The name is kept in the listener for the
        // follow-up addUserName call.
        mUnipassAsyncRunner.register(email, pass, new NewUserRegisteredListener(name, email, pass));
    }

    @Override
    public void onRegulationsRejected() {
        // Rejecting the regulations only shows an alert. The regulations dialog's own code decides
        // whether the form stays open.
        alert(R.string.unipass_msg_accept_required);
    }

    private class NewUserRegisteredListener extends UnipassRequestListener {

        private String mEmail;
        private String mPassword;
        private String mName;

        private NewUserRegisteredListener(String name, String email, String password) {
            super();
            mEmail = email;
            mPassword = password;
            mName = name;
        }

        @Override
        public void onComplete(String response, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            case HttpURLConnection.HTTP_OK:
                // The name update is sent without waiting, while the activation-link info dialog
                // is shown.
                onRegistrationComplete(mName);
                // Wyświetlenie dialogu oczekiwania na weryfikację
                InfoFragment fragment = InfoFragment.getInstance(R.string.unipass_activation_link_send);
                // onInfoAccepted reads these two keys from the arguments, so the names must match
                // there. getInstance must return a fragment whose arguments are not null.
                fragment.getArguments().putString("email", mEmail);
                fragment.getArguments().putString("password", mPassword);
                fragment.show(getSupportFragmentManager(), null);
                break;
            default:
            }
        }

        @Override
        public void onHttpException(HttpResponseException e, int code, Object state) {
            mProgressDialog.dismiss();
            alert(R.string.unipass_msg_http_exception);
            Log.e(TAG, "Error " + code);
        }
    };

    /**
     * Zapisuje nowo utworzona sesje.
     * 
     * @param arguments
     */
    @Override
    public void onInfoAccepted(Bundle arguments) {
        // Saves the session from the registration before the account or target activity is set up,
        // with no Facebook id and autoLogin false.
        UnipassStore.saveUnipassData(this, mUnipass);
        String email = arguments.getString("email");
        String pass = arguments.getString("password");
        onUserLogged(email, pass, null, false);
    }

    @Override
    public void onLogin(String email, String pass, LoginErrorCallback errorCallback) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(PREFS_EMAIL, email);
        editor.commit();

        mProgressDialog.show(getSupportFragmentManager(), null);
        // The listener's state comes back as a Bundle holding EMAIL, PASSWORD and UID, which the
        // success branch reads.
        mUnipassAsyncRunner.login(email, pass, new LoginListener(errorCallback));
    }

    private class LoginListener extends UnipassRequestListener {

        private LoginErrorCallback mErrorCallback;

        public LoginListener(LoginErrorCallback errorCallback) {
            super();
            mErrorCallback = errorCallback;
        }

        @Override
        public void onComplete(String response, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            case HttpURLConnection.HTTP_OK:
                // Saves the session first, because onUserLogged reads the access token from
                // mUnipass.
                UnipassStore.saveUnipassData(UnipassActivity.this, mUnipass);
                Bundle data = (Bundle)state;
                // UID is passed as the Facebook id argument, so it is stored in
                // ACCOUNT_USER_FACEBOOK_ID only when the login Bundle has it.
                onUserLogged(data.getString(Unipass.EMAIL), data.getString(Unipass.PASSWORD), data.getString(Unipass.UID), false);
                break;
            default:
            }

        }

        @Override
        public void onHttpException(HttpResponseException e, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            // 403: the account is not activated yet; the verification screen, on the UI thread,
            // offers to send the link again to the e-mail of the request.
            case HttpURLConnection.HTTP_FORBIDDEN:
                // The e-mail comes from the request state, not the form, so the Facebook path
                // works the same way.
                final String email = ((Bundle) state).getString(Unipass.EMAIL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, VerificationFragment.getInstance(email));
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // przy logowaniu przez Facebook callback nie jest ustawiony
                if (mErrorCallback != null) {
                    mErrorCallback.onInvalidCredentials();
                }
                // The alert is shown on both paths, even when no callback is set.
                alert(R.string.unipass_msg_invalid_credentials);
                break;
            default:
                alert(R.string.unipass_msg_http_exception);
                Log.e(TAG, "Error " + code);
            }
        }
    };

    @Override
    public void onRemindPassword(String email) {
        mProgressDialog.show(getSupportFragmentManager(), null);
        mUnipassAsyncRunner.remindPassword(email, new PasswordReminderListener());
    }

    private class PasswordReminderListener extends UnipassRequestListener {

        @Override
        public void onComplete(String response, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            // Only 201 confirms the reset link. Other success codes just dismiss the dialog.
            case HttpURLConnection.HTTP_CREATED:
                alert(R.string.unipass_msg_reset_link_send);
                break;
            default:
                break;
            }
        }

        @Override
        public void onHttpException(HttpResponseException e, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            case 422:
                alert(R.string.unipass_msg_invalid_email);
                break;
            default:
                alert(R.string.unipass_msg_http_exception);
                Log.e(TAG, "Error " + code);
            }
        }
    };

    @Override
    public void onVerificationLinkResend(String email) {
        mProgressDialog.show(getSupportFragmentManager(), null);
        // Started from VerificationFragment after a 403 on login.
        mUnipassAsyncRunner.sendConfirmation(email, new EmailConfirmationListener());
    }

    private class EmailConfirmationListener extends UnipassRequestListener {

        @Override
        public void onComplete(String response, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            // Only 201 counts as sent. Other success codes are silently ignored.
            case HttpURLConnection.HTTP_CREATED:
                alert(R.string.unipass_activation_link_send);
                break;
            default:
                break;
            }
        }

        @Override
        public void onHttpException(HttpResponseException e, int code, Object state) {
            mProgressDialog.dismiss();
            switch (code) {
            // For this request, a 422 is shown as the already-confirmed message, not as an invalid
            // e-mail.
            case 422:
                alert(R.string.unipass_msg_email_confirmed);
                break;
            default:
                alert(R.string.unipass_msg_http_exception);
                Log.e(TAG, "Error " + code);
            }
        }
    };

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // The callback fires on every state change while it is registered. Only an opened
            // session starts the user fetch, so closed and failed states do nothing here.
            if (session.isOpened()) {
                mProgressDialog.show(getSupportFragmentManager(), null);
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            String email = (String)user.getProperty("email");
                            // The Unipass login continues in LoginListener with no error callback,
                            // so invalid credentials show only the alert.
                            mUnipassAsyncRunner.loginWithFacebook(user.getId(), email, new LoginListener(null));
                        } else if (session.isOpened()) {
                            // ponowna próba pobrania danych użytkownika
                            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        String email = (String)user.getProperty("email");
                                        mUnipassAsyncRunner.loginWithFacebook(user.getId(), email, new LoginListener(null));
                                    } else {
                                        session.closeAndClearTokenInformation();
                                        mProgressDialog.dismiss();
                                        alert(R.string.unipass_msg_http_exception);
                                    }
                                }
                            });
                            // The user fetch is retried once. A second null user, or a session
                            // closed in the meantime, clears the Facebook token and shows the
                            // generic error.
                            Request.executeBatchAsync(request);
                        } else {
                            // Clearing the token makes the next onLoginWithFacebook create a new
                            // session, because this one is now closed.
                            session.closeAndClearTokenInformation();
                            mProgressDialog.dismiss();
                            alert(R.string.unipass_msg_http_exception);
                        }
                    }
                });
                Request.executeBatchAsync(request);
            }
        }
    }

    private abstract class UnipassRequestListener implements UnipassAsyncRunner.RequestListener {

        @Override
        public void onException(Exception e, Object state) {
            // Shared fallback for exceptions that are not HTTP errors, in every request listener
            // that extends this class.
            mProgressDialog.dismiss();

            // A server certificate that fails verification gets its own message and is logged with
            // the server URL.
            if (e instanceof SSLPeerUnverifiedException) { // Wygasł certyfikat
                alert(R.string.unipass_msg_cert_exception);
                Log.w(TAG, "Błąd! Wygasł certyfikat serwera " + mUnipass.getUrl(), e);
            } else {
                alert(R.string.unipass_msg_http_exception);
                Log.e(TAG, "Request callback exception", e);
            }
        }
    }

    private void alert(final int msg) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
        // listeners can call this from any thread.
        runOnUiThread(new Runnable() {
            // dialog wyświetlany w wątku UI

            @Override
            public void run() {
                // The single OK button only closes the dialog, with no callback.
                new AlertDialog.Builder(UnipassActivity.this).setMessage(msg).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    private void alert(final int msg, final AlertCallback callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same as alert(int), plus a settings button. Only that button calls the callback,
                // and only after the dialog closes.
                new AlertDialog.Builder(UnipassActivity.this).setMessage(msg).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.unipass_btn_settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onClose();
                    }
                }).show();
            }
        });
    }

    @Override
    public void onClose() {
        // Opens the system wireless settings. It is reached only from the settings button of the
        // no-connection alert in onNextClicked.
        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }
}
