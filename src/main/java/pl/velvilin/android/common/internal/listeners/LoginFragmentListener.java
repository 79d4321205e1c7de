/*
 * Callbacks for a login attempt and a password reminder; the attempt carries a callback for
 * reporting invalid credentials.
 */
package pl.velvilin.android.common.internal.listeners;

public interface LoginFragmentListener {

	public static interface LoginErrorCallback {
		public void onInvalidCredentials();
	}

	public void onLogin(String login, String password, LoginErrorCallback callback);

	public void onRemindPassword(String email);

}
