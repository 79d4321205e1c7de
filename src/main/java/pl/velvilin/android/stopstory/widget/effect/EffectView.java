/*
 * Shows one comic effect as a drawable inside a RelativeLayout. When editable, the user can drag
 * it with one finger, pinch to resize it, or drag it far off the page to delete it. Position and
 * size live in the layout params in page pixels, and the backing Effect is kept in sync at page
 * scale 1 by dividing by mPageScale. onTouchEvent drives the mode field: DRAG and REMOVE feed
 * moveBy and moveTo, ZOOM feeds scale, and a release in REMOVE detaches the view. moveTo, scale
 * and centerInParent read the parent's size, so the view must already sit in a RelativeLayout.
 */
package pl.velvilin.android.stopstory.widget.effect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pl.velvilin.android.stopstory.comics.Effect;

public class EffectView extends ImageView implements IEffect {
	/**
	 * Fraction of the view's own size it may hang outside the parent, and also the smallest
	 * allowed scale; a 100 px wide view may reach x = -30.
	 */
	private static final float OUT_MARGIN = 0.3f;
	/**
	 * Extra pixels past the OUT_MARGIN limit before removal is armed; for the 100 px view that
	 * means x below -60.
	 */
	private static final int SAFETY_MARGIN = 30;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int REMOVE = 3;

	private int mode = NONE;
	/**
	 * Intrinsic drawable size; scale factors are measured against it, not against the current view
	 * size.
	 */
	private int width, height;

	private Effect mEffect;
	/**
	 * Unrounded position in page pixels, so repeated zoom steps don't lose fractions to the int
	 * margins.
	 */
	private float left, top;
	/**
	 * Touch point inside the view at ACTION_DOWN; because the view follows the finger, later
	 * coordinates minus it give each movement step.
	 */
	private PointF offset = new PointF();
	/**
	 * Finger distance and scale at the start of a pinch; the new scale is oldScale times the
	 * distance ratio.
	 */
	private float oldDist, oldScale;
	/**
	 * The page's pixels per Effect unit; the Effect keeps its values at page scale 1.
	 */
	private float mPageScale;
	private boolean mEditable;
	private IEffectInFrontListener mEffectInFrontListener;

	public EffectView(Context context, Effect effect, int drawable) {
		this(context, effect, drawable, 1.0f);
	}

