/*
 * Shows the frame's picture unchanged. Because other filters set a colour filter on the stored
 * drawable itself, this one clears that colour filter instead of doing nothing.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.drawable.BitmapDrawable;

public class OriginalImageFilter extends Filter {
	public static final String TYPE = "original";
	
	public OriginalImageFilter() {
		super(TYPE);
	}

	@Override
	public BitmapDrawable getFilteredDrawable(BitmapDrawable frameDrawable, int frameId) {
		if(frameDrawable == null) {
			return null;
		}
		
		frameDrawable.clearColorFilter();
		return frameDrawable;
	}
}
