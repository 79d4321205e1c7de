/*
 * Represents one comics frame: an id, an ordered list of effects, and a picture scaled down to
 * comics size. A filter set by the owning comics is applied when the picture is read. backup()
 * appends clones of the effects, restore() swaps them back in, and clearBackup() discards them.
 * clone() builds an independent frame with deep-copied effects for copying a comics. recycle()
 * frees the bitmap only when its drawable is not visible.
 */
package pl.velvilin.android.stopstory.comics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;
import fr.norvavel.asoape.xml.binding.annotation.XmlElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlRootElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import pl.velvilin.android.stopstory.R;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;

@XmlRootElement(name = "frame")
@XmlType(propOrder = { "id", "effects" })
public class Frame implements Cloneable {
	
	// Pairs of sizes for the different places a frame is shown. 160×90 and 320×180 are exactly
	// 16:9, while 338×190 and 263×148 are close to it.
	public static final int FRAME_WIDTH_DP = 338;
	public static final int FRAME_HEIGHT_DP = 190;

	public static final int FRAME_THUMBNAIL_WIDTH_DP = 160;
	public static final int FRAME_THUMBNAIL_HEIGHT_DP = 90;
	
	public static final int FRAME_SIDE_WIDTH_DP = 263;
	public static final int FRAME_SIDE_HEIGHT_DP = 148;
	
	public static final int FRAME_SHARE_WIDTH_PX = 320;
	public static final int FRAME_SHARE_HEIGHT_PX = 180;

	@XmlAttribute(name = "id", nullable = false)
	private int id;

	@XmlElement(cardinality = XmlElement.Cardinality.MANY)
	private List<Effect> effects;

	private List<Effect> effectBackup;
	
	/**
	 * Frame image
	 */
	private BitmapDrawable drawable;
	
	private Filter filter;

	public Frame() {
		effects = new ArrayList<Effect>();
		effectBackup = new ArrayList<Effect>();
	}

	public Frame(BitmapDrawable drawable, int id) {
		this();
		// The bitmap is passed through scaleToComicsSize and always wrapped in a new
		// BitmapDrawable, even when scaling returns the same bitmap.
		Bitmap smallBitmap = ConfigurationManager.scaleToComicsSize(drawable.getBitmap());
		
		this.drawable = new BitmapDrawable(smallBitmap);
		this.id = id;
	}

	/**
	 * @param context Context used for loading drawables
	 * @return image used returned when image was not taken
	 */
	public BitmapDrawable getDrawable(Context context) {
		// A frame without a picture shows the no_frame resource instead, and no filter is applied
		// to that placeholder.
		return drawable == null
				? (BitmapDrawable)context.getResources().getDrawable(R.drawable.no_frame)
				: getDrawable();
	}

	public BitmapDrawable getDrawable() {
		return (filter != null && drawable != null)
				? filter.getFilteredDrawable(drawable, id)
				: drawable;
	}

	public BitmapDrawable getUnfilteredDrawable() {
		return drawable;
	}

	public void setDrawable(BitmapDrawable drawable) {
		Bitmap originalBitmap = drawable.getBitmap();
		Bitmap smallBitmap = ConfigurationManager.scaleToComicsSize(originalBitmap);
		
		// When scaling returns the very same bitmap, the caller's drawable is kept rather than
		// wrapped again.
		if(smallBitmap == originalBitmap){
			this.drawable = drawable;
		} else {
			this.drawable = new BitmapDrawable(smallBitmap);
		}
	}

	/**
	 * @param filter set drawable's filter
	 */
	protected void setFilter(Filter filter) {
		this.filter = filter;
	}

	public int getId() {
		return id;
	}

	public List<Effect> getEffects() {
		return effects;
	}

	public void addEffect(Effect effect) {
		effects.add(effect);
	}

	public void removeEffect(Effect effect) {
		effects.remove(effect);
	}

	public void moveEffectToFront(Effect effect) {
		effects.remove(effect);
		effects.add(effect);
	}
	
	public void recycle() {
		/*
		 * Only when frame is not part of surrent activity UI (e.g. in
		 * comics edit) can recycling be done without problems. Moving them
		 * to background stack should not cause problems.
		 */
		if (drawable != null && !drawable.isVisible()) {
			Bitmap b = drawable.getBitmap();
			if (b != null) {
				b.recycle();
			}
			drawable = null;
		}
	}

	public void backup() {
		try {
			for (Effect e : effects) {
				effectBackup.add((Effect) e.clone());
			}
		} catch (CloneNotSupportedException e) {
			Log.d("Frame", "Clone unsupported");
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Goes through the scaling constructor, so the copy holds its own BitmapDrawable. Its
		// effects are cloned one by one, its backup list starts empty, and its filter stays unset
		// until the owning comics applies one.
		Frame newFrame = new Frame(drawable, id);

		try {
			for (Effect e : effects) {
				newFrame.effects.add((Effect) e.clone());
			}
		} catch (CloneNotSupportedException e) {
			Log.d("Frame", "Clone unsupported");
		}

		return newFrame;
	}

	public void restore() {
		// Depends on backup() having been called first: with an empty backup list, the frame is
		// left with no effects.
		effects.clear();
		effects.addAll(effectBackup);
		effectBackup.clear();
	}

	public void clearBackup() {
		effectBackup.clear();
	}
}
