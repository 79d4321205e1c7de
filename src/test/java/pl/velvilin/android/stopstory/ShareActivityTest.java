/*
 * Exercises ShareActivity's targets (Facebook, Twitter, email, file and contest) and the picture
 * it renders from the comics' frames. setUp resets the contest service from StandInServer, clears
 * Facebook's session and the upload that Request recorded, and makes a two-frame comics named
 * "Wakacje" the manager's current one. start waits until the asynchronous contest status is known.
 * waitUntil idles the main looper in 100 ms steps, bounded by 20 s, and the other wait helpers
 * build on it. Rendered PNGs are read back from their file URIs so that sizes and pixels can be
 * checked.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.logic.Academic;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.FileUtils;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;
import standin.ContestService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

	/**
	 * Frame n is filled with COLORS[n], so a comics has at most four frames: a fifth makes
	 * addFrames index past the array.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	private ContestService mContest;
	private Comics mComics;
	/**
	 * The key the contest service files users, accepted rules and uploads under.
	 */
	private String mKey;

	@Before
	public void setUp() {
		mContest = StandInServer.start().contest;
		// Defaults for every test: the contest is on, not in academics mode, and no user, accepted
		// rules or upload is left from an earlier test.
		mContest.active = true;
		mContest.academics = false;
		mContest.users.clear();
		mContest.rulesAccepted.clear();
		mContest.uploads.clear();
		Session.setActiveSession(null);
		// Request keeps the last uploaded photo and its parameters in static fields, so they are
		// cleared before each test.
		Request.uploadedPhoto = null;
		Request.uploadedParameters = null;
		// the key that the activity sends for the stand-in's signed-in user
		mKey = Base64.encodeToString(Request.SIGNED_IN_USER.getId().getBytes(), Base64.DEFAULT);
		// createNewComics makes this the current comics that ShareActivity reads; its name appears
		// in the caption and the file names.
		mComics = ConfigurationManager.getInstance().createNewComics();
		mComics.setName("Wakacje");
		addFrames(2);
	}

	@After
	public void tearDown() {
		// the stand-in's active session lives on in the JVM: other tests start without one
		Session.setActiveSession(null);
	}

	private void addFrames(int count) {
		for (int i = 0; i < count; i++) {
			// Indexes continue from the frames already there, so colours and ids keep matching
			// positions across calls.
			int index = mComics.getFramesCount();
			Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLORS[index]);
			mComics.addFrame(new Frame(new BitmapDrawable(b), index));
		}
	}

	/** Starts the screen and waits for the contest status. */
	private ShareActivity start() {
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
		// isContestActive stays null until the status arrives from the server, so every test
		// starts with the contest button already shown or hidden.
		waitUntil(() -> ConfigurationManager.getInstance().isContestActive() != null);
		return activity;
	}

	/** Runs the main looper (and its delayed posts) until the condition holds. */
	private static void waitUntil(BooleanSupplier condition) {
		// A wall-clock deadline rather than a round count, so the looper steps and background
		// threads together get 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the looper clock 100 ms ahead, so delayed posts run as well as posts
			// that are due now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Turned into an assertion error because the helper declares no checked exception.
				throw new AssertionError(e);
			}
		}
	}

	private static void waitForToast(Activity activity, int text) {
		// getTextOfLatestToast is null before any toast, and equals on the expected text then
		// answers false.
		waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Intent waitForStart(Activity activity) {
		// peek leaves the intent in place; get then removes it, so a later call waits for the next
		// start.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the button showing the text, as the user would. */
	private static void click(View root, int text) {
		// Walks the views depth-first and clicks each Button whose text equals the string, so
		// every matching button is clicked; performClick answers true only when a listener ran,
		// and the assertion checks that.
		if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(text))) {
			assertTrue(root.performClick());
			return;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				click(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	private static Bitmap png(Uri uri) {
		try {
			// The URI's path is read as a file, so this only handles file URIs; decodeByteArray
			// gives null for bytes that are not an image.
			byte[] bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The dialog with the title, once it shows (the progress spinner is a dialog too). */
	private static AlertDialog dialog(Activity activity, int title) {
		// Matching the title skips the progress spinner, which is also the latest alert dialog
		// while requests run.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& activity.getString(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String caption(Activity activity) {
		// For example "Wakacje - " followed by the share_subtitle text.
		return "Wakacje - " + activity.getString(R.string.share_subtitle);
	}

	@Test
	public void facebookPostsTheRenderedImageWithItsCaption() {
		ShareActivity activity = start();
		click(activity.getWindow().getDecorView(), R.string.share_facebook);
		waitForToast(activity, R.string.share_finished_text);

		// Posting asks for the publish_actions permission on the session.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		// Two frames render to 678 by 326, the same size
		// imageHasARowOfTwoCellsPerTwoFramesUnderTheHeader expects for two frames.
		assertEquals(678, Request.uploadedPhoto.getWidth());
		assertEquals(326, Request.uploadedPhoto.getHeight());
		assertEquals(caption(activity), Request.uploadedParameters.getString("name"));
	}

	@Test
	public void twitterGetsTheImageWhenAClientTakesText() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Two apps take plain-text sends, a mail client and Twitter's composer; the test expects
		// the activity to pick Twitter's component from that list.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, resolveInfo("com.example.mail", "com.example.mail.Compose"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send,
				resolveInfo("com.twitter.android", "com.twitter.android.composer.ComposerActivity"));
		mComics.setName("Ja");
		ShareActivity activity = start();
		click(activity.getWindow().getDecorView(), R.string.share_twitter);

		Intent tweet = waitForStart(activity);
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity"),
				tweet.getComponent());
		// Twitter gets a fixed hashtag as text and the picture from the temp folder.
		assertEquals("#stopstory", tweet.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(FileUtils.getTempDir(), new File(uri.getPath()).getParentFile());
		assertEquals(678, png(uri).getWidth());
	}

	@Test
	public void twitterWithoutAClientOpensTheStoreSearch() {
		ShareActivity activity = start();
		// every share button has room for its word
		for (int id : new int[] { R.id.btn_facebook, R.id.btn_twitter, R.id.btn_email, R.id.btn_file, R.id.btn_contest }) {
			// The space left for text, the width minus both compound paddings, must be wider than
			// the measured label.
			Button button = (Button) activity.findViewById(id);
			assertTrue(button.getText().toString(), button.getWidth() - button.getCompoundPaddingLeft()
					- button.getCompoundPaddingRight() > button.getPaint().measureText(button.getText().toString()));
		}
		click(activity.getWindow().getDecorView(), R.string.share_twitter);

		// No app is registered for plain-text sends here, so the activity falls back to searching
		// the store.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://search?q=twitter"), store.getData());
	}

	@Test
	public void recycledFrameViewShowsOnlyItsOwnEffects() {
		mComics.getFrame(0).addEffect(new Effect(EffectViewFactory.EFFECT_STAR));
		ShareActivity activity = start();
		Gallery gallery = (Gallery) activity.findViewById(R.id.frame_gallery);
		Adapter adapter = gallery.getAdapter();

		// Frame 0's view, which holds a star, is passed back in as the recycled view for frame 1,
		// which has no effects.
		View view = adapter.getView(1, adapter.getView(0, null, gallery), gallery);

		// Frame 1's effect container must be empty, so the adapter clears the recycled view's old
		// effects.
		assertEquals(0, ((ViewGroup) view.findViewById(R.id.effect_container)).getChildCount());
	}

	private static ResolveInfo resolveInfo(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		// The package name is set on both the activity and its application info, which is what the
		// component is built from.
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void emailSendsThePictureWithTheSubject() {
		ShareActivity activity = start();
		click(activity.getWindow().getDecorView(), R.string.share_email);

		Intent mail = waitForStart(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(caption(activity), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// Email gets the picture saved in the public Pictures folder under the comics' name.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Wakacje.png"), new File(uri.getPath()));
		assertEquals(326, png(uri).getHeight());
	}

	@Test
	public void fileOpensThePictureAndAsksForARescanOnReturn() {
		ShareActivity activity = start();
		click(activity.getWindow().getDecorView(), R.string.share_file);

		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The viewer is started for a result, so returning from it triggers the rescan.
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(678, png(view.getData()).getWidth());

		// Even a cancelled result makes the activity ask the media scanner to index the file it
		// showed.
		shadowOf(activity).receiveResult(view, Activity.RESULT_CANCELED, null);
		Intent rescan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, rescan.getAction());
		assertEquals(view.getData(), rescan.getData());
	}

	@Test
	public void contestRegistersANewUserAndUploadsOnceTheRulesAreAccepted() {
		ShareActivity activity = start();
		View contest = activity.findViewById(R.id.btn_contest);
		assertEquals(View.VISIBLE, contest.getVisibility());
		contest.performClick();

		AlertDialog rules = dialog(activity, R.string.share_alert_title);
		// By the time the rules dialog shows, the user has already been registered from the
		// Facebook profile under mKey.
		assertEquals("anna.kowal@mail.example", mContest.users.get(mKey).get("email_address"));
		assertEquals("Anna", mContest.users.get(mKey).get("first_name"));
		// The rules dialog's two buttons open the rules URL and a market link for a reader;
		// neither closes the dialog.
		click(shadowOf(rules).getView(), R.string.share_regulations_download);
		assertEquals(Uri.parse(ContestService.RULES_URL), shadowOf(activity).getNextStartedActivity().getData());
		click(shadowOf(rules).getView(), R.string.share_regulations_reader);
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

		rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(activity, R.string.share_contest_finished_text);
		assertTrue(mContest.rulesAccepted.contains(mKey));
		ContestService.Upload upload = mContest.uploads.get(0);
		assertEquals(mKey, upload.key);
		assertEquals("Wakacje", upload.fields.get("name"));
		// Outside academics mode the upload carries no city.
		assertNull(upload.fields.get("city_id"));
		assertEquals(326, BitmapFactory.decodeByteArray(upload.file, 0, upload.file.length).getHeight());
	}

	@Test
	public void contestInAcademicsModeUploadsTheChosenCitysAcademy() {
		mContest.academics = true;
		// The user exists and has accepted the rules in advance, so the first dialog is the city
		// list, not registration or the rules.
		mContest.users.put(mKey, new HashMap<>());
		mContest.rulesAccepted.add(mKey);
		ShareActivity activity = start();
		activity.findViewById(R.id.btn_contest).performClick();

		AlertDialog cities = dialog(activity, R.string.share_contest_cities);
		assertReadable(cities);
		// Position 1 is the city with id 2; the academy list then shows only that city's three
		// academies.
		cities.getListView().setItemChecked(1, true);
		cities.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog academies = dialog(activity, R.string.share_contest_academics);
		ListAdapter adapter = academies.getListView().getAdapter();
		assertEquals(3, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			assertEquals(2, ((Academic) adapter.getItem(i)).getCityId());
		}
		ListView list = academies.getListView();
		// Position 2 in that list is the academy sent as academic_id 23.
		list.setItemChecked(2, true);
		academies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForToast(activity, R.string.share_contest_finished_text);
		ContestService.Upload upload = mContest.uploads.get(0);
		assertEquals("2", upload.fields.get("city_id"));
		assertEquals("23", upload.fields.get("academic_id"));
	}

	/** All four cities show, and each name stands out from the list behind it. */
	private static void assertReadable(AlertDialog cities) {
		// Draws the whole dialog window into a bitmap, so row positions in the window are also
		// pixel positions in the shot.
		View window = cities.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		ListView list = cities.getListView();
		// All four city rows are laid out, and the last one ends inside the list, with no
		// scrolling needed.
		assertEquals(4, list.getChildCount());
		assertTrue(list.getChildAt(3).getBottom() <= list.getHeight());
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			int[] at = new int[2];
			row.getLocationInWindow(at);
			int darkest = 255;
			int lightest = 0;
			for (int y = at[1]; y < at[1] + row.getHeight(); y++) {
				// Scans the left half of each row and takes the green channel as its grey level.
				for (int x = at[0]; x < at[0] + row.getWidth() / 2; x++) {
					int grey = Color.green(shot.getPixel(x, y));
					darkest = Math.min(darkest, grey);
					lightest = Math.max(lightest, grey);
				}
			}
			// Darkest and lightest grey must differ by more than 128 of 255, so the name contrasts
			// with its background.
			assertTrue("row " + i, lightest - darkest > 128);
		}
	}

	@Test
	public void contestStatusOffHidesTheButton() {
		// An inactive contest makes the status false rather than null, and the button is gone, not
		// just invisible.
		mContest.active = false;
		ShareActivity activity = start();
		assertFalse(ConfigurationManager.getInstance().isContestActive());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_contest).getVisibility());
	}

	@Test
	public void imageHasARowOfTwoCellsPerTwoFramesUnderTheHeader() {
		// Starts with no frames and adds one per round; for example 3 frames give 678 by 563, one
		// 237-pixel row taller than 1 or 2 frames at 326.
		mComics.setFrames(new ArrayList<Frame>());
		int[][] sizes = { { 339, 326 }, { 678, 326 }, { 678, 563 }, { 678, 563 } };
		ShareActivity activity = start();
		for (int[] size : sizes) {
			addFrames(1);
			activity.onFilePressed(null);
			// onFilePressed starts a new viewer each round, and waitForStart removes that intent,
			// so the next round reads its own image.
			Bitmap image = png(waitForStart(activity).getData());
			assertEquals(size[0], image.getWidth());
			assertEquals(size[1], image.getHeight());
		}
	}

	@Test
	public void framesFillTheirCellsLeftThenRightAndAnOddLastOneIsCentred() {
		// Three frames: red and green share the first row, and blue sits alone in the second.
		addFrames(1);
		ShareActivity activity = start();
		activity.onFilePressed(null);
		Bitmap image = png(waitForStart(activity).getData());

		// the centres of the cells: 104 + 222 / 2 down, and the last row's 563 - 222 / 2
		assertEquals(Color.RED, image.getPixel(169, 215));
		// The green frame's centre is one cell width of 339 to the right of the red one's.
		assertEquals(Color.GREEN, image.getPixel(339 + 169, 215));
		// The odd last frame is centred at x 339, the middle of the 678-pixel image.
		assertEquals(Color.BLUE, image.getPixel(339, 452));
		// a picture fills its cell inside the frame's insets (9, 22, 10, 21)
		assertEquals(Color.RED, image.getPixel(11, 104 + 24));
		// The red picture reaches in to x 11 and y 128 and out to x 326 and y 302, so it fills its
		// cell up to the frame.
		assertEquals(Color.RED, image.getPixel(326, 104 + 198));
		// and the frame, not a black band, lies right around it
		assertEquals(Color.WHITE, image.getPixel(100, 104 + 21));
		// White at y 125 and 305, just above and below the picture, and at x 329, just right of
		// it.
		assertEquals(Color.WHITE, image.getPixel(100, 104 + 201));
		assertEquals(Color.WHITE, image.getPixel(329, 104 + 100));
		// The lone blue frame stays centred and does not reach x 100, where a left cell would be.
		assertNotEquals(Color.BLUE, image.getPixel(100, 452));
	}
}
