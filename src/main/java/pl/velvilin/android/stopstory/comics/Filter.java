/*
 * Defines the base of the image filters applied to comics frames. Each filter has a type string
 * stored as an XML attribute, which createFilter maps back to a concrete subclass.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.drawable.BitmapDrawable;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;

public abstract class Filter {
	@XmlAttribute(name = "type", nullable = false)
	protected String type;

	public Filter(String type) {
		this.type = type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public int getOverlayResource() {
		return 0;
	}

	public abstract BitmapDrawable getFilteredDrawable(BitmapDrawable frameDrawable, int frameId);
	
	/**
	 * Any type that matches none of the known constants, including null, yields an
	 * OriginalImageFilter; for example, "sepia-old" gives the original filter.
	 */
	public static Filter createFilter(String type) {
		return GrayscaleFilter.TYPE.equals(type)
				? new GrayscaleFilter()
				: SketchFilter.TYPE.equals(type)
						? new SketchFilter()
						: SepiaFilter.TYPE.equals(type)
								? new SepiaFilter()
								: SolarizationFilter.TYPE.equals(type)
										? new SolarizationFilter()
										: PolaroidFilter.TYPE.equals(type)
												? new PolaroidFilter()
												: new OriginalImageFilter();
	}
}
