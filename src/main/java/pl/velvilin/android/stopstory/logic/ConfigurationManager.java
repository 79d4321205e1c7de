/*
 * Application subclass reached through the static getInstance that holds the current comics, the
 * help-shown flags and two feature flags. It saves a comics as an XML file plus one PNG per frame
 * in its own directory under the app folder, and lists those directories newest first. It loads in
 * two steps: loadComicsPreview reads the XML and frame 0's image, and loadComics then fills in the
 * other frames. Each frame image is looked up as frame-<id>.png, then frame-<id>.jpg.
 */
package pl.velvilin.android.stopstory.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.norvavel.asoape.xml.binding.BindingContext;
import fr.norvavel.asoape.xml.binding.Marshaller;
import fr.norvavel.asoape.xml.binding.Unmarshaller;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.tools.FileUtils;

public class ConfigurationManager extends Application {
	
	/**
	 * Set by both the constructor and onCreate, so getInstance returns null only before the
	 * Application object exists.
	 */
	private static ConfigurationManager mInstance;
	
    public static ConfigurationManager getInstance() {
        return mInstance;
    }
	
	@Override
	public void onCreate(){
		super.onCreate();
		mInstance = this;
	}
	
	public ConfigurationManager(){
		mInstance = this;
	}
		
	public static final int HELP_TYPE_FRAME_PICKER = 0;
	public static final int HELP_TYPE_EFFECTS = 1;
	public static final int HELP_TYPE_SHARE = 2;
	
	private static final String TAG = "ConfigurationManager";
	
	private static final String PREFS_HELP = "stopstory_help_";
	
	/**
	 * Tri-state: null means not yet set, and clearLocalStorage returns both flags to null.
	 */
	private Boolean mContestActive = null;
	private Boolean mAcademicsModeActive = null;
	private Comics mComics;
	
