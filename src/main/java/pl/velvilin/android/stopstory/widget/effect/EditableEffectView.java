package pl.velvilin.android.stopstory.widget.effect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import pl.velvilin.android.stopstory.comics.Effect;

/**
 * Effect that holds typed text (text box, clouds and balloons). Laid out, dragged, pinch-scaled
 * and deleted like EffectView; its background is the effect drawable, and the text typed in it is
 * kept in the Effect. A touch that does not move is passed on to the EditText, so a tap starts
 * typing.
 */
public class EditableEffectView extends EditText implements IEffect {
	/**
	 * How far, as a fraction of the view's size, it may stick out past each parent edge; scale
	 * also uses it as the smallest scale.
	 */
	private static final float OUT_MARGIN = 0.3f;
	/**
	 * Extra pixels beyond the OUT_MARGIN band before a drag turns into a pending removal, as in
	 * EffectView.
	 */
	private static final int SAFETY_MARGIN = 30;

	private static final String HINT = "...";

	private static final int NONE = 0;
	private static final int DRAG = 1;
	/**
	 * ZOOM shares no bit with DRAG, so a pinch never moves the view.
	 */
	private static final int ZOOM = 2;
	/**
	 * REMOVE shares the DRAG bit, so ACTION_MOVE keeps moving the view while removal is pending.
	 */
	private static final int REMOVE = 3;

	private int mode = NONE;
	/**
	 * Intrinsic background size in pixels, the base every scale factor multiplies.
	 */
	private int width, height;

	private Effect mEffect;
	/**
	 * Float positions keep fractional pixels across scale steps; the margins get the truncated
	 * values.
	 */
	private float left, top;
	private PointF offset = new PointF();
	private float oldDist, oldScale;
	/**
	 * The page's pixels per Effect unit; the Effect keeps its values at page scale 1.
	 */
	private float mPageScale;
	private boolean mEditable;
	private IEffectInFrontListener mEffectInFrontListener;

	/**
	 * True while the current gesture is still a tap, whose events the EditText also gets.
	 */
	private boolean mTap;
	private PointF mDownRaw = new PointF();
	private int mTouchSlop;

	/**
	 * pageScale converts the stored Effect coordinates and the text size to this page's pixels,
	 * so a thumbnail shows the same text smaller.
	 */
	public EditableEffectView(Context context, Effect effect, int drawable, float pageScale) {
		super(context);
		mEffect = effect;
		mPageScale = pageScale;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setBackgroundResource(drawable);
		width = getBackground().getIntrinsicWidth();
		height = getBackground().getIntrinsicHeight();
		// E.g. a 200 px drawable at effect scale 0.5 on a 0.25 page is 25 px wide.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (width * mEffect.getScale() * pageScale),
				(int) (height * mEffect.getScale() * pageScale));
		lp.leftMargin = (int) (mEffect.getLeft() * pageScale);
		lp.topMargin = (int) (mEffect.getTop() * pageScale);
		left = lp.leftMargin;
		top = lp.topMargin;
		// Negative right and bottom margins stop RelativeLayout from shrinking the view when it
		// extends past the parent's edge.
		lp.rightMargin = -800;
		lp.bottomMargin = -800;
		setLayoutParams(lp);

		setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * pageScale);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		// A full-screen editor in landscape would hide the frame being written on.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		setHint(HINT);
		// The text is set before the watcher is added, so loading the stored text does not write
		// it back.
		setText(mEffect.getText());
		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke updates the Effect, so it always holds the current text.
				mEffect.setText(s.toString());
			}
		});
	}

	@Override
	public void setEffectInFrontListener(IEffectInFrontListener listener) {
		mEffectInFrontListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A read-only view takes no input at all.
		if (!mEditable) {
			return false;
		}
		// Every touch raises the view above its siblings, even one that ends as a plain tap.
		bringToFront();
		if (mEffectInFrontListener != null) {
			mEffectInFrontListener.onEffectInFront(this);
		}
		// ACTION_MASK strips the pointer index, so second-finger events match POINTER_DOWN and
		// POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Releasing a pointer while removal is pending detaches the view from its parent.
			if (mode == REMOVE) {
				RelativeLayout parent = (RelativeLayout) getParent();
				parent.removeView(this);
				return true;
			}
			if (mTap) {
				// A tap focuses the text and opens the keyboard.
				super.onTouchEvent(event);
				mTap = false;
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			endTap(event);
			oldDist = getSpacing(event);
			// Fingers closer than 5 px would make the scale ratio jump wildly.
			if (oldDist < 5f) {
				// The mode is left as it was, so the gesture goes on as a drag.
				break;
			}
			// The current size over the intrinsic size, page scale included: a 150 px view of a
			// 100 px drawable gives 1.5, and fingers moving from 100 to 200 px apart then ask for
			// scale 3.
			oldScale = (float) getWidth() / (float) width;
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_DOWN:
			// The EditText also gets the down, so a touch that stays within the slop can focus it.
			super.onTouchEvent(event);
			mTap = true;
			mDownRaw.set(event.getRawX(), event.getRawY());
			// The touch point inside the view; each move shifts the margins by how far the finger
			// has left that point.
			offset.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw coordinates, since getX changes as the view moves under the finger.
			if (Math.abs(event.getRawX() - mDownRaw.x) > mTouchSlop
					|| Math.abs(event.getRawY() - mDownRaw.y) > mTouchSlop) {
				endTap(event);
			}
			if ((mode & DRAG) == DRAG) {
				moveBy(event.getX() - offset.x, event.getY() - offset.y);
			} else if (mode == ZOOM) {
				float newDist = getSpacing(event);
				scale(oldScale * newDist / oldDist);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endTap(event);
			mode = NONE;
			break;
		}
		return true;
	}

	/**
	 * Once the gesture is a drag or a pinch, the EditText is told to cancel its press, so no long
	 * press or cursor move follows.
	 */
	private void endTap(MotionEvent event) {
		if (mTap) {
			mTap = false;
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
	}

	private float getSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void moveBy(float x, float y) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		moveTo(layoutParams.leftMargin + x, layoutParams.topMargin + y);
	}

	@Override
	public void moveTo(float x, float y) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		RelativeLayout parent = (RelativeLayout) getParent();
		int pWidth = parent.getWidth(), pHeight = parent.getHeight();
		// These locals are the laid out size and hide the intrinsic-size fields.
		int width = getWidth(), height = getHeight();
		// back inside the allowed area: cancel the pending removal
		if (x >= -width * OUT_MARGIN
				&& layoutParams.width + x <= pWidth + width * OUT_MARGIN
				&& y >= -height * OUT_MARGIN
				&& layoutParams.height + y <= pHeight + height * OUT_MARGIN) {
			getBackground().clearColorFilter();
			mode = DRAG;
		}
		// An axis inside the band follows the finger and one outside stays where it was, unless
		// removal is pending, when both follow freely.
		if (mode == REMOVE
				|| (x >= -width * OUT_MARGIN && layoutParams.width + x <= pWidth + width
						* OUT_MARGIN)) {
			// The Effect keeps page scale 1 units: margin 50 on a 0.5 page is stored as 100.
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
			// mutate() keeps the red tint from spreading to other views sharing this drawable.
			getBackground().mutate().setColorFilter(Color.RED,
					PorterDuff.Mode.MULTIPLY);
			mode = REMOVE;
		}
		setLayoutParams(layoutParams);
	}

	@Override
	public void centerInParent() {
		final RelativeLayout parent = (RelativeLayout) getParent();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// Integer halving: a parent 301 px wide and a view 100 px wide give margin 100.
		layoutParams.leftMargin = (int) (left = (parent.getWidth() - layoutParams.width) / 2);
		mEffect.setLeft((int) (layoutParams.leftMargin / mPageScale));
		layoutParams.topMargin = (int) (top = (parent.getHeight() - layoutParams.height) / 2);
		mEffect.setTop((int) (layoutParams.topMargin / mPageScale));
		setLayoutParams(layoutParams);
	}

	@Override
	public void scale(float scale) {
		// Scales below 0.3 are ignored, which also sets the minimum size.
		if (scale < OUT_MARGIN) {
			return;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int originalWidth = getWidth(), originalHeight = getHeight();
		// The scale is against the intrinsic size, so it already includes the page scale.
		int newWidth = (int) (width * scale), newHeight = (int) (height * scale);
		// Margins shift by half the size change so scaling stays centred.
		float xOffs = (originalWidth - newWidth) / 2f, yOffs = (originalHeight - newHeight) / 2f;
		RelativeLayout parent = (RelativeLayout) getParent();
		int pWidth = parent.getWidth(), pHeight = parent.getHeight();
		// A scale that would push the view beyond the allowed band is rejected.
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
		// Divided by the page scale so the stored scale is page independent: 0.6 on a 0.5 page is
		// kept as 1.2.
		mEffect.setScale(scale / mPageScale);
		setLayoutParams(layoutParams);
	}

	@Override
	public Effect getEffectParams() {
		return mEffect;
	}

	@Override
	public void setEditable(boolean editable) {
		// Off also drops focus and hides the cursor, and onTouchEvent then refuses every touch.
		mEditable = editable;
		setFocusable(editable);
		setFocusableInTouchMode(editable);
		setCursorVisible(editable);
	}
}
