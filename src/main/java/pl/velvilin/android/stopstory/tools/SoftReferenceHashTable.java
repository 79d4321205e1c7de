package pl.velvilin.android.stopstory.tools;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * A table whose values are held by soft references, so the garbage collector may drop them when
 * memory runs low; get then answers null as for a key never put. Safe to use from several
 * threads.
 */
public class SoftReferenceHashTable<K, V> {

	/**
	 * Hashtable throws NullPointerException on a null key; a null value is stored but reads back
	 * as null, like a collected one.
	 */
	private final Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

	/**
	 * @return the value, or null when none was put or it has been collected
	 */
	public synchronized V get(K key) {
		SoftReference<V> ref = mTable.get(key);
		if (ref == null) {
			return null;
		}
		V value = ref.get();
		if (value == null) {
			// The dead entry is dropped so the table does not keep references to collected values.
			mTable.remove(key);
		}
		return value;
	}

	public synchronized void put(K key, V value) {
		// A later put for the same key replaces the old reference, collected or not.
		mTable.put(key, new SoftReference<V>(value));
	}

	public synchronized void remove(K key) {
		mTable.remove(key);
	}
}
