/*
 * Applies a fixed colour constant with SCREEN blending to the frame's drawable, and names an image
 * for the comics to overlay.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import pl.velvilin.android.stopstory.R;

/**
 * Polaroid-like filter: screen blended colour tint plus an overlay image.
 */
public class PolaroidFilter extends Filter{
	public static final String TYPE = "polaroid";

	private PorterDuffColorFilter filter;

	public PolaroidFilter() {
		super(TYPE);

		filter = new PorterDuffColorFilter(0xff58222f, PorterDuff.Mode.SCREEN);
	}

	@Override
	public BitmapDrawable getFilteredDrawable(BitmapDrawable frameDrawable, int id) {
		if (frameDrawable == null) {
			return null;
		}

		frameDrawable.setColorFilter(filter);

		return frameDrawable;
	}
	
	@Override
	public int getOverlayResource() {
		// Returned through Comics.getOverlayResource; every other shown filter returns 0, meaning
		// no overlay.
		return R.drawable.polaroid;
	}
}
