/*
 * Renders the current comic as one PNG image and hands it to a share target: a Facebook photo
 * upload, a Twitter client, an email intent, an image viewer, or a multipart upload to a contest
 * service. Each share action shows the spinner, then posts its work with a short delay to
 * mHandler, so the rendering runs in a later message of the main thread after the spinner call has
 * returned. Rendering goes through createComicsBitmap, which calls updateFrame once per frame, and
 * store, which writes the PNG. The contest path chains Facebook login, a "me" request, a
 * regulations check, optional user registration and acceptance, and an optional city and academic
 * choice before the upload. Two pending flags, saved across recreation, tell the shared session
 * callback which Facebook flow to resume.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.android.common.UnipassAsyncRunner;
import pl.velvilin.android.common.internal.UnipassProgressDialog;
import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.comics.Rotation;
import pl.velvilin.android.stopstory.logic.Academic;
import pl.velvilin.android.stopstory.logic.City;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.FileUtils;
import pl.velvilin.android.stopstory.widget.EmptyListener;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;

public class ShareActivity extends FragmentActivity {
    /**
     * Asset read by showCityChooser; it must hold a JSON object with "cities" and "academics"
     * arrays.
     */
    private static final String DATA_FILE = "academics.json";
    
    /**
     * Bundle keys under which onSaveInstanceState stores the two pending flags and onCreate reads
     * them back.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final String PENDING_OBTAIN_ID_KEY = "pendingObtainingFacebookId";
    /**
     * The publish list is requested only on a session that is already open; new sessions are
     * always opened with the read list, and publishing is requested afterwards.
     */
    private static final List<String> PERMISSIONS_PUBLISH = Arrays.asList("email", "publish_actions");
    private static final List<String> PERMISSIONS_READ = Arrays.asList("email");

    /**
     * One shared params instance, applied to the off-screen ImageView that updateFrame builds for
     * every rendered frame.
     */
    private ViewGroup.LayoutParams FILL = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Used when scaled source bitmaps are drawn into destination rects in createComicsBitmap, so
     * the resized header, spacer and frame images are smoothed.
     */
    private Paint ANTYALIASING = new Paint() {
        {
            setAntiAlias(true);
            setFilterBitmap(true);
        }
    };

    /**
     * Pixel layout of the exported image: two 339 px columns make the 678 px width, and a single
     * frame uses one column. Each row is 222 px high, rows are 15 px apart, and the header takes
     * the top 104 px.
     */
    private static final int SHARE_COMICS_WIDTH = 678;
    private static final int SHARE_COMICS_SINGLE_FRAME_WIDTH = 339;
    private static final int SHARE_COMICS_TOP_MARGIN = 104;
    private static final int SHARE_COMICS_LINE_HEIGHT = 222;
    private static final int SHARE_COMICS_SPACING = 15;

    /**
     * Insets of the picture inside a 339 x 222 cell: the picture fills x 9..329 and y 22..201, a
     * 320 x 179 area, and the share_frame border is then drawn over the whole cell.
     */
    private static final int SHARE_COMICS_FRAME_LEFT = 9;
    private static final int SHARE_COMICS_FRAME_RIGHT = 10;
    private static final int SHARE_COMICS_FRAME_TOP = 22;
    private static final int SHARE_COMICS_FRAME_BOTTOM = 21;

    /**
     * Request code for the image viewer started by onFilePressed; onActivityResult uses it to
     * start the media scan.
     */
    private static final int REFRESH_GALLERY = 129;

    /**
     * Base address of the contest service; each request passes it together with one of the method
     * names below.
     */
    public static final String CONTEST_SERVICE_URL = "https://contest.example/service/";

    public static final String CONTEST_METHOD_REGULATIONS = "regulations";
    public static final String CONTEST_METHOD_ADD_USER = "addUser";
    public static final String CONTEST_METHOD_UPLOAD = "upload";
    public static final String CONTEST_METHOD_STATUS = "status";

    /**
     * Parameter names: the key goes with every contest request, and the others are sent in the
     * form body of the request that needs them.
     */
    public static final String CONTEST_PARAM_FILE = "file";
    public static final String CONTEST_PARAM_KEY = "key";
    public static final String CONTEST_PARAM_COMIC_NAME = "name";
    public static final String CONTEST_PARAM_CITY_ID = "city_id";
    public static final String CONTEST_PARAM_ACADEMIC_ID = "academic_id";
    public static final String CONTEST_PARAM_STATUS = "status";

    /**
     * JSON keys read from the service responses. "Status" is a boolean in the status and
     * regulations replies, and addUser only checks that it is present as a string.
     */
    public static final String CONTEST_RESPONSE_STATUS = "Status";
    public static final String CONTEST_RESPONSE_ERROR = "Error";
    public static final String CONTEST_RESPONSE_REGULATIONS_URL = "url";
    public static final String CONTEST_RESPONSE_ACADEMIC = "Academic";

    protected static final String TAG = "ShareActivity";

    /**
     * mManager is the shared singleton that holds the comic and the cached contest flags. The
     * spinner is shown before each long or async step and is dismissed by the UI-thread callbacks,
     * mostly through toastOnUiThread.
     */
    private ConfigurationManager mManager;
    private UnipassProgressDialog spinner;

    private Gallery mFrameGallery;
    // selected frame, returned to the calling activity
    private int mCurrentFrame;

    private FrameAdapter mFrameAdapter;
    private TextView mTitle;

    /**
     * Created in onCreate on the main thread, so every runnable posted to it also runs on the main
     * thread.
     */
    private Handler mHandler;
    /**
     * Assigned only when the contest state is known or has just been fetched; it is shown only
     * when the contest is active.
     */
    private View mContestButton;
    /**
     * Filled from the regulations reply in checkContestRegulations and opened by onDownloadHandle;
     * it stays null until that reply arrives.
     */
    private String mRegulationsUrl;
    // the picture shown in the viewer, scanned when the viewer returns
    private Uri mViewedFile;
    
    /**
     * Each flag selects a Facebook flow for onFacebookSessionStateChanged. onFacebookPressed sets
     * only the publish flag, and onContestPressed sets only the id flag, so at most one flow
     * resumes.
     */
    private boolean pendingPublishReauthorization = false;
    private boolean pendingObtainingFacebookId = false;
    
    /**
     * Receives the activity's lifecycle calls and results so that the Facebook session can finish
     * login and permission requests. It reports state changes through mSessionCallback.
     */
    private UiLifecycleHelper mUiHelper;

    /**
     * The same callback is given to mUiHelper and to every explicit OpenRequest, so all session
     * changes reach one handler.
     */
    private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onFacebookSessionStateChanged(session, state, exception);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        mHandler = new Handler();

        mManager = ConfigurationManager.getInstance();
        spinner = new UnipassProgressDialog();

        mTitle = (TextView) findViewById(R.id.title);

        mFrameGallery = (Gallery) findViewById(R.id.frame_gallery);
        mFrameAdapter = new FrameAdapter();
        mFrameGallery.setAdapter(mFrameAdapter);

        // Keeps mCurrentFrame in step with the gallery, because doGoBack returns it to the caller;
        // when nothing is selected it falls back to frame 0.
        mFrameGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                mCurrentFrame = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCurrentFrame = 0;
            }
        });

        // Stored directly as well as applied to the gallery, so the caller's frame is returned
        // even if no selection callback fires; it defaults to 0 when the extra is absent.
        mCurrentFrame = getIntent().getIntExtra(BaseEditActivity.CURRENT_FRAME, 0);
        mFrameGallery.setSelection(mCurrentFrame);

        Unipass mUnipass = Unipass.getInstance(this);
        // This is the same condition under which onBackPressed asks for confirmation: without a
        // valid Unipass session, a backed-up or unloaded comic gets the start-again button in
        // place of back.
        if (!mUnipass.isSessionValid() && (mManager.getComics().isBackup() || !mManager.getComics().isLoaded())) {
	        ImageView mBack = (ImageView) findViewById(R.id.btn_back);
	        ImageView mStart = (ImageView) findViewById(R.id.btn_start_again);
	        mBack.setVisibility(View.GONE);
	        mStart.setVisibility(View.VISIBLE);
        }

    	// The helper is created before the flags are restored, but session callbacks only arrive
    	// later (from onResume or onActivityResult), by which time both flags hold their saved
    	// values.
    	mUiHelper = new UiLifecycleHelper(this, mSessionCallback);
    	if(savedInstanceState != null) {
    		pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
    		pendingObtainingFacebookId = savedInstanceState.getBoolean(PENDING_OBTAIN_ID_KEY, false);
        }

        // A null result means the contest state is still unknown, so only then is the service
        // asked. The answer is cached in the manager, and later instances skip the request.
        // Without a connection, the button keeps its layout visibility.
        if(mManager.isContestActive() == null) {
            if(mUnipass != null && mUnipass.checkInternetConnection(this)) {
		        UnipassAsyncRunner asyncRunner = mUnipass.getAsyncRunner();

		        // Shown before the request starts; it is dismissed in the finally block of the UI
		        // runnable on every outcome.
		        spinner.show(getSupportFragmentManager(), null);
		        asyncRunner.request(CONTEST_SERVICE_URL,
		                CONTEST_METHOD_STATUS, Unipass.METHOD_GET,
		                null, null, new UnipassAsyncRunner.RequestListener() {

		            @Override
		            public void onComplete(final String response, int statusCode, Object state) {
		                // The listener's thread is not assumed; all view changes go through
		                // runOnUiThread.
		                runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        mContestButton = findViewById(R.id.btn_contest);
		                        try {
		                            // "Status" is required and "Academic" defaults to false. On
		                            // any parse failure the button is hidden and nothing is
		                            // cached, so the next onCreate asks the service again.
		                            JSONObject json = new JSONObject(response);
                                    boolean contestActive = json.getBoolean(CONTEST_RESPONSE_STATUS);
                                    boolean academicsModeActive = json.optBoolean(CONTEST_RESPONSE_ACADEMIC);

                                    // save contests settings
                                    mManager.setContestActive(contestActive);
                                    mManager.setAcademicsModeActive(academicsModeActive);

                                    mContestButton.setVisibility(contestActive ? View.VISIBLE : View.GONE);
                                } catch (Exception e) {
                                    mContestButton.setVisibility(View.GONE);
		                        } finally {
		                            spinner.dismiss();
		                        }
		                    }
		                });
		            }

		            @Override
		            public void onHttpException(HttpResponseException e, int errorCode, Object state) {
		                // Both failure callbacks reuse onComplete with a null response; parsing it
		                // fails, so the catch hides the button and the finally dismisses the
		                // spinner.
		                onComplete(null, 0, null);
		            }

		            @Override
		            public void onException(Exception e, Object state) {
		                onComplete(null, 0, null);
		            }
		        });
            }
        } else if (Boolean.TRUE.equals(mManager.isContestActive())) {
            mContestButton = findViewById(R.id.btn_contest);
            mContestButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The flags must outlive recreation during a Facebook login or permission activity; otherwise
     * the callback would not know which flow to resume when the session opens.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    	outState.putBoolean(PENDING_OBTAIN_ID_KEY, pendingObtainingFacebookId);
    	mUiHelper.onSaveInstanceState(outState);
    }
   
    protected void onResume() {
        super.onResume();
    	mUiHelper.onResume();
        // Refreshed on every resume from the current comic name.
        mTitle.setText(mManager.getComics().getName());
    }

    protected void onPause() {
        super.onPause();
    	mUiHelper.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    	mUiHelper.onDestroy();
    }

    
    /**
     * Click-handler form for the on-screen back button; it uses the same confirmation logic as the
     * hardware key.
     */
    public void onBackPressed(View src) {
        onBackPressed();
    }

    public void onBackPressed() {
        Unipass mUnipass = Unipass.getInstance(this);
        Comics comics = mManager.getComics();
        // Shows the confirmation when leaving would lose work: without a valid session and with a
        // backed-up or unloaded comic. The message depends on whether the comic is a backup. OK
        // leaves and cancel does nothing.
        if (!mUnipass.isSessionValid() && (comics.isBackup() || !comics.isLoaded())) {
        	int text = comics.isBackup() ? R.string.share_start_again_to_archive_msg : R.string.share_start_again_msg;
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.share_alert_title)
        		.setMessage(text)
        		.setIcon(android.R.drawable.ic_dialog_alert)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				doGoBack();
        			}
        		})
        		.setNegativeButton(android.R.string.cancel, new EmptyListener())
        		.show();
        } else {
        	doGoBack();
        }
    }
    
    /**
     * If the comic is a backup, the backup is restored before leaving. The result is always
     * RESULT_CANCELED, and it carries the selected frame index so the caller can show that frame.
     * The zero transition turns off the exit animation.
     */
    private void doGoBack() {
        Comics comics = mManager.getComics();
        if (comics.isBackup()) {
        	comics.restore();
        }
        Intent data = new Intent();
        data.putExtra(BaseEditActivity.CURRENT_FRAME, mCurrentFrame);
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to mUiHelper first, so Facebook login and permission results reach the
        // active session before any request-code handling.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
      
        switch(requestCode) {
        case REFRESH_GALLERY:
            // After the viewer returns, the saved PNG is scanned so it shows up in galleries; apps
            // may not send the media-mounted broadcast that rescans the whole storage.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mViewedFile));
        }
    }

    /**
     * Without a connection, only an alert is shown. Otherwise the contest flow is marked pending
     * and the user's Facebook id is fetched, at once if the open session already has the email
     * permission. If not, a new read session with email is opened, and its callback then calls
     * obtainFacebookIdAndPublishContest.
     */
    public void onContestPressed(View src) {
        Unipass mUnipass = Unipass.getInstance(this);

        if(!mUnipass.checkInternetConnection(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.share_alert_title)
                    .setMessage(R.string.unipass_msg_http_no_connection)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNeutralButton(android.R.string.ok, new EmptyListener())
                    .show();
        } else {
	        spinner.show(getSupportFragmentManager(), null);

	        boolean hasEmailPermission = false;
	        Session session = Session.getActiveSession();
	        // Clears the publish flag so that the session callback cannot start a feed upload in
	        // the middle of the contest flow.
	        pendingPublishReauthorization = false;
	        pendingObtainingFacebookId = true;
	        if(session != null && !session.isClosed() && session.isOpened()) {
	        	if(session.getPermissions().contains("email")) {
	        		hasEmailPermission = true;
	        	}
	        }
	        if(hasEmailPermission) {
	        	obtainFacebookIdAndPublishContest();
	        } else {
	        	// Replaces the active session even when it is open without email, so the login
	        	// asks for that permission again.
	        	session = new Session(this);
	        	Session.setActiveSession(session);
	        	Session.OpenRequest or = new Session.OpenRequest(this)
	        	.setCallback(mSessionCallback);
	        	or.setPermissions(PERMISSIONS_READ);
	        	session.openForRead(or);
	        }
        }
    }
    
    /**
     * Runs a Graph "me" request on the active session. A null user ends the flow with a failure
     * toast, which also dismisses the spinner. A user continues to the regulations check from the
     * request callback.
     */
    private void obtainFacebookIdAndPublishContest() {
    	Session session = Session.getActiveSession();
    	
    	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(final GraphUser user, Response response) {
				if(user != null) {
					checkContestRegulations(user);
				} else {
					toastOnUiThread(R.string.share_failed_text, Toast.LENGTH_SHORT);
				}
			}
    	});
    	Request.executeBatchAsync(request);
    }

    /**
     * The key is the Base64 of the user id's bytes with DEFAULT flags, which adds a trailing
     * newline; for example, id "1234" gives "MTIzNA==\n". addUser, acceptRegulations and
     * publishContest build the same key the same way. The reply decides the next step: an "Error"
     * key leads to registration, an unconfirmed status to the regulations dialog, and a confirmed
     * status to the upload.
     */
    private void checkContestRegulations(final GraphUser user) {
        Unipass mUnipass = Unipass.getInstance(this);
        UnipassAsyncRunner runner = mUnipass.getAsyncRunner();

        final Bundle mParams = new Bundle();
        String key = Base64.encodeToString(user.getId().getBytes(),
                Base64.DEFAULT);
        mParams.putString(CONTEST_PARAM_KEY, key);

        runner.request(CONTEST_SERVICE_URL, CONTEST_METHOD_REGULATIONS, Unipass.METHOD_GET, mParams,
                null, new UploadListener() {
                    @Override
                    public void onComplete(final String response, int statusCode, Object state) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    boolean error = json.has(CONTEST_RESPONSE_ERROR);
                                    if (error) {
                                        // user does not exist in database - register him
                                        addUser(user);
                                    } else {
                                        boolean confirmed = json
                                                .getBoolean(CONTEST_RESPONSE_STATUS);
                                        mRegulationsUrl = json
                                                .optString(CONTEST_RESPONSE_REGULATIONS_URL);
                                        // Dismissed before the dialog so that the user can read
                                        // it. Accepting posts the confirmation through
                                        // acceptRegulations, and rejecting simply ends the flow.
                                        if (!confirmed) {
                                            spinner.dismiss();
                                            View v = LayoutInflater.from(
                                                    ShareActivity.this).inflate(
                                                    R.layout.contest_reggulations,
                                                    null);
                                            new AlertDialog.Builder(
                                                    ShareActivity.this)
                                                    .setIcon(
                                                            android.R.drawable.ic_dialog_alert)
                                                    .setTitle(R.string.share_alert_title)
                                                    .setView(v)
                                                    .setPositiveButton(
                                                            R.string.share_regulations_accept,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {

                                                                    acceptRegulations(user);
                                                                }
                                                            })
                                                    .setNegativeButton(
                                                            R.string.share_regulations_reject,
                                                            new EmptyListener())
                                                    .show();
                                        } else {
                                            // Boolean.TRUE.equals treats an unknown (null) mode as
                                            // off, so the plain upload runs.
                                            if (Boolean.TRUE.equals(mManager
                                                    .isAcademicsModeActive())) {
                                                // akademia mlodych
                                                showCityChooser(user);
                                            } else {
                                                // zwykly konkurs
                                                publishContest(user);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parse or view failure ends the flow: the spinner is
                                    // dismissed and a failure toast is shown.
                                    spinner.dismiss();
                                    Toast.makeText(ShareActivity.this,
                                            R.string.share_failed_text,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                        });
                    }
                });
    }

	/**
	 * Called from the UI runnable of checkContestRegulations, so the outer catch can touch views
	 * directly. The profile fields go into the POST body, and the key goes into the request
	 * parameters. Gender and email are read as untyped Graph properties and cast to String.
	 */
	private void addUser(final GraphUser user) {
		Unipass mUnipass = Unipass.getInstance(this);
		UnipassAsyncRunner mAsyncRunner = mUnipass.getAsyncRunner();
		try {
			String id = user.getId();
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            String username = user.getUsername();
            String gender = (String) user.getProperty("gender");
            String email = (String) user.getProperty("email");

            final Bundle params = new Bundle();
            String key = Base64.encodeToString(id.getBytes(),
                    Base64.DEFAULT);
            params.putString(CONTEST_PARAM_KEY, key);

            final Bundle postParams = new Bundle();
            postParams.putString("first_name", firstName);
            postParams.putString("last_name", lastName);
            postParams.putString("username", username);
            postParams.putString("gender", gender);
            postParams.putString("email_address", email);

            mAsyncRunner.request(CONTEST_SERVICE_URL, CONTEST_METHOD_ADD_USER,
                    Unipass.METHOD_POST, params, postParams,
                    new UploadListener() {
                        @Override
                        public void onComplete(String response, int statusCode, Object state) {

                            try {
                                JSONObject json = new JSONObject(response);
                                // A reply without a string "Status" throws and is treated as a
                                // failure; any other reply starts the regulations check again for
                                // the now registered user.
                                json.getString(CONTEST_RESPONSE_STATUS);
                                checkContestRegulations(user);
                            } catch (Exception e) {
                                // This callback does not switch threads itself, so the failure UI
                                // is posted explicitly.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.dismiss();
                                        Toast.makeText(ShareActivity.this,
                                                R.string.share_failed_text,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception e1) {
            spinner.dismiss();
            Toast.makeText(ShareActivity.this,
                    R.string.share_failed_text,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts status "1" to the regulations method. The reply is handled like a regulations check:
     * an unconfirmed status shows the dialog again, whose accept button calls this method once
     * more, and a confirmed status continues to the chooser or the upload.
     */
    private void acceptRegulations(final GraphUser user) {
        // upload rules confirmation to the server
        spinner.show(getSupportFragmentManager(), null);

        Unipass mUnipass = Unipass.getInstance(this);
        UnipassAsyncRunner runner = mUnipass.getAsyncRunner();

        final Bundle params = new Bundle();
        String key = Base64.encodeToString(user.getId().getBytes(),
                Base64.DEFAULT);
        params.putString(CONTEST_PARAM_KEY, key);

        final Bundle postParams = new Bundle();
        postParams.putString(CONTEST_PARAM_STATUS, "1");

        runner.request(CONTEST_SERVICE_URL, CONTEST_METHOD_REGULATIONS, Unipass.METHOD_POST, params,
                postParams, new UploadListener() {
                    @Override
                    public void onComplete(final String response, int statusCode, Object state) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    boolean confirmed = json
                                            .getBoolean(CONTEST_RESPONSE_STATUS);
                                    if (!confirmed) {
                                        spinner.dismiss();
                                        View v = LayoutInflater.from(
                                                ShareActivity.this).inflate(
                                                R.layout.contest_reggulations,
                                                null);
                                        new AlertDialog.Builder(
                                                ShareActivity.this)
                                                .setIcon(
                                                        android.R.drawable.ic_dialog_alert)
                                                .setTitle(R.string.share_alert_title)
                                                .setView(v)
                                                .setPositiveButton(
                                                        R.string.share_regulations_accept,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {

                                                                acceptRegulations(user);
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        R.string.share_regulations_reject,
                                                        new EmptyListener())
                                                .show();
                                    } else {
                                        if (Boolean.TRUE.equals(mManager
                                                .isAcademicsModeActive())) {
                                            // akademia mlodych
                                            showCityChooser(user);
                                        } else {
                                            // zwykly konkurs
                                            publishContest(user);
                                        }
                                    }
                                } catch (Exception e) {
                                    // toastOnUiThread also dismisses the spinner that was shown
                                    // when this method started.
                                    toastOnUiThread(R.string.share_failed_text,
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                });

    }

	/**
	 * The spinner is dismissed first because two choice dialogs follow. The whole asset is read
	 * into a buffer sized by available(). Every city and academic is parsed into a model object,
	 * and the academics array is kept for the second dialog. Any read or parse failure only shows
	 * a toast.
	 */
	private void showCityChooser(final GraphUser user) {
		try {
			spinner.dismiss();
			
	        InputStream is = getAssets().open(DATA_FILE);
	        int size = is.available();

	        // Read the entire asset into a local byte buffer.
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();

	        // Convert the buffer into a string.
	        String academicsText = new String(buffer);
	        
			JSONObject academics = new JSONObject(academicsText);
			final JSONArray citiesArray = academics.getJSONArray("cities");
			JSONArray academicsArray = academics.getJSONArray("academics");
			
			City[] cities = new City[citiesArray.length()];
			for(int i = 0; i< citiesArray.length(); i++) {
				cities[i] = new City(citiesArray.getJSONObject(i));
			}
			final Academic[] arm = new Academic[academicsArray.length()];
			for(int i = 0; i< academicsArray.length(); i++) {
				arm[i] = new Academic(academicsArray.getJSONObject(i));
			}
			
			ArrayAdapter<City> citiesAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_list_item_single_choice, cities);
	        
	    	new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.share_contest_cities)
			.setSingleChoiceItems(citiesAdapter, -1, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog d = (AlertDialog) dialog;
					ListView list = d.getListView();
					City city = (City) list.getItemAtPosition(list.getCheckedItemPosition());
			
					if(city != null) {
						dialog.dismiss();
						
						showAcademicChooser(user, arm, city);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new EmptyListener())
			.show();
	        
		} catch (Exception e) {
			Toast.makeText(ShareActivity.this,
                    R.string.share_failed_text,
                    Toast.LENGTH_SHORT).show();
		}
	}
    
	/**
	 * Keeps only the academics whose city id matches the chosen city. An empty match gives an
	 * empty list, and OK then does nothing. A choice shows the spinner again and uploads with the
	 * academic's own city id and id.
	 */
	private void showAcademicChooser(final GraphUser user, Academic[] arm, City selectedCity) {
		List<Academic> filtered = new ArrayList<Academic>();
		for(Academic a: arm) {
			if(a.getCityId() == selectedCity.getId()) {
				filtered.add(a);
			}
		}
		ArrayAdapter<Academic> academicsAdapter = new ArrayAdapter<Academic>(this, android.R.layout.simple_list_item_single_choice, filtered);
		
    	new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.share_contest_academics)
		.setSingleChoiceItems(academicsAdapter, -1, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog d = (AlertDialog) dialog;
				ListView list = d.getListView();
				Academic academic = (Academic) list.getItemAtPosition(list.getCheckedItemPosition());
		
				if(academic != null) {
					dialog.dismiss();
					spinner.show(getSupportFragmentManager(), null);
					publishContest(user, academic.getCityId(), academic.getId());
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new EmptyListener())
		.show();
	}

	/**
	 * Sends zero ids. publishContest adds the ids only when academics mode is active, and this
	 * path is taken when it was not, so normally no ids are sent.
	 */
	private void publishContest(final GraphUser user) {
		publishContest(user, 0, 0);
	}
	
    /**
     * Runs 100 ms later on the main thread. It saves the rendered comic as a public "<name>.png"
     * and uploads it as the multipart field "file", with the key as a parameter and the comic
     * name, plus the city and academic ids in academics mode, as form fields. A reply only leads
     * to a completion toast; its content is not checked. Failures are reported by UploadListener.
     */
    private void publishContest(final GraphUser user, final int cityId, final int academicId) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Uri uri = storeCurrentComics(false);
                File f = new File(uri.getPath());

                Unipass mUnipass = Unipass.getInstance(ShareActivity.this);
                UnipassAsyncRunner runner = mUnipass.getAsyncRunner();

                Bundle params = new Bundle();
                String key = Base64.encodeToString(user.getId().getBytes(),
                        Base64.DEFAULT);
                params.putString(CONTEST_PARAM_KEY, key);

                Bundle mParams = new Bundle();
                mParams.putString(CONTEST_PARAM_COMIC_NAME, mManager
                        .getComics().getName());
                if (Boolean.TRUE.equals(mManager
                        .isAcademicsModeActive())) {
                    // The ids are sent as decimal strings, for example 12 becomes "12".
                    mParams.putString(CONTEST_PARAM_CITY_ID, "" + cityId);
                    mParams.putString(CONTEST_PARAM_ACADEMIC_ID, ""
                            + academicId);
                }
                
                runner.requestMultipartData(CONTEST_SERVICE_URL,
                        CONTEST_METHOD_UPLOAD, params, mParams,
                        CONTEST_PARAM_FILE, f, new UploadListener() {

                            @Override
                            public void onComplete(final String response, int statusCode, Object state) {
                                toastOnUiThread(R.string.share_contest_finished_text, Toast.LENGTH_SHORT);
                            }
                        });
            }
        }, 100);
    }

    /**
     * Opens the regulations address taken from the last regulations reply with any app that
     * handles ACTION_VIEW for it.
     */
    public void onDownloadHandle(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(mRegulationsUrl));
        startActivity(intent);
    }

    /**
     * Opens a store search so that a PDF reader can be installed.
     */
    public void onDownloadReaderHandle(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pdf reader"));
        startActivity(intent);
    }

    /**
     * Marks the publish flow as pending. On an open session that lacks publish_actions, the
     * permission is requested and the callback continues the flow; if it has the permission, the
     * feed upload starts at once. Without an open session, a read session with email is opened
     * first, and the callback asks for publishing afterwards. doFacebookFeed also calls this
     * method with a null view.
     */
    public void onFacebookPressed(View src) {
        boolean publishPermissions = false;
        Session session = Session.getActiveSession();
        pendingPublishReauthorization = true;
        pendingObtainingFacebookId = false;
        
        if(session != null && !session.isClosed() && session.isOpened()) {
	        List<String> permissions = session.getPermissions();
	        for (String string : permissions) {
	            if(string.equals("publish_actions")) {
	            	publishPermissions = true;
	                break;
	            }
	        }
	        if(!publishPermissions) {
	        	session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
	        	        this, PERMISSIONS_PUBLISH));
	        } else {
	        	doFacebookFeed();
	        }
        } else {
        	session = new Session(this);
        	Session.setActiveSession(session);
        	Session.OpenRequest or = new Session.OpenRequest(this)
        	.setCallback(mSessionCallback);
        	or.setPermissions(PERMISSIONS_READ);
        	session.openForRead(or);
        }
    }

    private void onFacebookSessionStateChanged(Session session, SessionState state, Exception exception) {
        // The callback fires for every state change. The flags decide which flow, if any, resumes.
        // Publishing is asked for once after the read login; a request that comes back without
        // publish_actions was declined, and the flow ends there.
        if (pendingPublishReauthorization &&
                session.isOpened()) {
        	List<String> permissions = session.getPermissions();
        	boolean ok = false;
	        for (String string : permissions) {
	            if(string.equals("publish_actions")) {
	            	ok = true;
	                break;
	            }
	        }
        	// Publish rights are requested only from a plain OPENED state with no error. A
        	// callback after a permissions request comes back in another state or with an
        	// exception, so it falls to the else branch and the flow stops.
        	if(!ok && state == SessionState.OPENED && exception == null) {
        		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
    	                this, PERMISSIONS_PUBLISH));
        	} else {
                // The flag is cleared before any upload, so later state changes of the same
                // session do not start it a second time.
                pendingPublishReauthorization = false;
                if(ok)
                	doFacebookFeed();
        	}
        } else if (pendingObtainingFacebookId && session.isOpened()) {
        	// Cleared before the request so that repeated OPENED callbacks do not issue a second
        	// "me" request. While the session is not open, neither branch runs and both flags stay
        	// set.
        	pendingObtainingFacebookId = false;
        	obtainFacebookIdAndPublishContest();
        } 
    }

    /**
     * Builds the comic image and uploads it as a Facebook photo whose "name" parameter is "<comic
     * name> - <subtitle>". A null name gives "null".
     */
    private void doFacebookFeed() {
        // The bitmap is built 1 ms later on the main thread; runOnUiThread, called from the main
        // thread, then runs the request setup at once.
        spinner.show(getSupportFragmentManager(), null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                final Comics mComics = mManager.getComics();
                final Bitmap image = createComicsBitmap(mComics);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Session session = Session.getActiveSession();
                        Request request = Request.newUploadPhotoRequest(session, image,
                                new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										if(response.getError() == null) {
				                            toastOnUiThread(R.string.share_finished_text, Toast.LENGTH_SHORT);
										} else {
											FacebookRequestError error = response.getError();
											
											// For this particular code and subcode pair, a zero
											// message only dismisses the spinner, and the whole
											// publish flow restarts through onFacebookPressed,
											// which opens a new session if the current one is not
											// open.
											if(error.getErrorCode() == 190 && error.getSubErrorCode() == 458) {
												toastOnUiThread(0, 0);
												onFacebookPressed(null);
											} else {
												// Other errors show the SDK's user-action message;
												// if that id is 0, toastOnUiThread only dismisses
												// the spinner.
												toastOnUiThread(error.getUserActionMessageId(), Toast.LENGTH_SHORT);
											}
										}
									}
								});
                        	// The parameters are changed on the request object before it runs, so
                        	// the caption is part of the upload.
                        	Bundle params = request.getParameters();
                        	params.putString("name", mComics.getName() + " - " + getString(R.string.share_subtitle));
                        Request.executeBatchAsync(request);
                    }
                });
            }
        }, 1);

    }

    /**
     * Looks for an ACTION_SEND text/plain handler whose activity class name starts with one of the
     * listed prefixes. If none is found, the store search opens. If one is found, the comic is
     * saved as a temp PNG and sent straight to that activity with a hashtag text and the image as
     * the stream.
     */
    public void onTwitterPressed(View src) {
        final String[] TWITTER_APPS = new String[] {
            "com.twitter.android",
            "com.twidroid",
            "com.handmark.tweetcaster",
            "com.thedeck.android"
        };

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        ActivityInfo twitterActivity = null;
        // the last matching activity wins
        for (int i = 0; i < TWITTER_APPS.length; i++) {
            for (final ResolveInfo app : activityList) {
                // The prefix is matched against the activity's class name, not its package name.
                if (app.activityInfo.name.startsWith(TWITTER_APPS[i])) {
                    twitterActivity = app.activityInfo;
                }
            }
        }
        if (twitterActivity == null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://search?q=twitter"));
            startActivity(i);
        } else {
            final ActivityInfo tweet = twitterActivity;
            spinner.show(getSupportFragmentManager(), null);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    final Uri uri = storeCurrentComics(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinner.dismiss();
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "#stopstory");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The component is set explicitly, so no chooser appears and only the
                            // matched activity receives the intent.
                            final ComponentName cn = new ComponentName(tweet.applicationInfo.packageName,
                                    tweet.name);
                            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            shareIntent.setComponent(cn);
                            startActivity(shareIntent);
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Saves the comic as a public "<name>.png" and starts a text/html ACTION_SEND whose subject is
     * "<name> - <subtitle>", with the PNG as the stream. No chooser is built, so the system
     * resolves the target.
     */
    public void onEmailPressed(View src) {
        spinner.show(getSupportFragmentManager(), null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                final Uri uri = storeCurrentComics(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.dismiss();
                        Comics comics = mManager.getComics();

                        // Set the type to 'email'
                        Intent emailIntent = new Intent(
                                Intent.ACTION_SEND);
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, comics.getName() + " - " + getString(R.string.share_subtitle));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(emailIntent);
                    }
                });
            }
        }, 100);
    }

    /**
     * Saves the comic as a public "<name>.png" and opens it in an image viewer. When the viewer
     * returns, onActivityResult asks the media scanner to index the file.
     */
    public void onFilePressed(View src) {
        spinner.show(getSupportFragmentManager(), null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                final Uri uri = storeCurrentComics(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "image/*");
                        // Started for a result only so that onActivityResult can trigger the media
                        // scan.
                        mViewedFile = uri;
                        startActivityForResult(intent, REFRESH_GALLERY);
                    }
                });
            }
        }, 100);
    }

    /**
     * Always dismisses the spinner on the UI thread. Any exception from dismiss is ignored so that
     * the toast still shows, and a message of 0 means only the dismiss is wanted.
     */
    private void toastOnUiThread(final int message, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    spinner.dismiss();
                } catch (Exception ignore) {
                }
                if (message != 0) {
                    Toast.makeText(ShareActivity.this, message, duration).show();
                }
            }
        });
    }

    /**
     * Renders the comic, writes it with store, and recycles the bitmap once the PNG is written.
     * This runs on the main thread, so the error toast for a null result is shown directly.
     * Callers receive the null as well.
     */
    private Uri storeCurrentComics(boolean isTemp) {
        Comics mComics = mManager.getComics();
        Bitmap bm = createComicsBitmap(mComics);

        Uri uri = store(bm, mComics.getName(), isTemp);
        bm.recycle();

        if (uri == null) {
            Toast.makeText(this, R.string.share_error, Toast.LENGTH_LONG)
                    .show();
        }

        return uri;
    }

    /**
     * If isTemp is false, the file goes to the public Pictures directory as filename + ".png". If
     * it is true, a uniquely named temp file is created in FileUtils.getTempDir(). On an exception
     * the partial file is deleted and null is returned.
     */
    private Uri store(Bitmap bm, String filename, boolean isTemp) {
        File pictureFile = null;

        try {
            if (!isTemp) {
                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // An existing file with the same name is deleted, so sharing the same comic again
                // replaces the earlier PNG.
                FileUtils.ensureDirectoryExists(sdCard);

                pictureFile = new File(sdCard, filename + ".png");

                if (pictureFile.exists()) {
                    pictureFile.delete();
                }
            } else {
                // The "comics-" prefix keeps the prefix at least three characters long, which
                // createTempFile requires even for an empty comic name.
                pictureFile = File.createTempFile("comics-" + filename, ".png",
                        FileUtils.getTempDir());
            }

            FileOutputStream fos = new FileOutputStream(pictureFile);

            if (bm != null) {
                try {
                    // Quality 100 has no effect on PNG, which is lossless. The stream is flushed
                    // and closed even if compress throws.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.flush();
                    fos.close();
                }
            } else {
                pictureFile.delete();
            }
        } catch (Exception e) {
            if (pictureFile != null && pictureFile.exists())
                pictureFile.delete();
            return null;
        }

        return Uri.fromFile(pictureFile);
    }

    /**
     * The image is laid out in rows of two frames. Its height is rows*222 + gaps*15 + 104, where
     * rows = (n+1)/2 and gaps = (n-1)/2. For 5 frames this gives 3*222 + 2*15 + 104 = 800 px at
     * width 678, and for 1 frame 222 + 104 = 326 px at width 339. The header, the spacers and a
     * bottom strip are drawn first. Then each frame is rendered into a reusable temp bitmap,
     * scaled into its cell, covered by the optional overlay and finished with the frame border.
     */
    private Bitmap createComicsBitmap(Comics mComics) {
        Bitmap b = null;
        Bitmap comics_split = null;

        int framesCount = mComics.getFramesCount();
        int width = (framesCount > 1) ? SHARE_COMICS_WIDTH : SHARE_COMICS_SINGLE_FRAME_WIDTH;
        int height = ((framesCount + 1) / 2) * SHARE_COMICS_LINE_HEIGHT
                + ((framesCount - 1) / 2) * SHARE_COMICS_SPACING
                + SHARE_COMICS_TOP_MARGIN;
        Rect rDst = new Rect(0, 0, width, SHARE_COMICS_TOP_MARGIN);

        // RGB_565 has no alpha channel, so every pixel has to be painted by the background images
        // and frames.
        b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(b);
        comics_split = BitmapFactory.decodeResource(getResources(), R.drawable.share_top);
        // With one frame, a quarter of the header's width is cut off on each side, and the middle
        // half is stretched into the 339 px column.
        int margin = (framesCount > 1) ? 0 : comics_split.getWidth() / 4;
        Rect rSrc = new Rect(margin, 0, comics_split.getWidth() - margin,
                comics_split.getHeight());

        canvas.drawBitmap(comics_split, rSrc, rDst, ANTYALIASING);
        comics_split.recycle();

        // Spacer strips go between rows. For 5 frames, i=1 gives y 326..341 and i=2 gives y
        // 563..578. With 3 frames or fewer, there is no spacer here; a 3-frame gap is covered by
        // the bottom strip below.
        if (framesCount > 3) {
            comics_split = BitmapFactory.decodeResource(getResources(), R.drawable.share_space);
            rSrc.set(0, 0, comics_split.getWidth(), comics_split.getHeight());

            for (int i = 1; i <= (framesCount - 1) / 2; ++i) {
                rDst.top = SHARE_COMICS_TOP_MARGIN + i * SHARE_COMICS_LINE_HEIGHT
                        + (i - 1) * SHARE_COMICS_SPACING;
                rDst.bottom = rDst.top + SHARE_COMICS_SPACING;
                canvas.drawBitmap(comics_split, rSrc, rDst, ANTYALIASING);
            }

            comics_split.recycle();
        }

        // With an odd count above one, the bottom image covers the last gap and the last row. For
        // 3 frames, whose height is 563, that is y 326..563; for 5 frames it redraws y 563..800.
        if (framesCount > 1 && framesCount % 2 != 0) {
            comics_split = BitmapFactory.decodeResource(getResources(), R.drawable.share_bottom);
            rSrc.set(0, 0, comics_split.getWidth(), comics_split.getHeight());
            rDst.set(0, height - SHARE_COMICS_LINE_HEIGHT - SHARE_COMICS_SPACING, width, height);
            canvas.drawBitmap(comics_split, rSrc, rDst, ANTYALIASING);
            comics_split.recycle();
        }

        // One temp bitmap at share resolution is reused for every frame, and updateFrame redraws
        // it completely each time.
        Bitmap temp = Bitmap.createBitmap(Frame.FRAME_SHARE_WIDTH_PX, Frame.FRAME_SHARE_HEIGHT_PX, Bitmap.Config.RGB_565);

        Rect rInnerSrc = new Rect(0, 0, Frame.FRAME_SHARE_WIDTH_PX, Frame.FRAME_SHARE_HEIGHT_PX);

        Bitmap overlay = (mComics.getOverlayResource() != 0) ? 
                BitmapFactory.decodeResource(getResources(), mComics.getOverlayResource()) : null;

        comics_split = BitmapFactory.decodeResource(getResources(), R.drawable.share_frame);
        rSrc.set(0, 0, comics_split.getWidth(), comics_split.getHeight());

        // framesCount/2 full rows. Row i starts at y = 104 + i*237, so row 1 begins at 341, just
        // below the first spacer. The left frame uses x 0..339 and the right one x 339..678, and
        // the frame index advances by two per row.
        for (int i = 0, frame = 0; i < framesCount / 2; ++i) {
            int left = 0;
            int top = SHARE_COMICS_TOP_MARGIN + i * (SHARE_COMICS_LINE_HEIGHT + SHARE_COMICS_SPACING);

            rDst.set(left + SHARE_COMICS_FRAME_LEFT, top + SHARE_COMICS_FRAME_TOP, 
                    left + SHARE_COMICS_SINGLE_FRAME_WIDTH - SHARE_COMICS_FRAME_RIGHT, 
                    top + SHARE_COMICS_LINE_HEIGHT - SHARE_COMICS_FRAME_BOTTOM);
            updateFrame(temp, mComics, frame++);
            canvas.drawBitmap(temp, rInnerSrc, rDst, ANTYALIASING);
            if (overlay != null)
                canvas.drawBitmap(overlay, rInnerSrc, rDst, ANTYALIASING);
            rDst.set(left, top, left + SHARE_COMICS_SINGLE_FRAME_WIDTH, top + SHARE_COMICS_LINE_HEIGHT);
            canvas.drawBitmap(comics_split, rSrc, rDst, null);
            left += SHARE_COMICS_SINGLE_FRAME_WIDTH;
            rDst.set(left + SHARE_COMICS_FRAME_LEFT, top + SHARE_COMICS_FRAME_TOP, 
                    left + SHARE_COMICS_SINGLE_FRAME_WIDTH - SHARE_COMICS_FRAME_RIGHT, 
                    top + SHARE_COMICS_LINE_HEIGHT - SHARE_COMICS_FRAME_BOTTOM);
            updateFrame(temp, mComics, frame++);
            canvas.drawBitmap(temp, rInnerSrc, rDst, ANTYALIASING);
            if (overlay != null)
                canvas.drawBitmap(overlay, rInnerSrc, rDst, ANTYALIASING);
            rDst.set(left, top, left + SHARE_COMICS_SINGLE_FRAME_WIDTH, top + SHARE_COMICS_LINE_HEIGHT);
            canvas.drawBitmap(comics_split, rSrc, rDst, ANTYALIASING);
        }

        // An odd count leaves one frame for the last row.
        if (framesCount % 2 == 1) {
            // the last odd frame is centered under the two columns
            int left = (framesCount == 1) ? 0 : SHARE_COMICS_SINGLE_FRAME_WIDTH / 2;
            int top = height - SHARE_COMICS_LINE_HEIGHT;

            rDst.set(left + SHARE_COMICS_FRAME_LEFT, top + SHARE_COMICS_FRAME_TOP, 
                    left + SHARE_COMICS_SINGLE_FRAME_WIDTH - SHARE_COMICS_FRAME_RIGHT, 
                    top + SHARE_COMICS_LINE_HEIGHT - SHARE_COMICS_FRAME_BOTTOM);
            updateFrame(temp, mComics, framesCount - 1);
            canvas.drawBitmap(temp, rInnerSrc, rDst, ANTYALIASING);
            if (overlay != null)
                canvas.drawBitmap(overlay, rInnerSrc, rDst, ANTYALIASING);
            rDst.set(left, top, left + SHARE_COMICS_SINGLE_FRAME_WIDTH, top + SHARE_COMICS_LINE_HEIGHT);
            canvas.drawBitmap(comics_split, rSrc, rDst, ANTYALIASING);
        }

        temp.recycle();

        return b;
    }

    /**
     * Builds an off-screen view tree: an ImageView showing the frame picture, with the comic's
     * rotation matrix, and one view per effect inside a RelativeLayout. The tree is measured and
     * laid out at the exact share size and drawn onto the given bitmap, because views that are not
     * attached to a window only draw after a manual measure and layout.
     */
    private void updateFrame(Bitmap b, Comics mComics, int frame) {
        EffectViewFactory factory = EffectViewFactory.getInstance();
        final float scale = getResources().getDisplayMetrics().density;
        // Scales effect views from their on-screen dp size to the share width: share pixels
        // divided by the frame's width in screen pixels (dp times density).
        float mFactor = Frame.FRAME_SHARE_WIDTH_PX / (Frame.FRAME_WIDTH_DP * scale);

        Canvas c = new Canvas(b);

        Frame f = mComics.getFrame(frame);

        BitmapDrawable bd = f.getDrawable(this);
        ImageView bg = new ImageView(this);
        bg.setLayoutParams(FILL);
        bg.setScaleType(ImageView.ScaleType.MATRIX);
        bg.setImageDrawable(bd);
        // Passes SHARE to the rotation transform, unlike the gallery call, which does not pass it.
        mComics.getRotation().applyTransformationMatrix(bg, Rotation.SHARE);

        RelativeLayout parent = new RelativeLayout(this);
        parent.addView(bg);

        for (Effect e : f.getEffects()) {
            View effect = factory.createEffectView(this, e, false, mFactor);
            parent.addView(effect);
        }

        parent.measure(View.MeasureSpec.makeMeasureSpec(Frame.FRAME_SHARE_WIDTH_PX, View.MeasureSpec.EXACTLY), 
                View.MeasureSpec.makeMeasureSpec(Frame.FRAME_SHARE_HEIGHT_PX, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());

        parent.draw(c);
    }

    /**
     * Shared error handling for contest requests: both failure callbacks log the error and call
     * toastOnUiThread, which also dismisses the spinner. Subclasses only implement onComplete.
     */
    private abstract class UploadListener implements
            UnipassAsyncRunner.RequestListener {
        public void onHttpException(HttpResponseException e, int errorCode, Object state) {
            Log.e(TAG, "Request error with code: " + errorCode, e);
            printError();
        }

        public void onException(Exception e, Object state) {
            Log.e(TAG, "Request error", e);
            printError();
        }
        
        private void printError() {
            toastOnUiThread(R.string.share_failed_text, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Feeds the frame gallery. The items are plain positions, and each view shows that frame's
     * picture, overlay, rotation and effects. The comic is taken once, when the adapter is built.
     * The three border drawables are cached through soft references and reloaded when the garbage
     * collector clears them.
     */
    private class FrameAdapter extends BaseAdapter {
        private SoftReference<Drawable> frame;
        private SoftReference<Drawable> frameLeft;
        private SoftReference<Drawable> frameRight;
        private Comics mComics;

        public FrameAdapter() {
            mComics = mManager.getComics();
        }

        @Override
        public int getCount() {
            return mComics.getFramesCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout ret = (FrameLayout) convertView;
            Drawable d = null;

            if(ret == null) {
                ret = (FrameLayout) LayoutInflater.from(ShareActivity.this)
                        .inflate(R.layout.frame, null);
            }

            // Borders are set only when there are several frames: the first frame gets the left
            // border, the last the right one, and all others the middle one. A single frame gets
            // no foreground.
            if(getCount() > 1) {
                if(position == 0) {
                    d = (frameLeft == null) ? null : frameLeft.get();
                    if(d == null) {
                        d = getResources().getDrawable(R.drawable.frame_left);
                        frameLeft = new SoftReference<Drawable>(d);
                    }

                    ret.setForeground(d);
                } else if(position == getCount() - 1) {
                    d = (frameRight == null) ? null : frameRight.get();
                    if(d == null) {
                        d = getResources().getDrawable(R.drawable.frame_right);
                        frameRight = new SoftReference<Drawable>(d);
                    }

                    ret.setForeground(d);
                } else {
                    d = (frame == null) ? null : frame.get();
                    if(d == null) {
                        d = getResources().getDrawable(R.drawable.frame);
                        frame = new SoftReference<Drawable>(d);
                    }

                    ret.setForeground(d);
                }
            }

            ImageView img = (ImageView) ret.findViewById(R.id.image);
            ImageView overlay = (ImageView) ret.findViewById(R.id.overlay);
            ViewGroup container = (ViewGroup) ret
                    .findViewById(R.id.effect_container);
            Frame f = mComics.getFrame(position);

            img.setImageDrawable(f.getDrawable(ShareActivity.this));

            overlay.setImageResource(mComics.getOverlayResource());
            mComics.getRotation().applyTransformationMatrix(img);
            EffectViewFactory factory = EffectViewFactory.getInstance();

            // A recycled view still holds the effects of the frame it showed before.
            container.removeAllViews();
            for (Effect e : f.getEffects()) {
                // Effects here use the factory form without a scale factor, so they keep their
                // on-screen size, unlike the share rendering in updateFrame.
                View effect = factory.createEffectView(ShareActivity.this, e, false);
                container.addView(effect);
            }

            return ret;
        }
    }
}
