/*
 * Robolectric tests for EffectActivity, run on a fresh two-frame comics from
 * FilterActivityTest.newComics. They cover placing effects from the scroller, dragging, pinch
 * scaling and deleting them, typing into a text effect, the variant chooser, clearing a frame,
 * moving between frames, back restoring a backup, the share button and the first-visit help
 * screen. open starts the activity on a frame and keeps its effect container. press, touch and
 * touchOn then act on that activity and drain the main looper, so posted work has run before each
 * assertion. mDownTime carries a gesture's start time from touchOn's ACTION_DOWN to its later
 * events.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.velvilin.android.stopstory.FilterActivityTest.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;
import pl.velvilin.android.stopstory.widget.effect.IEffect;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectActivityTest {

	private Comics mComics;
	private EffectActivity mActivity;
	private ViewGroup mContainer;
	private long mDownTime;

	@Before
	public void setUp() {
		// A new comics for each test, so effects added by one test never reach the next.
		mComics = FilterActivityTest.newComics();
	}

	private void open(int frame) {
		Intent intent = new Intent().putExtra("currentFrame", frame);
		// setup() runs the activity through create, start and resume and lays it out; the frame
		// index goes in the "currentFrame" extra.
		mActivity = Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
		// Work the activity posts while starting runs here, before the container is read.
		idle();
		mContainer = (ViewGroup) mActivity.findViewById(R.id.effect_container);
	}

	private View press(String type) {
		mActivity.findViewById(R.id.effect_scroller).findViewWithTag(type).performClick();
		idle();
		// The newest view is taken as the container's last child, which the tests rely on being
		// the effect just added.
		return mContainer.getChildAt(mContainer.getChildCount() - 1);
	}

	private List<Effect> effects(int frame) {
		return mComics.getFrame(frame).getEffects();
	}

	/** One event of up to two pointers, at view-relative points {x0, y0, x1, y1}. */
	private static void touch(View v, int action, float... xy) {
		// Two values give one pointer and four give two, with ids 0 and 1; an odd trailing value
		// is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// The event goes straight to the view, so the coordinates are in the view's own space, not
		// the window's.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A touch through the window, at (dx, dy) inside the view, time ms after the gesture began. */
	private void touchOn(View v, int action, long time, float dx, float dy) {
		int[] at = new int[2];
		// The view's place in the window turns the offset into window coordinates, because the
		// event enters through the decor view and is hit-tested on its way down.
		v.getLocationInWindow(at);
		if (action == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN starts a new gesture clock. Later events keep that down time and
			// add their own offset, so a move 40 ms in has event time down + 40, which a fling
			// needs to measure speed.
			mDownTime = SystemClock.uptimeMillis();
		}
		MotionEvent e = MotionEvent.obtain(mDownTime, mDownTime + time, action, at[0] + dx,
				at[1] + dy, 0);
		mActivity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	@Test
	public void effectsArePlacedDraggedScaledAndDeleted() {
		open(0);
		View star = press("star");
		View heart = press("heart");
		Effect starEffect = effects(0).get(0);
		assertEquals("star", starEffect.getType());
		// The star is expected centred across 338 pixels: its left edge is (338 - its width) / 2.
		assertEquals((338 - star.getWidth()) / 2, starEffect.getLeft());
		int left = starEffect.getLeft(), top = starEffect.getTop();

		touch(star, MotionEvent.ACTION_DOWN, 10, 10);
		touch(star, MotionEvent.ACTION_MOVE, 30, 25);
		touch(star, MotionEvent.ACTION_UP, 30, 25);
		// The finger went from (10, 10) to (30, 25), so the effect moves 20 right and 15 down.
		assertEquals(left + 20, starEffect.getLeft());
		assertEquals(top + 15, starEffect.getTop());
		// the touched effect came to the front, on screen and in the frame
		assertSame(star, mContainer.getChildAt(1));
		assertSame(starEffect, effects(0).get(1));

		Effect heartEffect = ((IEffect) heart).getEffectParams();
		int width = heart.getWidth();
		touch(heart, MotionEvent.ACTION_DOWN, 10, 10);
		// The second finger goes down as pointer index 1, encoded in the action's bits above
		// ACTION_POINTER_INDEX_SHIFT.
		touch(heart, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				10, 10, 50, 10);
		// The fingers' distance grows from 40 (10 to 50) to 50 (10 to 60), so the expected scale
		// is 50 / 40 = 1.25.
		touch(heart, MotionEvent.ACTION_MOVE, 10, 10, 60, 10);
		touch(heart, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				10, 10, 60, 10);
		touch(heart, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(1.25f, heartEffect.getScale(), 0.01f);
		// The view widens by the same factor, within one pixel for rounding.
		assertEquals(width * 5 / 4, heart.getWidth(), 1);

		// dragged far off, it turns red and goes on release
		touch(star, MotionEvent.ACTION_DOWN, 10, 10);
		touch(star, MotionEvent.ACTION_MOVE, -990, 10);
		// While it is outside the frame, the star's drawable carries a colour filter.
		assertNotNull(((ImageView) star).getDrawable().getColorFilter());
		touch(star, MotionEvent.ACTION_UP, -990, 10);
		// Only the heart is left, both on screen and in the frame.
		assertEquals(1, mContainer.getChildCount());
		assertEquals(1, effects(0).size());
		assertEquals("heart", effects(0).get(0).getType());
	}

	@Test
	public void anEffectOnAHalfScalePageKeepsItsFullScaleValues() {
		open(0);
		Effect star = new Effect(EffectViewFactory.EFFECT_STAR);
		// The view is built for a page drawn at half scale, while the effect keeps full-scale
		// values.
		View view = EffectViewFactory.getInstance().createEffectView(mActivity, star, true, 0.5f);
		mContainer.addView(view);
		idle();

		((IEffect) view).moveTo(20, 10);
		idle();
		// Moving the view to (20, 10) stores double that position: (40, 20).
		assertEquals(40, star.getLeft());
		assertEquals(20, star.getTop());
		// twice the size on the half-scale page: the star at its full size, centred where it was
		((IEffect) view).scale(1f);
		assertEquals(64, view.getLayoutParams().width);
		assertEquals(2f, star.getScale(), 0.001f);
		// A view 32 wide at left 20 has its centre at 36. At 64 wide its left becomes 4, stored
		// doubled as 8.
		assertEquals(8, star.getLeft());
	}

	@Test
	public void typedTextLandsInTheEffect() {
		open(0);
		EditText text = (EditText) press("text");
		assertNotNull(text.getHint());
		// A tap focuses the text effect.
		touch(text, MotionEvent.ACTION_DOWN, 5, 5);
		touch(text, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(text.isFocused());
		// Text committed through the input connection, as a keyboard would send it, is copied into
		// the effect.
		text.onCreateInputConnection(new EditorInfo()).commitText("Hello", 1);
		assertEquals("Hello", effects(0).get(0).getText());
	}

	@Test
	public void chooserReturnsTheVariantThatIsPutIn() {
		open(0);
		shadowOf(mActivity).getNextStartedActivity(); // the help screen
		press("balloon");
		// A balloon is not placed at once; pressing it starts the chooser.
		Intent asked = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(EffectChooserActivity.class.getName(), asked.getComponent().getClassName());

		Activity chooser = Robolectric.buildActivity(EffectChooserActivity.class, asked).setup().get();
		ImageView lt = (ImageView) chooser.findViewById(R.id.effect_lt);
		// The left-top choice shows the balloon_lt drawable.
		assertEquals(R.drawable.effect_balloon_lt, shadowOf(lt.getDrawable()).getCreatedFromResId());
		lt.performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();
		// The chosen type comes back under EffectChooserActivity.TYPE.
		assertEquals("balloon_lt", chosen.getStringExtra(EffectChooserActivity.TYPE));

		// Delivering the chooser's result adds the chosen variant to the current frame.
		shadowOf(mActivity).receiveResult(asked, Activity.RESULT_OK, chosen);
		idle();
		assertEquals("balloon_lt", effects(0).get(0).getType());
		// A balloon variant is shown as an EditText.
		assertTrue(mContainer.getChildAt(0) instanceof EditText);
	}

	@Test
	public void clearAllEmptiesOnlyTheCurrentFrame() {
		mComics.getFrame(0).addEffect(new Effect("star"));
		mComics.getFrame(1).addEffect(new Effect("heart"));
		open(1);
		ViewGroup bar = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.effect_scroller)).getChildAt(0);
		View clear = null;
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Effect buttons are tagged with their type, so the clear button is found as the
			// untagged child; if several were untagged, the last would be taken.
			if (bar.getChildAt(i).getTag() == null) {
				clear = bar.getChildAt(i);
			}
		}
		clear.performClick();
		// Clearing asks first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, mContainer.getChildCount());
		assertEquals(0, effects(1).size());
		// Frame 0 keeps its star, so only the frame on screen is cleared.
		assertEquals(1, effects(0).size());
	}

	@Test
	public void movingBetweenFramesKeepsEachFramesEffects() {
		Effect star = new Effect("star");
		mComics.getFrame(0).addEffect(star);
		mComics.getFrame(0).addEffect(new Effect("heart"));
		open(0);
		// raise the star above the heart
		View starView = mContainer.getChildAt(0);
		touch(starView, MotionEvent.ACTION_DOWN, 5, 5);
		// Tapping the star raises it above the heart, as in the first test.
		touch(starView, MotionEvent.ACTION_UP, 5, 5);

		// a tap on the right-hand frame moves there
		View right = mActivity.findViewById(R.id.image_right);
		// (40, 70) is inside the right-hand frame's image.
		touchOn(right, MotionEvent.ACTION_DOWN, 0, 40, 70);
		touchOn(right, MotionEvent.ACTION_UP, 0, 40, 70);
		// Frame 1 starts with no effects.
		assertEquals(0, mContainer.getChildCount());
		press("crown");
		assertEquals(1, effects(1).size());

		// a fling to the right goes back
		View main = mActivity.findViewById(R.id.image);
		touchOn(main, MotionEvent.ACTION_DOWN, 0, 50, 10);
		touchOn(main, MotionEvent.ACTION_MOVE, 20, 100, 10);
		touchOn(main, MotionEvent.ACTION_MOVE, 40, 150, 10);
		// The finger moves from 50 to 170 along x in 50 ms.
		touchOn(main, MotionEvent.ACTION_UP, 50, 170, 10);
		assertEquals(2, mContainer.getChildCount());
		// Back on frame 0, the star is the top view, so the order set by the tap was kept in the
		// frame.
		assertSame(star, ((IEffect) mContainer.getChildAt(1)).getEffectParams());
		assertEquals(2, effects(0).size());
		assertEquals("crown", effects(1).get(0).getType());
	}

	@Test
	public void backOnALoadedComicsRestoresIt() {
		mComics.getFrame(0).addEffect(new Effect("star"));
		mComics.setDirectoryName("saved");
		// The directory name marks the comics as loaded, and the backup holds the star at its
		// starting place.
		mComics.backup();
		open(0);
		View star = mContainer.getChildAt(0);
		touch(star, MotionEvent.ACTION_DOWN, 10, 10);
		// The drag is left without an ACTION_UP before a heart is added.
		touch(star, MotionEvent.ACTION_MOVE, 30, 25);
		press("heart");
		assertEquals(2, effects(0).size());
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
		// Back restores the backup: the heart is gone and the star is at left 0, not where the
		// drag moved it.
		assertEquals(1, effects(0).size());
		assertEquals("star", effects(0).get(0).getType());
		assertEquals(0, effects(0).get(0).getLeft());
	}

	@Test
	public void saveWithoutSessionIsTheShareButton() {
		open(0);
		shadowOf(mActivity).getNextStartedActivity(); // the help screen
		// With no directory name, the save button is hidden and the share button stands in its
		// place.
		assertEquals(View.GONE, mActivity.findViewById(R.id.btn_save).getVisibility());
		View share = mActivity.findViewById(R.id.btn_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// Sharing hides the top bar before SaveActivity starts.
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.top_bar).getVisibility());
		Intent save = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
	}

	@Test
	public void helpShowsOnTheFirstVisitOnlyAndClosesOnATap() {
		open(0);
		Intent help = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.icon2).getVisibility());
		assertEquals(screen.getString(R.string.edit_frame_help),
				((TextView) screen.findViewById(R.id.text)).getText().toString());
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(screen.isFinishing());

		open(0);
		// A second opening in the same test starts no help screen, so the first visit is
		// remembered between activity instances.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}
}
