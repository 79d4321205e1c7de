/*
 * Makes a sketch look by convolving the bitmap with a 3x3 kernel into a new bitmap, then partly
 * desaturating it with a color filter. Results are kept in mCache under the caller's id, so a
 * later call with that id returns the stored drawable whatever drawable it passes.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

import pl.velvilin.android.stopstory.tools.SoftReferenceHashTable;

public class SketchFilter extends Filter {
	
	public static final String TYPE = "sketch";
	
	private SoftReferenceHashTable<Integer, BitmapDrawable> mCache;
	private ColorMatrixColorFilter filter;

	public SketchFilter() {
		super(TYPE);
		mCache = new SoftReferenceHashTable<Integer, BitmapDrawable>();
		ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.3f);
        this.filter = new ColorMatrixColorFilter(colorMatrix);
	}

	@Override
	public BitmapDrawable getFilteredDrawable(BitmapDrawable drawable, int id) {
		BitmapDrawable d = mCache.get(id);
		if (d == null) {
			// The kernel sums to 2, so a flat area of 100 becomes 10*100 - 8*100 = 200, and 150
			// becomes 300, capped to 255. Edges are stressed and flat areas brighten.
			float[] mx = new float[] {-1f,-1f,-1f,
					-1f,10f,-1f,
					-1f,-1f,-1f };
			BitmapDrawable modifiedDrawable = convolute(drawable, mx);
			modifiedDrawable.setColorFilter(filter);
			mCache.put(id, modifiedDrawable);
			return modifiedDrawable;
		}
		return d;
	}
	
	private final static int MATRIX_SIZE = 3;
	
	private static BitmapDrawable convolute(BitmapDrawable drawable, float[] mxv) {			
		Bitmap bmp = drawable.getBitmap();
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		
		int[] scrPxs = new int[width*height];
		bmp.getPixels(scrPxs, 0, width, 0, 0, width, height);
		int[] rtPxs = new int[width*height];
		// x and y walk the kernel's top-left corner and write the center pixel (x+1, y+1), so the
		// one-pixel border of rtPxs stays 0.
		for (int x = 0, w = width - MATRIX_SIZE + 1; x < w; x++) {
			for (int y = 0, h = height - MATRIX_SIZE + 1; y < h; y++) {
				int idx = ((x + 1) + (y + 1) * width);
				float rwSum = 0, gwSum = 0, bwSum = 0;
				for (int mx = 0; mx < MATRIX_SIZE; mx++) {
					for (int my = 0; my < MATRIX_SIZE; my++) {
						int pix = scrPxs[x + mx + (y + my) * width];
						float mv = mxv[my * MATRIX_SIZE + mx];
						rwSum += Color.red(pix) * mv;
						gwSum += Color.green(pix) * mv;
						bwSum += Color.blue(pix) * mv;
					}
				}
				rtPxs[idx] = Color.rgb(cap(rwSum), cap(gwSum), cap(bwSum));
			}
		}
		Bitmap b = Bitmap.createBitmap(rtPxs, width, height, bmp.getConfig());
		return new BitmapDrawable(b);
	}

	/**
	 * Clamps to 0..255 before truncating, since kernel sums can fall outside the channel range.
	 */
	private static int cap(float color) {
		if (color < 0) {
			color = 0;
		} else if (color > 255) {
			color = 255;
		}
		return (int) color;
	}
}
