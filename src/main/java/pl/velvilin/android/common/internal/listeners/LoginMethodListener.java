/*
 * Three no-argument callbacks, one for each sign-in or registration choice.
 */
package pl.velvilin.android.common.internal.listeners;

public interface LoginMethodListener {

	public void onLoginWithFacebook();

	public void onLoginWithSDZ();

	public void onRegisterSDZ();

}
