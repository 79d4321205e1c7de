package pl.velvilin.android.stopstory.widget;

/**
 * Told when a frame is dragged out of a DraggableLinearLayout.
 */
public interface OnItemRemovedListener {
	/**
	 * Called after the view has left the strip; id is its tag.
	 */
	void onRemove(int id);
}
