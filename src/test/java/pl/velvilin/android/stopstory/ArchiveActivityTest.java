/*
 * Drives ArchiveActivity's list of saved comics folders under Robolectric. setUp mounts external
 * storage and makes AsyncTasks run inline, so only the main looper's posted results stay pending
 * until the test idles it. The tests delete a folder through the context menu and its confirmation
 * dialog, and show a folder with a truncated comics.xml as an error row. They also check that a
 * recycled row shows the folder it was last bound to, even when an earlier load finishes later.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.velvilin.android.stopstory.SaveActivityTest.folder;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.tools.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveActivityTest {

	/** ArchiveActivity's DELETE_ID. */
	private static final int DELETE_ID = 2;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs each AsyncTask's background work on the calling thread, so only the delivery posted
		// to the main looper waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ListView openArchive() {
		ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		// Lets the posted work from loading the list finish before the list view is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return archive.getListView();
	}

	@Test
	public void deleteFromMenuRemovesFolder() {
		SaveActivityTest.saved("Gone");
		ListView list = openArchive();
		ArchiveActivity archive = (ArchiveActivity) list.getContext();
		final View row = list.getChildAt(0);
		// A plain RoboMenuItem carries no menu info, so the override supplies
		// AdapterContextMenuInfo for row 0, position 0, id 0.
		archive.onContextItemSelected(new RoboMenuItem(DELETE_ID) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		// Deletion waits for the confirmation dialog's positive button. The idle then lets the
		// list refresh.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(folder("Gone").exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void brokenComicsXmlShowsErrorRow() throws IOException {
		File broken = folder("Broken");
		assertTrue(broken.mkdirs());
		FileWriter w = new FileWriter(new File(broken, "comics.xml"));
		// The XML is cut off in an attribute. The row must still show the folder name, with the
		// error string in place of the date.
		w.write("<comics name=\"Broken\" date=");
		w.close();

		View row = openArchive().getChildAt(0);
		assertEquals("Broken", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(row.getContext().getString(R.string.archive_item_error),
				((TextView) row.findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void rowsStillLoadingKeepToTheirOwnEntry() throws IOException {
		SaveActivityTest.saved("Kept");
		File loading = folder("Loading");
		assertTrue(loading.mkdirs());
		// Loading is made one minute newer than Kept, and the assertions below expect it at
		// position 0 with Kept at position 1.
		assertTrue(loading.setLastModified(folder("Kept").lastModified() + 60000));
		ListView list = openArchive();
		ArchiveActivity archive = (ArchiveActivity) list.getContext();
		Adapter adapter = list.getAdapter();

		// A fresh row is tapped while its preview loads: nothing opens yet.
		archive.onRowPressed(adapter.getView(0, null, list));
		assertNull(shadowOf(archive).getNextStartedActivity());

		// A shown row is recycled for the loaded comics before its own preview comes back.
		View row = list.getChildAt(0);
		// The row is bound to position 0, then at once rebound to position 1. Both results wait
		// until the idle. The row must end up showing Kept, so the late result for position 0 is
		// not allowed to overwrite it.
		adapter.getView(1, adapter.getView(0, row, list), list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kept", ((TextView) row.findViewById(R.id.name)).getText().toString());
		@SuppressWarnings("unchecked")
		Pair<Comics, File> tag = (Pair<Comics, File>) row.getTag();
		// The row's tag pairs the loaded comics with its folder, and the folder has to be Kept's.
		assertEquals(folder("Kept"), tag.second);

		// A folder that is gone by the time its preview loads shows as broken.
		FileUtils.removeDir(loading);
		// Rebinding to position 0 after the folder is removed must show the folder name with the
		// error string instead.
		adapter.getView(0, row, list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loading", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(archive.getString(R.string.archive_item_error), ((TextView) row.findViewById(R.id.date)).getText().toString());
	}
}
