package pl.velvilin.android.common.internal.listeners;

public interface RegulationsFragmentListener {

	/**
	 * Receives the registration data carried through the accepted regulations.
	 */
	public void onRegulationsAccepted(String name, String email, String password);

	public void onRegulationsRejected();
	
}
