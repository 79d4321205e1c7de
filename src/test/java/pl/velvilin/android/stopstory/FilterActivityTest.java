/*
 * Robolectric tests for FilterActivity, plus the helpers newComics and idle that
 * EffectActivityTest also uses. Every frame is half COLOUR and half white. A filter is checked by
 * drawing a gallery item's picture into a fresh bitmap and sampling the centre of the coloured
 * half (80, 90), and for the sketch filter also its edge with the white half (159, 90). The tests
 * cover how filter buttons are marked, opening with the comics' stored filter, rotation, and where
 * next leads for a new or a loaded comics.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterActivityTest {

	/** Left half of every frame; the right half is white. */
	static final int COLOUR = Color.rgb(200, 100, 50);

	private Comics mComics;

	/** A new comics of two 320x180 frames, each half COLOUR and half white. */
	static Comics newComics() {
		// The activities are expected to work on this same comics, because the tests read their
		// changes back from it.
		Comics comics = ConfigurationManager.getInstance().createNewComics();
		for (int id = 0; id < 2; id++) {
			Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE);
			Canvas c = new Canvas(b);
			// The clip keeps drawColor to x 0 to 159, so the right half stays white.
			c.clipRect(0, 0, 160, 180);
			c.drawColor(COLOUR);
			comics.addFrame(new Frame(new BitmapDrawable(b), id));
		}
		return comics;
	}

	static void idle() {
		// Robolectric's main looper does not run posted tasks by itself; this runs every one
		// queued so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		mComics = newComics();
	}

	private FilterActivity open() {
		FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
		idle();
		return activity;
	}

	private static View filterButton(Activity activity, String type) {
		// Filter buttons in the scroller are tagged with their filter type.
		return activity.findViewById(R.id.effect_scroller).findViewWithTag(type);
	}

	/** The pixel at (x, y) of the picture shown by one gallery item, as it is drawn. */
	private static int pixel(View item, int x, int y) {
		Drawable d = ((ImageView) item.findViewById(R.id.image)).getDrawable();
		Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		// The bounds match the 320x180 frames, so (x, y) maps to the same frame pixel.
		d.setBounds(0, 0, 320, 180);
		d.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static int sum(int c) {
		// A rough brightness, from 0 to 765; for COLOUR it is 350.
		return Color.red(c) + Color.green(c) + Color.blue(c);
	}

	private static int spread(int c) {
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		// The gap between the strongest and weakest channel; for COLOUR it is 200 - 50 = 150.
		return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
	}

	@Test
	public void eachFilterTurnsEveryFrameAndStaysMarked() {
		FilterActivity activity = open();
		ViewGroup gallery = (ViewGroup) activity.findViewById(R.id.frame_gallery);
		View previous = activity.findViewById(R.id.filter_none);
		// With no filter chosen, filter_none starts marked.
		assertTrue(previous.isSelected());
		// "original" comes last, so it is the type the comics keeps at the end.
		String[] types = { "grayscale", "sepia", "sketch", "solar", "polaroid", "original" };
		for (String type : types) {
			View button = filterButton(activity, type);
			button.performClick();
			idle();
			assertTrue(type, button.isSelected());
			// Marking a button unmarks the one marked before it.
			assertFalse(type, previous.isSelected());
			previous = button;
			assertEquals(2, gallery.getChildCount());
			for (int i = 0; i < gallery.getChildCount(); i++) {
				View item = gallery.getChildAt(i);
				int c = pixel(item, 80, 90);
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				ImageView overlay = (ImageView) item.findViewById(R.id.overlay);
				if (type.equals("grayscale")) {
					// Grey means the channels lie within 2 of each other, and red falls below
					// COLOUR's 200.
					assertTrue(type, Math.abs(r - g) <= 2 && Math.abs(g - b) <= 2 && r < 200);
				} else if (type.equals("sepia")) {
					// a warm grey: red over green over blue, yet close together
					assertTrue(type, r > g && g > b && r - b < 40);
				} else if (type.equals("sketch")) {
					// brightened inside, darkened at the edge to the white half
					int edge = pixel(item, 159, 90);
					// The centre must be brighter than 350, and the edge at least 150 darker than
					// the centre.
					assertTrue(type, sum(c) > sum(COLOUR) && sum(edge) < sum(c) - 150);
				} else if (type.equals("solar")) {
					// Solarizing must push the spread above 150 + 50 = 200.
					assertTrue(type, spread(c) > spread(COLOUR) + 50);
				} else if (type.equals("polaroid")) {
					assertTrue(type, r > 200 && g > 100 && b > 50);
					// The polaroid filter also puts the polaroid drawable in the overlay.
					assertEquals(R.drawable.polaroid,
							shadowOf(overlay.getDrawable()).getCreatedFromResId());
				} else {
					// Back to the original, the pixel equals COLOUR exactly and the overlay is
					// empty.
					assertEquals(COLOUR, c);
					assertNull(overlay.getDrawable());
				}
			}
		}
		assertEquals("original", mComics.getFilterType());
	}

	@Test
	public void opensWithTheComicsFilterMarked() {
		// The filter is stored before the activity opens, so it is read at start.
		mComics.setFilterType("sepia");
		FilterActivity activity = open();
		assertTrue(filterButton(activity, "sepia").isSelected());
		assertFalse(activity.findViewById(R.id.filter_none).isSelected());
	}

	@Test
	public void rotateTurnsTheFramesAQuarterTurn() {
		FilterActivity activity = open();
		Gallery gallery = (Gallery) activity.findViewById(R.id.frame_gallery);
		// the centres of the coloured (left) and white (right) halves
		float[] halves = { 80, 90, 240, 90 };
		float[] shown = halves.clone();
		((ImageView) gallery.getSelectedView().findViewById(R.id.image)).getImageMatrix()
				.mapPoints(shown);
		// Before rotating, the coloured centre lies left of the white one on the same row.
		assertTrue(shown[0] < shown[2] && Math.abs(shown[1] - shown[3]) < 1);

		activity.onRotatePressed(null);
		idle();
		shown = halves.clone();
		Matrix m = ((ImageView) gallery.getSelectedView().findViewById(R.id.image))
				.getImageMatrix();
		m.mapPoints(shown);
		// a quarter turn clockwise: the left half is now on top
		assertTrue(shown[1] < shown[3] && Math.abs(shown[0] - shown[2]) < 1);
		// The comics stores the rotation as 90 degrees.
		assertEquals(90f, mComics.getRotation().getDegrees(), 0f);
	}

	@Test
	public void nextOpensEffectsForANewComicsAndReturnsForALoadedOne() {
		FilterActivity activity = open();
		activity.onNextPressed(null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// A comics with no directory name goes on to the effects screen.
		assertEquals(EffectActivity.class.getName(), next.getComponent().getClassName());

		mComics.setDirectoryName("saved");
		activity = open();
		activity.onNextPressed(null);
		// With a directory name, next only finishes the activity and starts nothing.
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
