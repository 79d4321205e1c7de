/*
 * Registration callback taking the entered fields plus a callback through which an already-used
 * email is reported.
 */
package pl.velvilin.android.common.internal.listeners;

public interface RegistrationFragmentListener {

	public static interface RegistrationErrorCallback {
		public void onEmailExists();
	}

	public void onRegister(String name, String email, String password, String confirmation,
			RegistrationErrorCallback callback);

}
