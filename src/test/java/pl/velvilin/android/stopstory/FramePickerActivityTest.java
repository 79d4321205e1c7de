package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.ImageCache;
import pl.velvilin.android.stopstory.widget.DraggableLinearLayout;

/**
 * Capture and frame picking on src/test/resources/colours.mp4: 160x90, 10 frames a second, 5 s,
 * its left half one colour a second (red, green, blue, yellow, magenta), its right half white.
 * colours4x3.mp4 is the same at 64x48.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramePickerActivityTest {
	/**
	 * One colour per second of the video, in order.
	 */
	private static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };
	/**
	 * The video's length in microseconds: 5 s is 5,000,000.
	 */
	private static final long LENGTH = 5000000;

	private File mVideo;
	private ActivityController<FramePickerActivity> mController;

	@Before
	public void setUp() throws Exception {
		mVideo = new File(getClass().getResource("/colours.mp4").toURI());
		// The cache outlives a test. It is cleared so that grabs from another test cannot satisfy
		// a wait.
		ImageCache.getInstance().clear();
	}

	@Test
	public void capturedVideoOpensPickerWithFreshComics() {
		// Starts with one frame, to show that a capture begins an empty comics (0 frames once the
		// result arrives).
		ConfigurationManager.getInstance().createNewComics().addFrame(new Frame());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

		menu.onCapturePressed(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity shadow = shadowOf(menu);
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE,
				((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// For a file URI, the path extra is the file's own path.
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mVideo)));

		Intent picker = shadow.getNextStartedActivity();
		assertEquals(FramePickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(mVideo.getPath(), picker.getStringExtra(FramePickerActivity.VIDEO_PATH));
		assertEquals(Uri.fromFile(mVideo), picker.getParcelableExtra(FramePickerActivity.VIDEO_URI));
		assertEquals(0, ConfigurationManager.getInstance().getComics().getFramesCount());

		// A video from an app whose provider has no file path column is passed by its URI's path.
		Robolectric.setupContentProvider(NamesOnlyProvider.class, "videos.example");
		Uri picked = Uri.parse("content://videos.example/media/7");
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("/media/7", shadow.getNextStartedActivity().getStringExtra(FramePickerActivity.VIDEO_PATH));
	}

	/** A content provider that, as many apps' do, answers only the display name of a file. */
	public static class NamesOnlyProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The projection is ignored; every query gets the display-name column only.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "clip.mp4" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void pickerShowsThumbnailsAcrossTheVideoAndTwoFramesASecond() {
		// The launch loads the video libraries (a second sandbox gets copies named jniavcodec0 and
		// so on); the picker then reads the video through them.
		Robolectric.buildActivity(PreloaderActivity.class).create();
		String loaded = org.bytedeco.javacpp.Loader.getLoadedLibraries().keySet().toString();
		// \d* allows the numbered copies a second sandbox loads, and \b stops a match inside a
		// longer name.
		for(String name : new String[] { "avcodec", "avdevice", "avformat", "avutil", "swscale" })
			assertTrue(name + " in " + loaded, loaded.matches(".*\\bjni" + name + "\\d*\\b.*"));

		FramePickerActivity activity = launchPicker(mVideo);

		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(R.string.capture_help, help.getIntExtra(HelpActivity.TEXT, 0));

		// 16:9 at 34 rows gives 34 * 160 / 90 = 60.4, so thumbnails are 60 wide. 4:3 gives 34 * 64
		// / 48 = 45.3, so 45.
		BitmapDrawable[] shown = assertThumbnails(activity, 60);

		// The seek bar lies over the thumbnails: its thumb is drawn (at the start) but no track.
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The middle column must be fully transparent, so no track is drawn, and some pixel in the
		// left quarter must be drawn, which is the thumb at the start.
		Bitmap bar = Bitmap.createBitmap(seekBar.getWidth(), seekBar.getHeight(), Bitmap.Config.ARGB_8888);
		seekBar.draw(new Canvas(bar));
		int drawn = 0;
		for(int y = 0; y < bar.getHeight(); y++) {
			assertEquals("row " + y, 0, Color.alpha(bar.getPixel(bar.getWidth() / 2, y)));
			for(int x = 0; x < bar.getWidth() / 4; x++)
				drawn += Color.alpha(bar.getPixel(x, y)) > 0 ? 1 : 0;
		}
		assertTrue(drawn > 0);

		// 5 s at two frames a second, less one; the seek bar and gallery follow each other.
		Gallery gallery = (Gallery) activity.findViewById(R.id.frame_gallery);
		// 5 s at two a second is 10, less one, so 9 items. The seek bar's maximum, 8, is the last
		// zero-based position.
		assertEquals(9, gallery.getCount());
		assertEquals(8, seekBar.getMax());
		gallery.setSelection(3);
		idle();
		assertEquals(3, seekBar.getProgress());
		activity.onProgressChanged(seekBar, 6, true);
		idle();
		assertEquals(6, gallery.getSelectedItemPosition());

		// A rotation keeps the thumbnails.
		mController.recreate();
		ViewGroup thumbnails = (ViewGroup) mController.get().findViewById(R.id.thumbnails);
		for(int k = 0; k < 9; k++)
			assertSame(shown[k], ((ImageView) thumbnails.getChildAt(k)).getDrawable());

		// A 4:3 video gives 45x34 thumbnails, whose grabbed rows are padded.
		ImageCache.getInstance().clear();
		assertThumbnails(launchPicker(new File(mVideo.getParentFile(), "colours4x3.mp4")), 45);
	}

	/* Nine thumbnails of the width from the start to the end of the video, whatever their colour then. */
	private static BitmapDrawable[] assertThumbnails(Activity activity, int width) {
		ViewGroup thumbnails = (ViewGroup) activity.findViewById(R.id.thumbnails);
		BitmapDrawable[] shown = new BitmapDrawable[9];
		for(int k = 0; k < 9; k++) {
			shown[k] = (BitmapDrawable) ((ImageView) thumbnails.getChildAt(k)).getDrawable();
			Bitmap b = shown[k].getBitmap();
			assertEquals(width, b.getWidth());
			assertEquals(34, b.getHeight());
			// Thumbnail k is taken at k * (LENGTH - 1) / 8 µs, and thumbnail 0 at 1 µs. For
			// example, k = 8 gives 4,999,999, which is magenta, and never reaches index 5.
			assertColour("thumbnail " + k, colourAt(k == 0 ? 1 : (long) (k * ((LENGTH - 1F) / 8))), b);
		}
		return shown;
	}

	@Test
	public void tappedFramesJoinTheComicsWithTheirPixelsUpToNine() {
		FramePickerActivity activity = launchPicker(mVideo);
		Comics comics = ConfigurationManager.getInstance().getComics();

		for(int p = 0; p < 9; p++)
			pick(activity, p);

		// All nine frames show in the strip.
		DraggableLinearLayout strip = strip(activity);
		assertEquals(9, strip.getChildCount());
		for(int i = 0; i < 9; i++) {
			assertTrue(strip.getChildAt(i).getWidth() > 0);
			// Every frame fits inside the strip's right padding; none is pushed out.
			assertTrue(strip.getChildAt(i).getRight() <= strip.getWidth() - strip.getPaddingRight());
		}
		assertEquals(9, comics.getFramesCount());
		for(int p = 0; p < 9; p++) {
			Frame frame = comics.getFrame(p);
			// A frame's id is the gallery position it was picked from.
			assertEquals(p, frame.getId());
			// Frame p is taken at 1 + p * (LENGTH - 1) / 9 µs, so frame 8 is at about 4,444,444,
			// which is magenta.
			assertColour("frame " + p, colourAt((long) (1 + p * ((LENGTH - 1F) / 9))), frame.getDrawable().getBitmap());
		}

		// A tenth pick is refused with an alert, and both counts stay at 9.
		pick(activity, 8);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.capture_too_many_frames), shadowOf(alert).getMessage().toString());
		assertEquals(9, comics.getFramesCount());
		assertEquals(9, strip(activity).getChildCount());
	}

	@Test
	public void draggingInTheStripMovesAndRemovesFrames() {
		FramePickerActivity activity = launchPicker(mVideo);
		Comics comics = ConfigurationManager.getInstance().getComics();
		pick(activity, 0);
		pick(activity, 2);
		pick(activity, 4);
		DraggableLinearLayout strip = strip(activity);

		// The first frame dragged past the middle of the last one becomes the last.
		View first = strip.getChildAt(0);
		View last = strip.getChildAt(2);
		// Dropped 2 px before the last frame's right edge, past its middle, so the order becomes
		// 2, 4, 0.
		drag(strip, centreX(first), strip.getHeight() / 2, last.getRight() - 2, strip.getHeight() / 2);
		assertIds(comics, strip, 2, 4, 0);

		// The middle frame dragged above the strip is removed.
		drag(strip, centreX(strip.getChildAt(1)), strip.getHeight() / 2, centreX(strip.getChildAt(1)), -40);
		assertIds(comics, strip, 2, 0);
		assertColour("first frame", Color.GREEN, comics.getFrame(0).getDrawable().getBitmap());

		// A rotation puts the comics' frames back in the strip, in order.
		mController.recreate();
		assertIds(comics, strip(mController.get()), 2, 0);
	}

	@Test
	public void nextNeedsAFrameAndBackAsksFirst() {
		FramePickerActivity activity = launchPicker(mVideo);
		shadowOf(activity).getNextStartedActivity();

		// With no frames, Next starts nothing.
		activity.onNextPressed(null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A frame chosen twice stays in the cache while a copy of it is in the comics.
		pick(activity, 0);
		pick(activity, 0);
		pick(activity, 8);
		DraggableLinearLayout strip = strip(activity);
		drag(strip, centreX(strip.getChildAt(0)), strip.getHeight() / 2, centreX(strip.getChildAt(0)), -40);
		assertIds(ConfigurationManager.getInstance().getComics(), strip, 0, 8);
		activity.onNextPressed(null);
		assertEquals(FilterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(ImageCache.getInstance().get(0));

		activity.onBackPressed(null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.capture_start_again_msg), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());

		// Confirming finishes the screen and empties the cache.
		activity.onBackPressed(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertNull(ImageCache.getInstance().get(0));
	}

	@Test
	public void aFileThatIsNoVideoOpensAnEmptyPicker() throws Exception {
		// A text file with a video's extension opens the picker with no items and a seek bar
		// maximum of 0.
		File notVideo = File.createTempFile("note", ".mp4");
		notVideo.deleteOnExit();
		Files.write(notVideo.toPath(), "not a video".getBytes());
		ConfigurationManager.getInstance().createNewComics();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FramePickerActivity.class)
				.putExtra(FramePickerActivity.VIDEO_PATH, notVideo.getPath());

		FramePickerActivity activity = Robolectric.buildActivity(FramePickerActivity.class, intent).setup().get();

		assertEquals(0, ((Gallery) activity.findViewById(R.id.frame_gallery)).getCount());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
	}

	/* Opens the picker on the video as the menu does and waits for every thumbnail. */
	private FramePickerActivity launchPicker(File video) {
		// Each launch starts an empty comics. The intent carries both the URI and the path, as the
		// menu's does.
		ConfigurationManager.getInstance().createNewComics();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FramePickerActivity.class)
				.putExtra(FramePickerActivity.VIDEO_URI, Uri.fromFile(video))
				.putExtra(FramePickerActivity.VIDEO_PATH, video.getPath());
		mController = Robolectric.buildActivity(FramePickerActivity.class, intent).setup();
		final ViewGroup thumbnails = (ViewGroup) mController.get().findViewById(R.id.thumbnails);
		// Thumbnails are grabbed off the main thread, so this waits for the ninth one to be shown.
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return ((ImageView) thumbnails.getChildAt(8)).getDrawable() != null;
			}
		});
		return mController.get();
	}

	/*
	 * Brings the gallery to the position, waits for its frame to be grabbed and taps it. A view
	 * made by an earlier layout may show an earlier grab of the same frame than the cache holds,
	 * so the view is done once it shows a grab (scaled with CENTER_CROP, unlike the placeholder).
	 */
	private static void pick(FramePickerActivity activity, final int position) {
		final Gallery gallery = (Gallery) activity.findViewById(R.id.frame_gallery);
		gallery.setSelection(position);
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Gallery children are indexed from the first visible position.
				ImageView v = (ImageView) gallery.getChildAt(position - gallery.getFirstVisiblePosition());
				return v != null && ImageCache.getInstance().get(position) != null && v.getDrawable() != null
						&& v.getScaleType() == ImageView.ScaleType.CENTER_CROP;
			}
		});
		gallery.performItemClick(gallery.getChildAt(position - gallery.getFirstVisiblePosition()), position, position);
		idle();
	}

	private static DraggableLinearLayout strip(Activity activity) {
		return (DraggableLinearLayout) activity.findViewById(R.id.selected_frames);
	}

	/**
	 * Down, a move halfway, a move to the end and up, 50 ms apart. They go straight to the strip,
	 * so coordinates are in the strip's own space.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	private static float centreX(View v) {
		// In the parent's coordinates, which match the strip-relative events in drag.
		return (v.getLeft() + v.getRight()) / 2f;
	}

	/**
	 * Both the model order and the strip order must match. Strip children carry their frame ids as
	 * tags.
	 */
	private static void assertIds(Comics comics, DraggableLinearLayout strip, int... ids) {
		assertEquals(ids.length, comics.getFramesCount());
		assertEquals(ids.length, strip.getChildCount());
		for(int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], comics.getFrame(i).getId());
			assertEquals(ids[i], strip.getChildAt(i).getTag());
		}
	}

	/**
	 * Microseconds to a colour index. A timestamp of 5,000,000 or more would fall off the array.
	 */
	private static int colourAt(long timestamp) {
		return COLOURS[(int) (timestamp / 1000000)];
	}

	/*
	 * The left half of every row has the colour and the right half is white, allowing for the
	 * video's compression. Pixels are read from memory as Android lays out ARGB_8888 (R, G, B, A
	 * bytes), which the picker fills; Robolectric's native graphics keeps the host's order (B, G, R,
	 * A), so getPixel would swap red and blue.
	 */
	private static void assertColour(String what, int expected, Bitmap bitmap) {
		assertNotNull(what, bitmap);
		// Rows are getRowBytes apart, which can be more than width * 4 when rows are padded.
		ByteBuffer pixels = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(pixels);
		for(int y = 0; y < bitmap.getHeight(); y++) {
			int row = y * bitmap.getRowBytes();
			// The left sample is the column at a quarter of the width, the right one at three
			// quarters, 4 bytes a pixel. At width 60 these are columns 15 and 45, bytes 60 and 180
			// into the row.
			assertPixel(what + " left " + y, expected, pixels, row + bitmap.getWidth() / 4 * 4);
			assertPixel(what + " right " + y, Color.WHITE, pixels, row + bitmap.getWidth() * 3 / 4 * 4);
		}
	}

	private static void assertPixel(String what, int expected, ByteBuffer pixels, int at) {
		// The first three bytes, masked to 0-255 so they are not read as negative.
		int[] actual = { pixels.get(at) & 0xFF, pixels.get(at + 1) & 0xFF, pixels.get(at + 2) & 0xFF };
		String message = what + ": " + Arrays.toString(actual) + " for " + Integer.toHexString(expected);
		// Each channel may be off by up to 15, allowing for the video's compression.
		assertTrue(message, Math.abs(actual[0] - Color.red(expected)) < 16);
		assertTrue(message, Math.abs(actual[1] - Color.green(expected)) < 16);
		assertTrue(message, Math.abs(actual[2] - Color.blue(expected)) < 16);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* Runs the main looper until the background grabs have brought the condition about. */
	private static void waitFor(BooleanSupplier done) {
		// Gives up after 60 s. The sleep lets the background grabs run; idle then delivers what
		// they posted.
		long end = System.currentTimeMillis() + 60000;
		while(!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
				// An interrupted wait fails the test.
				throw new AssertionError(e);
			}
			idle();
		}
	}
}
