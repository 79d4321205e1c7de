/*
 * Checks the launch path and the menu: PreloaderActivity must wait before emptying the temp folder
 * and starting MenuActivity, and the about button must start AboutActivity. Time passes only
 * through Robolectric's paused main looper.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.velvilin.android.stopstory.tools.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void launchEmptiesTempFolderAndOpensMenuAfterDelay() throws Exception {
		File temp = FileUtils.getTempDir();
		// mkdirs makes sure the folder exists, so createNewFile can place the file there.
		temp.mkdirs();
		File leftover = new File(temp, "leftover.png");
		assertTrue(leftover.createNewFile());

		PreloaderActivity preloader = Robolectric.buildActivity(PreloaderActivity.class).setup().get();
		// At 1900 ms the delay has not yet run: nothing has started and the file is still there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(preloader).getNextStartedActivity());
		assertTrue(leftover.exists());

		// Another 100 ms, 2000 ms in total, runs the delayed step, which deletes the file and
		// starts the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(preloader).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(leftover.exists());
	}

	@Test
	public void aboutButtonOpensAboutScreen() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.btn_about).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		// Builds the about screen from the intent it was started with, so a crash in its setup
		// fails the test.
		Robolectric.buildActivity(AboutActivity.class, next).setup();
	}
}
