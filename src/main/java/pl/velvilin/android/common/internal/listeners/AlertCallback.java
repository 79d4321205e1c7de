package pl.velvilin.android.common.internal.listeners;

/**
 * Notified when an alert closes, with no result passed back.
 */
public interface AlertCallback {
	
	public void onClose();

}
