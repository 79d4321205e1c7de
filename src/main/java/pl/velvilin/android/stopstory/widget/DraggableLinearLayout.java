package pl.velvilin.android.stopstory.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Horizontal strip of chosen frames. A frame dragged along the strip moves to where it is let go;
 * a frame dragged out of the strip, above or below it, is removed. Each frame's view is tagged
 * with its id, which the listeners get.
 */
public class DraggableLinearLayout extends LinearLayout {
	/**
	 * 2 dp on each side of a frame; at density 1.5 that is 3 px.
	 */
	private static final int MARGIN_DP = 2;
	
	private OnItemAddedListener mOnItemAddedListener;
	private OnItemMovedListener mOnItemMovedListener;
	private OnItemRemovedListener mOnItemRemovedListener;
	
	/**
	 * The frame being dragged, null when no drag is on.
	 */
	private View mDragged;
	private float mDownX, mDownY;
	/**
	 * How far the dragged view is offset from its laid out place.
	 */
	private int mOffsetX, mOffsetY;
	
	public DraggableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnItemAddedListener(OnItemAddedListener listener) {
		mOnItemAddedListener = listener;
	}
	
	public void setOnItemMovedListener(OnItemMovedListener listener) {
		mOnItemMovedListener = listener;
	}
	
	public void setOnItemRemovedListener(OnItemRemovedListener listener) {
		mOnItemRemovedListener = listener;
	}
	
	/**
	 * Drops the listeners, so nothing is reported to an activity that is going away.
	 */
	public void purgeListeners() {
		mOnItemAddedListener = null;
		mOnItemMovedListener = null;
		mOnItemRemovedListener = null;
	}
	
	/**
	 * Adds a frame at the end of the strip. A restored frame (one the comics already holds) is not
	 * reported; a new one is reported to the OnItemAddedListener.
	 */
	public void addDrawable(BitmapDrawable drawable, int id, boolean restored) {
		ImageView image = new ImageView(getContext());
		image.setImageDrawable(drawable);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setTag(id);
		
		// Every frame gets an equal share of the strip (the layout's weightSum says how many fit).
		int margin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		params.setMargins(margin, 0, margin, 0);
		addView(image, params);
		
		if(!restored && mOnItemAddedListener != null)
			mOnItemAddedListener.onAdd(drawable, id);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that starts on a frame starts a drag; answering false refuses the rest
			// of the gesture.
			mDragged = findChildAt(x);
			if(mDragged == null)
				return false;
			
			mDownX = x;
			mDownY = y;
			mOffsetX = 0;
			mOffsetY = 0;
			// Keeps a scrolling parent from taking over the drag.
			ViewParent parent = getParent();
			if(parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			return true;
			
		case MotionEvent.ACTION_MOVE:
			if(mDragged == null)
				return false;
			
			// dx and dy are totals since the down event, not steps since the last move.
			int dx = (int) (x - mDownX);
			int dy = (int) (y - mDownY);
			// The offset calls are relative, so only the change since the last move is applied:
			// totals 10 then 25 move the view by 10, then 15.
			mDragged.offsetLeftAndRight(dx - mOffsetX);
			mDragged.offsetTopAndBottom(dy - mOffsetY);
			mOffsetX = dx;
			mOffsetY = dy;
			invalidate();
			return true;
			
		case MotionEvent.ACTION_UP:
			if(mDragged == null)
				return false;
			
			drop(mDragged, x, y);
			mDragged = null;
			return true;
			
		case MotionEvent.ACTION_CANCEL:
			// The view keeps its drag offset until the next layout puts it back in place.
			mDragged = null;
			requestLayout();
			return true;
		}
		
		// Other actions, such as a second finger, get the default handling.
		return super.onTouchEvent(event);
	}
	
	private void drop(View view, float x, float y) {
		// The tag is always an Integer, set in addDrawable.
		int id = (Integer) view.getTag();
		
		// Only above or below the strip counts as removal; a drop past either end moves the frame
		// to the first or last place.
		if(y < 0 || y > getHeight()) {
			removeView(view);
			if(mOnItemRemovedListener != null)
				mOnItemRemovedListener.onRemove(id);
			return;
		}
		
		// The new index counts the other frames whose middle lies before the drop point, so it
		// indexes the strip without the moved frame.
		int newPosition = 0;
		// E.g. other frames with middles at 150 and 250 and a drop at x 200 give index 1.
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(child != view && (child.getLeft() + child.getRight()) / 2 < x)
				newPosition++;
		}
		
		if(newPosition != indexOfChild(view)) {
			removeView(view);
			// Removed first, so newPosition indexes the strip without the frame, as counted above.
			addView(view, newPosition);
			if(mOnItemMovedListener != null)
				mOnItemMovedListener.onMove(id, newPosition);
		} else {
			// Puts the view back in its place.
			requestLayout();
		}
	}
	
	/**
	 * Touches in the margins between frames find no child and start no drag.
	 */
	private View findChildAt(float x) {
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(x >= child.getLeft() && x < child.getRight())
				return child;
		}
		return null;
	}
}
