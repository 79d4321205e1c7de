/*
 * Covers two ComicsDetailsActivity behaviours after SaveActivityTest.saved has written a comics
 * folder. One is deleting through the confirmation dialog, which removes the folder, finishes the
 * activity and opens the archive. The other is the frame gallery's adapter: a view reused for
 * another frame must hold only that frame's effects.
 */
package pl.velvilin.android.stopstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.velvilin.android.stopstory.SaveActivityTest.folder;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicsDetailsActivityTest {

	@Test
	public void deleteRemovesFolderAndGoesBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SaveActivityTest.saved("Doomed");
		// As after a first save: not from the archive, so going back opens it
		ComicsDetailsActivity details = Robolectric.buildActivity(ComicsDetailsActivity.class).setup().get();

		// null is passed as the view argument. The delete itself waits for the dialog's positive
		// button below.
		details.onDeletePressed(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(folder("Doomed").exists());
		assertTrue(details.isFinishing());
		// With no extras marking a start from the archive, finishing also starts ArchiveActivity.
		assertEquals(ArchiveActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recycledFrameViewShowsOnlyItsOwnEffects() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SaveActivityTest.saved("Recycled");
		ComicsDetailsActivity details = Robolectric.buildActivity(ComicsDetailsActivity.class).setup().get();
		Gallery gallery = (Gallery) details.findViewById(R.id.frame_gallery);
		Adapter adapter = gallery.getAdapter();

		// frame 0 holds a star, frame 1 a cloud
		View view = adapter.getView(1, adapter.getView(0, null, gallery), gallery);

		// One child means frame 0's star was cleared; keeping it next to frame 1's cloud would
		// give 2.
		assertEquals(1, ((ViewGroup) view.findViewById(R.id.effect_container)).getChildCount());
	}
}