	// returns true only the first time a given help type is queried
	public boolean isShowHelp(Context context, int type){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Keys are the prefix plus the type number, for example stopstory_help_1 for
		// HELP_TYPE_EFFECTS; a missing key reads as true.
		boolean ret = prefs.getBoolean(
					PREFS_HELP + type, true);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_HELP + type, false);
		editor.commit();
		return ret;
	}
	
	/**
	 * Removing the three help keys makes each help show once more.
	 */
	public void clearLocalStorage(Context context){
		PreferenceManager
		.getDefaultSharedPreferences(context).edit()
		.remove(PREFS_HELP + HELP_TYPE_FRAME_PICKER)
		.remove(PREFS_HELP + HELP_TYPE_EFFECTS)
		.remove(PREFS_HELP + HELP_TYPE_SHARE)
		.commit();
		
		mContestActive = null;
		mAcademicsModeActive = null;
	}
	
	public Boolean isContestActive(){
		return mContestActive;
	}
	
	public void setContestActive(boolean b){
		mContestActive = b;
	} 
	
	public Boolean isAcademicsModeActive(){
		return mAcademicsModeActive;
	}
	
	public void setAcademicsModeActive(boolean b){
		mAcademicsModeActive = b;
	}
	
	public Comics getComics() {
		return mComics;
	}
	
	/**
	 * When a different comics replaces the held one, the old comics' frames from index 1 on are
	 * recycled; frame 0 is left alone, and passing the same object recycles nothing.
	 */
	public void setComics(Comics comics){
		Comics c = mComics;
		if (c != null && c != comics) {
			for(int i=1; i<c.getFramesCount(); i++){
				Frame frame = c.getFrame(i);
				frame.recycle();
			}
		}
		this.mComics = comics;
	}

	/**
	 * Once a comics exists, no new object is made: the held one is recycled in place and returned,
	 * so every holder of that reference sees the reset.
	 */
	public Comics createNewComics() {
		final Comics comics;
		if (mComics == null){
			comics = new Comics();
			mComics = comics;
		}
		else{
			mComics.recycle();
			comics = mComics;
		}
		return comics;
	}

	public static final int COMICS_WIDTH = 320;
	public static final int COMICS_HEIGHT = 180;
	
	/**
	 * Shrinks but never enlarges, keeping at least 320x180. A bitmap narrower than 16:9 scales by
	 * width: 640x480 gives 5760 < 7680, so the scale is 0.5 and the result is 320x240. Otherwise
	 * it scales by height: 1920x1080 gives 180/1080 and a 320x180 result. A scale of 1 or more
	 * returns a same-size copy.
	 */
	public static Bitmap scaleToComicsSize(Bitmap bitmap){
		final int srcWidth = bitmap.getWidth();
		final int srcHeight = bitmap.getHeight();
		final float scale;
		if (srcWidth*9 < srcHeight*16){
			scale = COMICS_WIDTH/(float)srcWidth;
		} else {
			scale = COMICS_HEIGHT/(float)srcHeight;
		} 
		if(scale >= 1){
			return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
		} else {
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, m, true);
		}
	}

	private static final String DATA_FILE_NAME = "comics.xml"; 
	private static final String FRAME_FILE_NAME_PREFIX = "frame-";
	private static final String FRAME_FILE_NAME_EXT = ".png";
	private static final String FRAME_FILE_NAME_EXT_ALT = ".jpg";  
	
	/**
	 * Saves mComics, which must be set. It reuses the directory name from an earlier save or
	 * builds a unique one from the comics name, and stores the name on the comics only after every
	 * write succeeds. Each failure logs, calls delete on the comics directory and returns false.
	 */
	public boolean saveComics(){
		final Comics comics = mComics;
		File root = new File(FileUtils.buildExternalDirectoryPath());
		if (!FileUtils.ensureDirectoryExists(root)){
			Log.d(TAG, "Appliacation root directory does not exists and cannot be created");
			return false;
		}
		final String name = comics.getDirectoryName() != null? 
				comics.getDirectoryName() : FileUtils.buildUniqueDirectoryName(root, comics.getName());
		File comicsRoot = new File(root, name);
		if (!FileUtils.ensureDirectoryExists(comicsRoot)){
			Log.d(TAG, "Comics root directory does not exists and cannot be created");
			return false;
		}

		final String xml; 
		try {
			final BindingContext context = new BindingContext();
			context.add(Comics.class);
			context.add(Frame.class);
			context.add(Effect.class);
			Marshaller marshaller = context.createMarshaller();
			StringWriter w = new StringWriter();
			marshaller.marshall(comics, w);
			xml =  w.getBuffer().toString(); 
		} catch (Exception e) {
			Log.d(TAG, "Error while marshaling data xml", e);
			comicsRoot.delete();
			return false;
		}
		
		try {
			File data = new File(comicsRoot, DATA_FILE_NAME);
			data.createNewFile();
			FileWriter fw = new FileWriter(data);
			try {
				fw.append(xml);
				fw.flush();
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "Error while writing to xml file", e);
			comicsRoot.delete();
			return false;
		}
		
		// A comics flagged as loaded rewrites only its XML; no frame images are written again.
		if (comics.isLoaded()) return true;
		
		try {
			for(Frame frame : comics.getFrames()){
				// A frame without an unfiltered drawable gets no file. Each saved image is first
				// passed through scaleToComicsSize and is then written as PNG.
				BitmapDrawable drawable = frame.getUnfilteredDrawable();
				if (drawable == null) continue;
				File f = new File(comicsRoot, FRAME_FILE_NAME_PREFIX+frame.getId()+FRAME_FILE_NAME_EXT);
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);					
				Bitmap bitmap = drawable.getBitmap();
				Bitmap scaledBitmap = scaleToComicsSize(bitmap);
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				// Only the scaled result is recycled here; the frame's own bitmap stays in use.
				if (scaledBitmap != bitmap) scaledBitmap.recycle();
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "Error while saving frames", e);
			comicsRoot.delete();
			return false;
		}
		
		comics.setDirectoryName(name);
		return true;
	}

	/**
	 * Returns null when the app folder is missing or is not a directory; the temp subfolder is
	 * never listed.
	 */
	public File[] getComicsRoots() {
		File root = new File(FileUtils.buildExternalDirectoryPath());
		if (!root.exists()) return null;
		if (!root.isDirectory()) return null;
		FileFilter filter = new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && !"temp".equals(pathname.getName());
			}
		};
		File[] files = root.listFiles(filter);
		// newest first
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				// Taking Long.signum of the long difference keeps large time gaps from flipping
				// sign, as a narrowing cast could.
				return Long.signum(object2.lastModified() - object1.lastModified());
			}
		});
		return files;
	}

	/**
	 * Loads the metadata and only frame 0's image. A missing or corrupt XML, or a directory that
	 * cannot be listed, yields an empty comics that still carries its directory name.
	 */
	public Comics loadComicsPreview(Context context, File comicsRootPath) {
		if (comicsRootPath == null || !comicsRootPath.exists()) return null;
		final File[] xmls = comicsRootPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().equals(DATA_FILE_NAME);
			}
		});
		// Zero or several matches, or a listing that fails, give an empty comics.
		if (xmls == null || xmls.length != 1){
			Comics comics = new Comics();
			comics.setDirectoryName(comicsRootPath.getName());
			return comics;
		} 
		
		final FileInputStream fis;
		try {
			fis = new FileInputStream(xmls[0]);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Error while opening input stream. File not exists.", e);
			return null;
		}
		
		Comics comics;
		try {
			final BindingContext bindingContext = new BindingContext();
			bindingContext.add(Comics.class);
			bindingContext.add(Frame.class);
			bindingContext.add(Effect.class);
			Unmarshaller unmarshaller = bindingContext.createUnmarshaller();
			comics = (Comics) unmarshaller.unmarshall(fis);
			comics.setDirectoryName(comicsRootPath.getName());
		} catch (Exception e) {
			Log.d(TAG, "Error while loading comics data", e);
			comics = new Comics();
			comics.setDirectoryName(comicsRootPath.getName());
			return comics;
		} finally {
			closeQuietly(fis);
		}
		
		// The parsed comics must have a frame 0, whose id names the image file.
		final String frameName = FRAME_FILE_NAME_PREFIX+comics.getFrame(0).getId()+FRAME_FILE_NAME_EXT;
		File[] pngs = comicsRootPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().equals(frameName);
			}
		});

		if (pngs.length != 1){
			final String frameName2 = FRAME_FILE_NAME_PREFIX+comics.getFrame(0).getId()+FRAME_FILE_NAME_EXT_ALT;
			pngs = comicsRootPath.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().equals(frameName2);
				}
			});
			// With no image under either extension, the parsed comics is still returned, with its
			// filter type applied and no drawable on frame 0.
			if (pngs.length != 1) 
				{
				comics.applyFilterType();
				return comics;
				}
		}
		
		final FileInputStream fis1;
		try {
			fis1 = new FileInputStream(pngs[0]);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Error while opening input stream. File not exists.", e);
			return null;
		}
		
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), fis1);
		closeQuietly(fis1);
		comics.getFrame(0).setDrawable(drawable);			
		comics.applyFilterType();
		return comics;
	}

	/**
	 * Skips frames that already hold a drawable, such as frame 0 after loadComicsPreview, so it
	 * completes a preview load. A frame with no image file stays empty, while a file that cannot
	 * be opened ends the method before applyFilter runs.
	 */
	public void loadComics(Context context, Comics comics, File comicsRootPath) {
		for(final Frame f : comics.getFrames()){
			if (f.getDrawable() != null) continue;
			final String frameName = FRAME_FILE_NAME_PREFIX+f.getId()+FRAME_FILE_NAME_EXT;
			File[] pngs = comicsRootPath.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().equals(frameName);
				}
			});
			if (pngs.length != 1) {
				final String frameName2 = FRAME_FILE_NAME_PREFIX+f.getId()+FRAME_FILE_NAME_EXT_ALT;
				pngs = comicsRootPath.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && pathname.getName().equals(frameName2);
					}
				});
				if (pngs.length != 1) continue;
			}
			final FileInputStream fis;
			try {
				fis = new FileInputStream(pngs[0]);
			} catch (FileNotFoundException e) {
				Log.d(TAG, "Error while opening input stream. File not exists.", e);
				return;
			}
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), fis);
			closeQuietly(fis);
			f.setDrawable(drawable);
		}
		comics.applyFilter();
	}

	private static void closeQuietly(FileInputStream fis) {
		try {
			fis.close();
		} catch (IOException e) {
			Log.d(TAG, "Error while closing input stream.", e);
		}
	}

	/**
	 * A null comics counts as deleted. A missing app folder or a null directory name, as with a
	 * never-saved comics, returns false. A missing comics directory returns true without
	 * recycling.
	 */
	public boolean deleteComics(Comics comics) {
		if (comics == null) return true;
		File root = new File(FileUtils.buildExternalDirectoryPath());
		if (!root.exists()) return false;
		if (!root.isDirectory()) return false;
		String name = comics.getDirectoryName();
		if (name == null) return false;
		File comicsRootPath = new File(root, name);
		if (comicsRootPath.exists()){
			FileUtils.removeDir(comicsRootPath);
			comics.recycle();
		}
		return true;
	}
}
