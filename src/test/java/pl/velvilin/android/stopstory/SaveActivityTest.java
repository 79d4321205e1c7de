/*
 * Saves comics through SaveActivity and reads them back through ArchiveActivity and
 * ComicsDetailsActivity, with native graphics so bitmaps keep real pixels. newComics installs a
 * comics in the ConfigurationManager singleton, which the activities then work on; saved writes
 * one directly through the manager. The tests check the files written under the comics' name, that
 * frames, effects, filter and rotation survive a reload, that renaming makes a copy, and that an
 * empty name and read-only storage raise alerts.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.comics.Rotation;
import pl.velvilin.android.stopstory.comics.SepiaFilter;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.FileUtils;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {

	/** Frame n is filled with COLOR + n. */
	static final int COLOR = 0xff336600;

	/**
	 * The same singleton that newComics fills; getComics returns whichever comics it loaded or
	 * saved last.
	 */
	private ConfigurationManager mManager;

	@Before
	public void setUp() {
		// Reset for each test because one test switches storage to read-only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The archive's previews load at once, so rows are filled when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mManager = ConfigurationManager.getInstance();
	}

	/** A new comics as the editing screens leave it: two frames, effects, sepia, a quarter turn. */
	static Comics newComics() {
		// createNewComics makes this the manager's current comics, which is why callers can ignore
		// the returned value and still have SaveActivity save it.
		Comics comics = ConfigurationManager.getInstance().createNewComics();
		for (int id = 0; id < 2; id++) {
			Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLOR + id);
			// Each frame's id equals its index, which the reload check in
			// savedComicsComesBackInArchiveAndDetails relies on.
			comics.addFrame(new Frame(new BitmapDrawable(b), id));
		}
		Effect star = new Effect(EffectViewFactory.EFFECT_STAR);
		// A negative top and a fractional scale check that the values come back unchanged, not
		// clamped or rounded.
		star.setLeft(30);
		star.setTop(-5);
		star.setScale(1.5f);
		comics.getFrame(0).addEffect(star);
		Effect cloud = new Effect(EffectViewFactory.EFFECT_CLOUD_LT);
		// The text holds the characters that XML markup reserves, so the round trip through
		// comics.xml must keep them as typed.
		cloud.setText("Hi <you> & \"me\"");
		comics.getFrame(1).addEffect(cloud);
		comics.setFilterType(SepiaFilter.TYPE);
		comics.setRotation(Rotation.ROTATION_90);
		return comics;
	}

	/** Saves a new comics under the name straight through the manager; it stays the current one. */
	static Comics saved(String name) {
		Comics comics = newComics();
		comics.setName(name);
		// A fixed date lets the rename test prove the original folder keeps its date while the
		// copy is saved.
		comics.setDate(new Date(1000000000000L));
		// saveComics returns false when it cannot save, which fails the calling test here.
		assertTrue(ConfigurationManager.getInstance().saveComics());
		return comics;
	}

	static File folder(String name) {
		// Each comics is saved in a folder named after it under the external directory.
		return new File(FileUtils.buildExternalDirectoryPath(), name);
	}

	private SaveActivity startSave(String name) {
		SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
		((EditText) save.findViewById(R.id.comics_name)).setText(name);
		return save;
	}

	@Test
	public void savedComicsComesBackInArchiveAndDetails() {
		newComics();
		SaveActivity save = startSave("Trip");
		// The saved date must be no earlier than this, so saving stamps the current time.
		long before = System.currentTimeMillis();
		save.findViewById(R.id.btn_save).performClick();
		// Runs what the click posted, including the toast and the start of the details screen.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(save.getString(R.string.save_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(ComicsDetailsActivity.class.getName(),
				shadowOf(save).getNextStartedActivity().getComponent().getClassName());
		assertTrue(save.isFinishing());
		// One comics.xml plus one PNG per frame, named by frame index.
		for (String file : new String[] { "comics.xml", "frame-0.png", "frame-1.png" }) {
			assertTrue(file, new File(folder("Trip"), file).isFile());
		}

		ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = archive.getListView();
		// The archive lists exactly one comics, the one just saved.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The click's start intent carries the choice to the details screen, which is then built
		// from it.
		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(archive).getNextStartedActivity();
		ComicsDetailsActivity details = Robolectric.buildActivity(ComicsDetailsActivity.class, intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Comics comics = mManager.getComics();
		assertEquals("Trip", ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertTrue(comics.getDate().getTime() >= before);
		// The archive row shows the date in the "d MMMM yyyy" pattern of the default locale,
		// upper-cased.
		assertEquals(new SimpleDateFormat("d MMMM yyyy").format(comics.getDate()).toUpperCase(),
				((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals(SepiaFilter.TYPE, comics.getFilterType());
		assertEquals(90f, comics.getRotation().getDegrees(), 0f);
		assertEquals(2, comics.getFramesCount());
		for (int id = 0; id < 2; id++) {
			Frame frame = comics.getFrame(id);
			assertEquals(id, frame.getId());
			// The unfiltered drawable is read because the sepia filter would change the pixel; the
			// point 160, 90 is the centre of a 320 by 180 frame.
			assertEquals(COLOR + id, frame.getUnfilteredDrawable().getBitmap().getPixel(160, 90));
			assertEquals(1, frame.getEffects().size());
		}
		Effect star = comics.getFrame(0).getEffects().get(0);
		assertEquals(EffectViewFactory.EFFECT_STAR, star.getType());
		assertEquals(30, star.getLeft());
		assertEquals(-5, star.getTop());
		assertEquals(1.5f, star.getScale(), 0f);
		assertEquals("Hi <you> & \"me\"", comics.getFrame(1).getEffects().get(0).getText());

		// The gallery shows the first frame's image with its effect over it
		View shown = ((Gallery) details.findViewById(R.id.frame_gallery)).getSelectedView();
		assertEquals(comics.getFrame(0).getDrawable(),
				((ImageView) shown.findViewById(R.id.image)).getDrawable());
		assertEquals(1, ((ViewGroup) shown.findViewById(R.id.effect_container)).getChildCount());
	}

	@Test
	public void renamingSavesCopyAndLeavesOriginal() {
		saved("Alpha");
		ComicsDetailsActivity details = Robolectric.buildActivity(ComicsDetailsActivity.class).setup().get();
		// Enters edit mode from the details screen; the null view argument is not used by this
		// path.
		details.onEditPressed(null);

		SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
		EditText name = (EditText) save.findViewById(R.id.comics_name);
		// SaveActivity fills the name field from the current comics.
		assertEquals("Alpha", name.getText().toString());
		name.setText("Beta");
		save.findViewById(R.id.btn_save).performClick();

		assertEquals(save.getString(R.string.save_completed), ShadowToast.getTextOfLatestToast());
		// The original folder is read back unchanged, with its name and fixed date, so saving
		// under a new name writes a copy in a new folder.
		Comics original = mManager.loadComicsPreview(save, folder("Alpha"));
		assertEquals("Alpha", original.getName());
		assertEquals(1000000000000L, original.getDate().getTime());
		Comics copy = mManager.loadComicsPreview(save, folder("Beta"));
		assertEquals("Beta", copy.getName());
		assertEquals(2, copy.getFramesCount());
		assertTrue(new File(folder("Beta"), "frame-1.png").isFile());
		// The copy becomes the current comics.
		assertEquals("Beta", mManager.getComics().getName());
	}

	@Test
	public void emptyNameAndReadOnlyCardGetTheirAlerts() {
		newComics();
		SaveActivity save = startSave("Trip");
		// Clears the name field, so saving must stop with the empty-name alert.
		save.onClearPressed(null);
		save.findViewById(R.id.btn_save).performClick();
		assertEquals(save.getString(R.string.save_name_empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) save.findViewById(R.id.comics_name)).setText("Trip");
		// With a name present the next check is storage: read-only storage must alert, and no
		// folder may be created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		save.findViewById(R.id.btn_save).performClick();
		assertEquals(save.getString(R.string.save_sd_read_only),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(folder("Trip").exists());
	}
}
