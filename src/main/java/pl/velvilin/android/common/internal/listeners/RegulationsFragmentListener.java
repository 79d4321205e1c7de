package pl.velvilin.android.common.internal.listeners;

public interface RegulationsFragmentListener {

	/**
	 * Receives the contact details entered with the regulations acceptance.
	 */
	public void onRegulationsAccepted(String name, String email, String phone);

	public void onRegulationsRejected();
	
}
