package pl.velvilin.android.common.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnipassProgressDialogTest {

    @Test
    public void showAndDismissNeverThrowWhateverTheState() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentManager manager = controller.get().getSupportFragmentManager();
        UnipassProgressDialog spinner = new UnipassProgressDialog();
        spinner.dismiss();
        ShadowLooper.idleMainLooper();

        spinner.show(manager, null);
        spinner.show(manager, null);
        ShadowLooper.idleMainLooper();
        assertTrue(spinner.getDialog().isShowing());

        // dismissed from a request thread, twice
        Thread request = new Thread(() -> {
            spinner.dismiss();
            spinner.dismiss();
        });
        request.start();
        request.join();
        ShadowLooper.idleMainLooper();
        assertFalse(spinner.isAdded());

        spinner.show(manager, null);
        ShadowLooper.idleMainLooper();
        assertTrue(spinner.getDialog().isShowing());
        controller.pause().saveInstanceState(new Bundle()).stop();
        spinner.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(spinner.isAdded());
        spinner.show(manager, null);
    }
}
