/*
 * Sets a saturation-3 color filter, which pushes each color three times as far from its gray
 * value, on the given drawable itself and returns it; id is unused and null yields null.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class SolarizationFilter extends Filter {
	
	public static final String TYPE = "solar";
	
	private ColorMatrixColorFilter filter;

	public SolarizationFilter() {
		super(TYPE);
		ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(3);
        this.filter = new ColorMatrixColorFilter(colorMatrix);
	}

	@Override
	public BitmapDrawable getFilteredDrawable(BitmapDrawable drawable, int id) {
		if (drawable == null) return null;
		drawable.setColorFilter(filter);
		return drawable;
	}
}
