/*
 * Gives frames a sepia look through a filter built once: full desaturation to gray, then a channel
 * scale keeping red, green at 0.95 and blue at 0.82. getFilteredDrawable sets it on the passed
 * drawable itself and returns that drawable; id is unused and null yields null.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class SepiaFilter extends Filter {
	
	public static final String TYPE = "sepia";
	
	private ColorMatrixColorFilter filter;

	public SepiaFilter() {
		super(TYPE);
		ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrix toYellow = new ColorMatrix();
        toYellow.setScale(1, 0.95f, 0.82f, 1);
        colorMatrix.setConcat(toYellow, colorMatrix);
        this.filter = new ColorMatrixColorFilter(colorMatrix);
	}

	@Override
	public BitmapDrawable getFilteredDrawable(BitmapDrawable drawable, int id) {
		if (drawable == null) return null;
		drawable.setColorFilter(filter);
		return drawable;
	}
}
