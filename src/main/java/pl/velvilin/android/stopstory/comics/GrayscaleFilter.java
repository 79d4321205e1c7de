/*
 * Turns a frame grey by applying a colour matrix whose saturation is set to 0.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class GrayscaleFilter extends Filter {
	public static final String TYPE = "grayscale";
	
	private ColorMatrixColorFilter filter;
	
	public GrayscaleFilter() {
		super(TYPE);
		
		// Create new matrix
		ColorMatrix matrix = new ColorMatrix();
		
		// Saturation to 0, original levels of R, G and B
		matrix.setSaturation(0f);
		filter = new ColorMatrixColorFilter(matrix);
	}

	@Override
	public BitmapDrawable getFilteredDrawable(BitmapDrawable frameDrawable, int frameId) {
		if (frameDrawable == null) {
			return null;
		}
		
		// The colour filter is set on the drawable passed in and the same instance is returned, so
		// the frame's stored drawable keeps it until another filter replaces or clears it.
		frameDrawable.setColorFilter(filter);
		
		return frameDrawable;
	}
}
