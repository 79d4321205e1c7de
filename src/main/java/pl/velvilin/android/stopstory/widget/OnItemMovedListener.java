package pl.velvilin.android.stopstory.widget;

/**
 * Told when a frame is dragged along a DraggableLinearLayout to the index newPosition.
 */
public interface OnItemMovedListener {
	/**
	 * newPosition indexes the strip after the move; not called when the index stays the same.
	 */
	void onMove(int id, int newPosition);
}
