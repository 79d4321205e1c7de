package pl.velvilin.android.stopstory.tools;

import pl.velvilin.android.stopstory.comics.Comics;

/**
 * The archive's loaded comics previews by folder name, one cache for the whole process. The
 * previews hold bitmaps, so they are held softly and loaded again once collected.
 */
public class ComicsCache {

	private static ComicsCache mInstance;

	private final SoftReferenceHashTable<String, Comics> mPreviews = new SoftReferenceHashTable<String, Comics>();

	private ComicsCache() {
	}

	/**
	 * Synchronized so two threads asking first cannot each make an instance.
	 */
	public static synchronized ComicsCache getInstance() {
		if (mInstance == null) {
			mInstance = new ComicsCache();
		}
		return mInstance;
	}

	/**
	 * @return the preview loaded from the folder, or null when there is none
	 */
	public Comics get(String directoryName) {
		// Null also after the garbage collector dropped the preview, and the entry is then gone.
		return mPreviews.get(directoryName);
	}

	public void put(String directoryName, Comics comics) {
		mPreviews.put(directoryName, comics);
	}

	public void remove(String directoryName) {
		mPreviews.remove(directoryName);
	}
}
