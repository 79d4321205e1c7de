package pl.velvilin.android.common.internal.listeners;

/**
 * Notified when the user leaves an alert for the settings, with no result passed back.
 */
public interface AlertCallback {
	
	public void onClose();

}
