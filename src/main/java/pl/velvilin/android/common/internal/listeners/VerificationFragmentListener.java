/*
 * Single callback asking for a verification link to be resent to an email.
 */
package pl.velvilin.android.common.internal.listeners;

public interface VerificationFragmentListener {

	public void onVerificationLinkResend(String email);
	
}
