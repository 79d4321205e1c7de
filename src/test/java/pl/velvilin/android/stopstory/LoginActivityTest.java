/*
 * Drives LoginActivity's screens under Robolectric against the Unipass service from StandInServer.
 * The tests cover email login, a wrong password, an unactivated account, the password reminder,
 * Facebook login, registration with its rules dialog and form checks, the offline alert, and
 * MenuActivity's login/logout icon. setUp clears Unipass's static fields by reflection and drops
 * Facebook's active session, so every test begins signed out. The helpers reach a screen by
 * pressing buttons, then poll with waitFor, which idles the main looper between short sleeps while
 * requests finish on other threads; waitForAlert and waitForDialog build on waitFor.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.android.common.UnipassActivity;
import pl.velvilin.android.common.internal.BoardFragment;
import pl.velvilin.android.common.internal.VerificationFragment;
import pl.velvilin.android.common.tools.Util;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import standin.StandInServer;
import standin.UnipassService;

/**
 * Sign-in through LoginActivity's screens against the stand-in server; each test is a new process
 * (no Unipass session in memory).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Used for every account added to the server; the registration tests pass it twice so that the
	 * two password fields match.
	 */
	private static final String PASSWORD = "password1";

	/**
	 * The tests add users here and read back their tokens, their profiles and the last activation
	 * link the server produced.
	 */
	private UnipassService mServer;

	@Before
	public void setUp() throws Exception {
		mServer = StandInServer.start().unipass;
		// Clears Unipass's static instance and runner, so no session from an earlier test stays in
		// memory.
		newProcess();
		// Facebook's active session is static and outlives a test, so it is dropped to keep the
		// Facebook login path from starting already signed in.
		Session.setActiveSession(null);
	}

	@Test
	public void emailLoginSignsInAndTheSessionOutlivesARestart() throws Exception {
		String email = newEmail();
		String token = mServer.addUser(email, PASSWORD);
		LoginActivity activity = login(email, PASSWORD);
		// The activity finishing is the sign-in's only visible end, so the test waits for it
		// rather than for a fixed time.
		waitFor(activity::isFinishing);
		assertEquals(token, Unipass.getInstance(activity).getAccessToken());

		// After the static fields are cleared again, a fresh LoginActivity finishes straight after
		// setup, so the session must be kept somewhere other than those fields.
		newProcess();
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}

	@Test
	public void wrongPasswordClearsTheFieldAndAlerts() throws Exception {
		String email = newEmail();
		mServer.addUser(email, PASSWORD);
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString(UnipassActivity.PREFS_EMAIL, email).commit();
		LoginActivity activity = screen(R.id.unipass_board_sdz_btn);
		assertEquals(email, text(activity, R.id.unipass_login_mail_edit));

		type(activity, R.id.unipass_login_pass_edit, "wrong-password");
		click(activity, R.id.unipass_login_btn);
		waitForAlert(R.string.unipass_msg_invalid_credentials);
		// A failed login empties only the password field and keeps the activity open for another
		// try.
		assertEquals("", text(activity, R.id.unipass_login_pass_edit));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unactivatedAccountShowsTheVerificationScreenWhichResendsTheLink() throws Exception {
		String email = newEmail();
		Bundle form = new Bundle();
		form.putString("email", email);
		form.putString("password", PASSWORD);
		// Creates the account by posting to the quick-registration URL with the application token
		// instead of calling addUser; this test expects logging in to such an account to show
		// VerificationFragment rather than finish.
		Util.openUrl(UnipassService.BASE_URL + "users/registration/quick?oauth_token="
				+ UnipassService.APPLICATION_TOKEN, "POST", form);

		LoginActivity activity = login(email, PASSWORD);
		// The fragment is swapped in after the server replies, so the test polls the container
		// instead of checking it once.
		waitFor(() -> container(activity) instanceof VerificationFragment);
		click(activity, R.id.unipass_btn_link_send);
		waitForAlert(R.string.unipass_activation_link_send);

		// Requesting the activation link activates the account, and only the request matters, so
		// the stream is closed unread; pressing send again then reports the address as confirmed.
		new URL(mServer.lastActivationLink).openStream().close();
		click(activity, R.id.unipass_btn_link_send);
		waitForAlert(R.string.unipass_msg_email_confirmed);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void reminderSendsTheLinkOrAlertsOfAnUnknownAddress() throws Exception {
		String email = newEmail();
		mServer.addUser(email, PASSWORD);
		LoginActivity activity = screen(R.id.unipass_board_sdz_btn);
		type(activity, R.id.unipass_login_mail_edit, email);
		click(activity, R.id.unipass_login_forgot_btn);
		waitForAlert(R.string.unipass_msg_reset_link_send);

		// The same screen is reused: setText replaces the address with a fresh one that was never
		// added to the server, so the reminder must alert instead of sending.
		type(activity, R.id.unipass_login_mail_edit, newEmail());
		click(activity, R.id.unipass_login_forgot_btn);
		waitForAlert(R.string.unipass_msg_invalid_email);
	}

	@Test
	public void facebookLoginSignsInThroughConnect() throws Exception {
		// No fields are typed: pressing the board's Facebook button alone is enough to sign in.
		LoginActivity activity = screen(R.id.unipass_board_fb_btn);
		waitFor(activity::isFinishing);
		// The server keys tokens by email, so the address comes from the Facebook user that
		// Request reports as signed in.
		String token = mServer.tokenOf((String) Request.SIGNED_IN_USER.getProperty("email"));
		assertEquals(token, Unipass.getInstance(activity).getAccessToken());
	}

	@Test
	public void registrationWithATakenAddressMarksTheEmailField() throws Exception {
		String email = newEmail();
		mServer.addUser(email, PASSWORD);
		LoginActivity activity = register("Ann", email, PASSWORD, PASSWORD);
		String exists = activity.getString(R.string.unipass_msg_email_exists);
		// The taken-address error comes from the server's reply, so it is polled; String.valueOf
		// turns a not-yet-set null error into "null", which keeps the lambda from throwing while
		// it waits.
		waitFor(() -> exists.equals(String.valueOf(field(activity, R.id.unipass_registration_mail_edit).getError())));
	}

	@Test
	public void registrationWithAFreeAddressShowsTheRulesAndOnAcceptSignsIn() throws Exception {
		String email = newEmail();
		LoginActivity activity = register("Ann Nowak", email, PASSWORD, PASSWORD);
		// The rules dialog is recognised by holding the accept button; its WebView must have been
		// given the server's POLICY text as data.
		Dialog rules = waitForDialog(R.id.unipass_btn_accept);
		WebView page = rules.findViewById(R.id.unipass_webview);
		assertEquals(UnipassService.POLICY, shadowOf(page).getLastLoadDataWithBaseURL().data);

		rules.findViewById(R.id.unipass_btn_accept).performClick();
		// Accepting leads to a second dialog with an OK button; only after pressing it does the
		// activity finish.
		waitForDialog(R.id.unipass_btn_ok).findViewById(R.id.unipass_btn_ok).performClick();
		waitFor(activity::isFinishing);
		assertEquals(mServer.tokenOf(email), Unipass.getInstance(activity).getAccessToken());
		// The profile name is polled because it reaches the server after the activity has already
		// finished.
		waitFor(() -> "Ann Nowak".equals(mServer.profileOf(email).get("name")));
	}

	@Test
	public void rejectedRulesAlert() throws Exception {
		register("Ann", newEmail(), PASSWORD, PASSWORD);
		// Cancelling the rules dialog counts as refusing the rules and must raise its own alert.
		waitForDialog(R.id.unipass_btn_accept).cancel();
		waitForAlert(R.string.unipass_msg_accept_required);
	}

	@Test
	public void formChecksPutErrorsOnTheFieldsWithoutARequest() throws Exception {
		// Every field is invalid at once: the name is empty, the address has no @, the password is
		// short and the second password differs.
		LoginActivity activity = register("", "not-an-address", "short", "other");
		assertEquals(activity.getString(R.string.unipass_msg_invalid_email),
				String.valueOf(field(activity, R.id.unipass_registration_mail_edit).getError()));
		assertEquals(activity.getString(R.string.unipass_msg_passwords_to_short),
				String.valueOf(field(activity, R.id.unipass_registration_pass_edit).getError()));
		assertEquals(activity.getString(R.string.unipass_msg_passwords_dont_comply),
				String.valueOf(field(activity, R.id.unipass_registration_pass2_edit).getError()));
		// No dialog was shown at any point, so the local checks stop registration before any rules
		// dialog or server alert can appear.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutAConnectionNextAlertsAndOffersTheSettings() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a disconnected Wi-Fi network as the active one, so the connection check fails
		// before the board opens.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(activity, R.id.unipass_action_next);
		waitForAlert(R.string.unipass_msg_http_no_connection);
		assertFalse(container(activity) instanceof BoardFragment);

		// The alert's negative button is the one that offers the settings; the looper is idled so
		// the start it posts is recorded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void menuIconLogsInOrOut() throws Exception {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		ImageView icon = menu.findViewById(R.id.login_btn);
		// getCreatedFromResId tells which drawable the icon holds, and so whether it offers login
		// or logout.
		assertEquals(R.drawable.btn_login, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		String email = newEmail();
		mServer.addUser(email, PASSWORD);
		Unipass unipass = Unipass.getInstance(menu);
		// Signs in directly through Unipass and opens a Facebook session, giving logout both
		// sessions to close.
		unipass.login(email, PASSWORD);
		Session facebook = new Session(menu);
		Session.setActiveSession(facebook);
		facebook.openForRead(new Session.OpenRequest(menu));
		ConfigurationManager manager = ConfigurationManager.getInstance();
		// The result is ignored; after logout the test expects isShowHelp to answer true for the
		// same type, and isContestActive to answer null after being set to true.
		manager.isShowHelp(menu, ConfigurationManager.HELP_TYPE_EFFECTS);
		manager.setContestActive(true);
		// Pausing and resuming the menu makes it re-read the sign-in state, and only then does the
		// icon switch to logout.
		controller.pause().resume();
		assertEquals(R.drawable.btn_logout, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// One click must close both sessions, reset the help and contest state held by
		// ConfigurationManager, and put the login icon back.
		icon.performClick();
		assertFalse(unipass.isSessionValid());
		assertTrue(facebook.isClosed());
		assertTrue(manager.isShowHelp(menu, ConfigurationManager.HELP_TYPE_EFFECTS));
		assertNull(manager.isContestActive());
		assertEquals(R.drawable.btn_login, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	// ---- helpers ----

	/** Forgets the in-memory session, as a new process would. */
	static void newProcess() throws Exception {
		// Both names must match static fields of Unipass exactly; a renamed field makes
		// getDeclaredField throw, and setUp then fails every test.
		for (String name : new String[] {"mInstance", "mUnipassRunner"}) {
			Field field = Unipass.class.getDeclaredField(name);
			field.setAccessible(true);
			// A null target is how reflection sets a static field.
			field.set(null, null);
		}
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static String newEmail() {
		// nanoTime differs between calls in one JVM, so each test gets an address the server has
		// not seen, even if the server keeps users across tests.
		return "user" + System.nanoTime() + "@mail.example";
	}

	/** Opens the board and presses one of its buttons. */
	private static LoginActivity screen(int boardButton) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Next leads from the first screen to the board, whose buttons open the login,
		// registration or Facebook path.
		click(activity, R.id.unipass_action_next);
		click(activity, boardButton);
		return activity;
	}

	private static LoginActivity login(String email, String password) {
		// Returns as soon as the login button is pressed; callers wait for the outcome themselves.
		LoginActivity activity = screen(R.id.unipass_board_sdz_btn);
		type(activity, R.id.unipass_login_mail_edit, email);
		type(activity, R.id.unipass_login_pass_edit, password);
		click(activity, R.id.unipass_login_btn);
		return activity;
	}

	private static LoginActivity register(String name, String email, String pass, String pass2) {
		// pass and pass2 go into the two password fields, so callers can test a mismatch.
		LoginActivity activity = screen(R.id.unipass_board_register_btn);
		type(activity, R.id.unipass_registration_name_edit, name);
		type(activity, R.id.unipass_registration_mail_edit, email);
		type(activity, R.id.unipass_registration_pass_edit, pass);
		type(activity, R.id.unipass_registration_pass2_edit, pass2);
		click(activity, R.id.unipass_register_btn);
		return activity;
	}

	private static Object container(FragmentActivity activity) {
		// Returns the fragment currently shown in the container, or null while none is attached.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static EditText field(Activity activity, int id) {
		// Casts without checking, so an id that is not an EditText throws ClassCastException.
		return (EditText) activity.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return field(activity, id).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		// setText replaces the whole content, which lets a test retype a field.
		field(activity, id).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main thread before the next step, so dialogs and
		// fragment changes are already applied.
		ShadowLooper.idleMainLooper();
	}

	/** Requests run on background threads: runs the main looper until done, for at most 10 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms sleep, so about 10 s plus looper time; the sleep gives
		// background requests time to post their replies.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Checks once more after the loop, so a condition that became true during the last idle
		// still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	private static void waitForAlert(int message) throws InterruptedException {
		String expected = context().getString(message);
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Matches only an alert that is the latest one and still showing, and compares its
			// message with the resource's text.
			return alert != null && alert.isShowing() && expected.equals(String.valueOf(shadowOf(alert).getMessage()));
		});
	}

	private static Dialog waitForDialog(int viewId) throws InterruptedException {
		// Dialogs are told apart by a view they contain, such as the accept or OK button, because
		// the rules and confirmation dialogs have no message to compare.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}
}
