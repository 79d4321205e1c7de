package pl.velvilin.android.stopstory.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The frames grabbed for the picker's gallery, keyed by gallery position; one per process. A
 * frame chosen into the comics is locked, since its drawable is shown in the strip of chosen
 * frames, and cleanUp keeps it.
 */
public class ImageCache {
	private static final ImageCache mInstance = new ImageCache();
	
	/**
	 * Frames this close to the last position laid out stay in cleanUp, since the gallery's views
	 * around it still draw their bitmaps.
	 */
	private static final int ON_SCREEN_RANGE = 3;
	
	private final Map<Integer, BitmapDrawable> mImages = new HashMap<Integer, BitmapDrawable>();
	private final Set<Integer> mLocked = new HashSet<Integer>();
	private int mCurrentId = -1;
	
	private ImageCache() {
	}
	
	public static ImageCache getInstance() {
		return mInstance;
	}
	
	public synchronized BitmapDrawable get(int id) {
		return mImages.get(id);
	}
	
	public synchronized void put(int id, BitmapDrawable drawable) {
		mImages.put(id, drawable);
	}
	
	public synchronized void setCurrentId(int id) {
		mCurrentId = id;
	}
	
	public synchronized void lock(int id) {
		mLocked.add(id);
	}
	
	public synchronized void unlock(int id) {
		mLocked.remove(id);
	}
	
	/**
	 * Drops and recycles every frame that is neither locked nor near the position on screen.
	 */
	public synchronized void cleanUp() {
		Iterator<Map.Entry<Integer, BitmapDrawable>> it = mImages.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, BitmapDrawable> entry = it.next();
			int id = entry.getKey();
			if(mLocked.contains(id) || Math.abs(id - mCurrentId) <= ON_SCREEN_RANGE)
				continue;
			
			recycle(entry.getValue());
			it.remove();
		}
	}
	
	/**
	 * Drops every reference and lock without recycling, as the bitmaps may still be in use.
	 */
	public synchronized void clear() {
		mImages.clear();
		mLocked.clear();
	}
	
	/**
	 * Recycles and drops every frame, locked or not.
	 */
	public synchronized void clearAndRelease() {
		for(BitmapDrawable d : mImages.values())
			recycle(d);
		clear();
	}
	
	private static void recycle(BitmapDrawable drawable) {
		Bitmap b = drawable.getBitmap();
		if(b != null)
			b.recycle();
	}
}
