package pl.velvilin.android.stopstory.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * OnGestureListener with empty defaults, so a subclass overrides only the gestures it needs.
 */
public class GestureListenerAdapter implements GestureDetector.OnGestureListener {

	/**
	 * Answers true: a listener that refuses the down event never sees the tap or fling that
	 * follows.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * The gesture callbacks answer false, reporting the gesture as not handled until a subclass
	 * overrides them.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
