/*
 * Launches the app's launcher activity under Robolectric with native graphics after
 * StandInServer.start(). It advances the main looper's clock past the preloader's delay and
 * follows the activity the preloader started. That activity is set up, its window is drawn into a
 * bitmap, and the bitmap is written as a PNG under target. The test asserts nothing; it only
 * prints which screen came up and where the picture is.
 */
package pl.velvilin.android.stopstory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start: launches the app as Android does, under Robolectric, with the stand-in server up,
 * and prints the screen that follows the preloader's delay. Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity preloader = Robolectric.buildActivity(PreloaderActivity.class, launcher).setup().get();
		// Moves the paused main looper's clock forward two seconds and runs every task due by
		// then, including the preloader's delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

		Intent next = shadowOf(preloader).getNextStartedActivity();
		// If the preloader started nothing within those two seconds, next is null and this line
		// throws.
		Class<? extends Activity> shown = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(shown, next).setup().get();
		View root = screen.getWindow().getDecorView();
		// ARGB_8888 with native graphics makes the drawn pixels real, so the PNG shows the
		// laid-out screen.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and mkdirs creates target when it is
		// missing.
		File png = new File("target", "start-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("On screen: " + next.getComponent().getShortClassName() + " (screenshot: " + png.getAbsolutePath() + ")");
	}
}
