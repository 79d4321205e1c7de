package pl.velvilin.android.stopstory.widget;

import android.graphics.drawable.BitmapDrawable;

/**
 * Told when the user adds a frame to a DraggableLinearLayout.
 */
public interface OnItemAddedListener {
	/**
	 * Not called for restored frames; id is the frame view's tag.
	 */
	void onAdd(BitmapDrawable drawable, int id);
}
