/*
 * Shows a splash screen that loads the FFmpeg and OpenCV native libraries through JavaCPP, then
 * opens the menu after a fixed delay. Before the menu starts, the delayed task empties the
 * temporary file directory.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.googlecode.javacpp.Loader;
import com.googlecode.javacv.cpp.avcodec;
import com.googlecode.javacv.cpp.avdevice;
import com.googlecode.javacv.cpp.avformat;
import com.googlecode.javacv.cpp.avutil;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.googlecode.javacv.cpp.swscale;

import pl.velvilin.android.stopstory.tools.FileUtils;

public class PreloaderActivity extends Activity {
	/**
	 * Static, so it lives for the whole process: later launches of this activity in the same
	 * process skip loading the native libraries again.
	 */
	private static boolean loaded = false;

	private long DELAY = 2000;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preload FFMPEG and OpenCV native libraries
		if (!loaded) {
			Loader.load(avcodec.class);
			Loader.load(avdevice.class);
			Loader.load(avformat.class);
			Loader.load(avutil.class);
			Loader.load(opencv_core.class);
			Loader.load(opencv_imgproc.class);
			Loader.load(swscale.class);
			loaded = true;
		}

		// The no-argument Handler uses the looper of the thread running onCreate, so the task runs
		// on the UI thread 2000 ms after creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FileUtils.emptyTempDir(); //czysci katalog temp z plikow tymczasowych

				Intent intent = new Intent(PreloaderActivity.this, MenuActivity.class);
				startActivity(intent);
			}
		}, DELAY);
	}
}
