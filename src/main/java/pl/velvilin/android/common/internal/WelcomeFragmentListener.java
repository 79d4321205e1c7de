/*
 * Callback that a WelcomeFragment host must implement to receive Next taps.
 */
package pl.velvilin.android.common.internal;

public interface WelcomeFragmentListener {

	public void onNextClicked();
}
