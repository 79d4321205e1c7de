package pl.velvilin.android.common.internal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * The spinner shown while a request runs. It is shown on the main thread and dismissed from the
 * request threads, also when it is not showing; neither throws.
 */
public class UnipassProgressDialog extends DialogFragment {

	/**
	 * Bound to the main looper so that dismiss, called from request threads, runs on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Set while the spinner is added or about to be; touched on the main thread only. */
	private boolean mShowing;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		return dialog;
	}

	/**
	 * Shows the spinner unless it is already showing. After the activity has saved its state
	 * nothing is shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		// Keeps the same fragment from being added a second time.
		if (mShowing) {
			return;
		}
		try {
			super.show(manager, tag);
			// Set only once show has returned, so a refused show leaves it false and a later
			// dismiss does nothing.
			mShowing = true;
		} catch (IllegalStateException stateSaved) {
			// the transaction cannot be committed any more
		}
	}

	/**
	 * Closes the spinner on the main thread; does nothing when it is not showing.
	 */
	@Override
	public void dismiss() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mShowing) {
					return;
				}
				mShowing = false;
				// the add transaction ran before this runnable; the activity may be gone since
				if (isAdded()) {
					// commitAllowingStateLoss lets the removal go through after the activity has
					// saved its state.
					getFragmentManager().beginTransaction().remove(UnipassProgressDialog.this)
							.commitAllowingStateLoss();
				}
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// cancelled by the user; a dialog closed by dismiss() is no longer this fragment's
		if (dialog == getDialog()) {
			// Cleared so that the next show adds the spinner again.
			mShowing = false;
		}
		super.onDismiss(dialog);
	}
}