	public EffectView(Context context, Effect effect, int drawable, float pageScale) {
		super(context);
		mEffect = effect;
		mPageScale = pageScale;
		setImageResource(drawable);
		setScaleType(ImageView.ScaleType.FIT_XY);
		width = getDrawable().getIntrinsicWidth();
		height = getDrawable().getIntrinsicHeight();
		// Size is intrinsic size × Effect scale × page scale, e.g. 100 px × 0.5 × 2 = 100 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (width * mEffect.getScale() * pageScale),
				(int) (height * mEffect.getScale() * pageScale));
		lp.leftMargin = (int) (mEffect.getLeft() * pageScale);
		lp.topMargin = (int) (mEffect.getTop() * pageScale);
		left = lp.leftMargin;
		top = lp.topMargin;
		lp.rightMargin = -800;
		lp.bottomMargin = -800;
		setLayoutParams(lp);
	}

	@Override
	public void setEffectInFrontListener(IEffectInFrontListener listener) {
		mEffectInFrontListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEditable) {
			return super.onTouchEvent(event);
		} else {
			// Every event on an editable effect raises it above its siblings and notifies the
			// listener.
			bringToFront();
			if (mEffectInFrontListener != null) {
				mEffectInFrontListener.onEffectInFront(this);
			}
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A release while removal is armed detaches the view and ends handling.
			if (mode == REMOVE) {
				RelativeLayout parent = (RelativeLayout) getParent();
				parent.removeView(this);
				return true;
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = getSpacing(event);
			// Pinches starting with fingers under 5 px apart are ignored, since the distance ratio
			// would jump; the mode stays unchanged.
			if (oldDist < 5f) {
				break;
			}
			oldScale = (float) getWidth() / (float) width;
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_DOWN:
			offset.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			// REMOVE (3) shares DRAG's bit, so moves keep following the finger while removal is
			// armed; ZOOM (2) fails the test.
			if ((mode & DRAG) == DRAG) {
				moveBy(event.getX() - offset.x, event.getY() - offset.y);
			} else if (mode == ZOOM) {
				float newDist = getSpacing(event);
				float scale = oldScale * newDist / oldDist;
				scale(scale);
			}
			break;
		}
		return true;
	}

	private float getSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Adds the step to the current margins, so each move is relative to where the view now sits.
	 */
	private void moveBy(float x, float y) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		moveTo(layoutParams.leftMargin + x, layoutParams.topMargin + y);
	}

	@Override
	public void moveTo(float x, float y) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		RelativeLayout parent = (RelativeLayout) getParent();
		int pWidth = parent.getWidth(), pHeight = parent.getHeight();
		// Current drawn size, not the intrinsic size that scale uses.
		int width = getWidth(), height = getHeight();
		// back inside the allowed area: cancel the pending removal
		if (x >= -width * OUT_MARGIN
				&& layoutParams.width + x <= pWidth + width * OUT_MARGIN
				&& y >= -height * OUT_MARGIN
				&& layoutParams.height + y <= pHeight + height * OUT_MARGIN) {
			getDrawable().clearColorFilter();
			mode = DRAG;
		}
		// Each axis updates only inside the allowed range, so the view halts at the OUT_MARGIN
		// edge until the finger passes the safety band; once REMOVE is armed both axes follow
		// freely.
		if (mode == REMOVE
				|| (x >= -width * OUT_MARGIN && layoutParams.width + x <= pWidth + width
						* OUT_MARGIN)) {
			// Stores the int margin and gives the Effect that value divided by page scale, e.g. x
			// 100 at page scale 2 stores 50.
			mEffect.setLeft((int) ((layoutParams.leftMargin = (int) x) / mPageScale));
			left = x;
		}
		if (mode == REMOVE
				|| (y >= -height * OUT_MARGIN && layoutParams.height + y <= pHeight
						+ height * OUT_MARGIN)) {
			mEffect.setTop((int) ((layoutParams.topMargin = (int) y) / mPageScale));
			top = y;
		}
		// dragged far outside: tint red and remove on release
		if (x < -width * OUT_MARGIN - SAFETY_MARGIN
				|| layoutParams.width + x > pWidth + width * OUT_MARGIN
						+ SAFETY_MARGIN
				|| y < -height * OUT_MARGIN - SAFETY_MARGIN
				|| layoutParams.height + y > pHeight + height * OUT_MARGIN
						+ SAFETY_MARGIN) {
			// mutate() keeps the red tint on this drawable instead of sharing it with other
			// drawables from the same resource.
			getDrawable().mutate().setColorFilter(Color.RED,
					PorterDuff.Mode.MULTIPLY);
			mode = REMOVE;
		}
		setLayoutParams(layoutParams);
	}

	@Override
	public void centerInParent() {
		final RelativeLayout parent = (RelativeLayout) getParent();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// Parent 600 and view 200 wide give a left margin of 200.
		layoutParams.leftMargin = (int) (left = (parent.getWidth() - layoutParams.width) / 2);
		mEffect.setLeft((int) (layoutParams.leftMargin / mPageScale));
		layoutParams.topMargin = (int) (top = (parent.getHeight() - layoutParams.height) / 2);
		mEffect.setTop((int) (layoutParams.topMargin / mPageScale));
		setLayoutParams(layoutParams);
	}

	@Override
	public void scale(float scale) {
		if (scale < OUT_MARGIN) {
			return;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int originalWidth = getWidth(), originalHeight = getHeight();
		int newWidth = (int) (width * scale), newHeight = (int) (height * scale);
		// Half the size change, added to the position to keep the centre fixed: shrinking 200 px
		// to 150 px moves left by 25.
		float xOffs = (originalWidth - newWidth) / 2f, yOffs = (originalHeight - newHeight) / 2f;
		int pWidth = ((RelativeLayout) getParent()).getWidth(), pHeight = ((RelativeLayout) getParent())
				.getHeight();
		// Rejects the step if the resized box would cross the OUT_MARGIN limit on any side,
		// measured with the intrinsic size; the params are reapplied unchanged.
		if (layoutParams.leftMargin + xOffs < -width * OUT_MARGIN
				|| layoutParams.topMargin + yOffs < -height * OUT_MARGIN
				|| layoutParams.leftMargin + xOffs + newWidth > pWidth + width
						* OUT_MARGIN
				|| layoutParams.topMargin + yOffs + newHeight > pHeight
						+ height * OUT_MARGIN) {
			setLayoutParams(layoutParams);
			return;
		}
		layoutParams.width = newWidth;
		layoutParams.height = newHeight;
		left += xOffs;
		top += yOffs;
		mEffect.setLeft((int) ((layoutParams.leftMargin = (int) left) / mPageScale));
		mEffect.setTop((int) ((layoutParams.topMargin = (int) top) / mPageScale));
		// Stored relative to page scale 1, so the constructor's Effect scale × pageScale gives
		// this scale back.
		mEffect.setScale(scale / mPageScale);
		setLayoutParams(layoutParams);
	}

	@Override
	public Effect getEffectParams() {
		return mEffect;
	}

	@Override
	public void setEditable(boolean editable) {
		mEditable = editable;
	}
}
