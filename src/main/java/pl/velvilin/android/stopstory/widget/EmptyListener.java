package pl.velvilin.android.stopstory.widget;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing; the dialog closes by itself.
 */
public class EmptyListener implements DialogInterface.OnClickListener {
	/**
	 * The button is ignored; every button given this listener only closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
