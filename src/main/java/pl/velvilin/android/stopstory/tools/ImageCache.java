package pl.velvilin.android.stopstory.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The frames grabbed for the picker's gallery, keyed by gallery position; one per process. A
 * frame chosen into the comics is locked, since its drawable is shown in the strip of chosen
 * frames, and cleanUp keeps it; a frame chosen twice is locked twice and stays locked until
 * both copies leave the comics.
 */
public class ImageCache {
	/**
	 * Made when the class loads, so getInstance needs no lock.
	 */
	private static final ImageCache mInstance = new ImageCache();
	
	/**
	 * Frames this close to the last position laid out stay in cleanUp, since the gallery's views
	 * around it still draw their bitmaps.
	 */
	private static final int ON_SCREEN_RANGE = 3;
	
	private final Map<Integer, BitmapDrawable> mImages = new HashMap<Integer, BitmapDrawable>();
	/**
	 * How many times each locked frame is locked.
	 */
	private final Map<Integer, Integer> mLocked = new HashMap<Integer, Integer>();
	/**
	 * -1 before any position is set, so with ON_SCREEN_RANGE 3 cleanUp keeps ids 0 to 2.
	 */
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
		Integer count = mLocked.get(id);
		mLocked.put(id, count == null ? 1 : count + 1);
	}
	
	public synchronized void unlock(int id) {
		Integer count = mLocked.get(id);
		// Unlocking a frame that is not locked does nothing; the count never drops below one.
		if(count == null || count == 1)
			mLocked.remove(id);
		else
			mLocked.put(id, count - 1);
	}
	
	/**
	 * Drops and recycles every frame that is neither locked nor near the position on screen.
	 */
	public synchronized void cleanUp() {
		Iterator<Map.Entry<Integer, BitmapDrawable>> it = mImages.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, BitmapDrawable> entry = it.next();
			int id = entry.getKey();
			// E.g. with current id 10, ids 7 to 13 stay whether locked or not.
			if(mLocked.containsKey(id) || Math.abs(id - mCurrentId) <= ON_SCREEN_RANGE)
				continue;
			
			recycle(entry.getValue());
			// Removing through the iterator keeps the walk over the map valid.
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
		// Recycling comes first, since clear drops the references that reach the bitmaps.
		clear();
	}
	
	private static void recycle(BitmapDrawable drawable) {
		Bitmap b = drawable.getBitmap();
		if(b != null)
			b.recycle();
	}
}
