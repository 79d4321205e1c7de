package pl.velvilin.android.stopstory.tools;

import android.os.Environment;

import java.io.File;

/**
 * Files of the application on external storage: one folder for the application, one folder per
 * comics inside it and the "temp" folder for files that live only until the next start.
 */
public class FileUtils {

	private static final String APP_DIRECTORY_NAME = "StopStory";
	private static final String TEMP_DIRECTORY_NAME = "temp";

	/**
	 * Characters that a folder name may not hold on the storage's file systems.
	 */
	private static final String ILLEGAL_CHARACTERS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	/**
	 * @return the path of the application's folder on external storage
	 */
	public static String buildExternalDirectoryPath() {
		return new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY_NAME).getPath();
	}

	/**
	 * @return <code>true</code> when the directory is there or was made
	 */
	public static boolean ensureDirectoryExists(File dir) {
		// isDirectory is checked first, since mkdirs answers false for a folder already there.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * A folder name made from the comics' name that root does not hold yet: "name", then
	 * "name_1", "name_2" and so on.
	 */
	public static String buildUniqueDirectoryName(File root, String name) {
		// Each illegal character becomes one underscore, e.g. "a/b:c" gives "a_b_c".
		String base = name.replaceAll(ILLEGAL_CHARACTERS, "_");
		String unique = base;
		// "temp" is the temporary folder, never a comics
		for (int i = 1; TEMP_DIRECTORY_NAME.equals(unique) || new File(root, unique).exists(); i++) {
			// The suffix replaces the last one rather than stacking: "name_2", never "name_1_2".
			unique = base + "_" + i;
		}
		return unique;
	}

	/**
	 * Removes the folder and everything under it.
	 * 
	 * @return <code>true</code> when nothing of it is left
	 */
	public static boolean removeDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// The child's own result is not checked; anything left in it makes deleting
					// dir fail below.
					removeDir(f);
				} else {
					f.delete();
				}
			}
		}
		// Also true when the folder is already gone, e.g. when it never existed.
		return dir.delete() || !dir.exists();
	}

	/**
	 * @return 0 when external storage can be written, -1 when there is none, 1 when it is shared
	 *         with a computer over USB, 2 when it is read-only
	 */
	public static int isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return 0;
		}
		if (Environment.MEDIA_SHARED.equals(state)) {
			return 1;
		}
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return 2;
		}
		return -1;
	}

	/**
	 * @return the "temp" folder under the application's folder, made when missing
	 */
	public static File getTempDir() {
		File temp = new File(buildExternalDirectoryPath(), TEMP_DIRECTORY_NAME);
		// The result is dropped, so the path comes back even when the folder could not be made.
		ensureDirectoryExists(temp);
		return temp;
	}

	/**
	 * Deletes everything in the "temp" folder, keeping the folder.
	 */
	public static void emptyTempDir() {
		File[] files = new File(buildExternalDirectoryPath(), TEMP_DIRECTORY_NAME).listFiles();
		// Null when the folder is missing or cannot be listed; there is then nothing to empty.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				removeDir(f);
			} else {
				f.delete();
			}
		}
	}
}
