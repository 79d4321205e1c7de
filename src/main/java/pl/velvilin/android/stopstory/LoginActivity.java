/*
 * Configures the shared login screen to allow Facebook single sign-on and to name no target
 * activity after login.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;

import pl.velvilin.android.common.UnipassActivity;

public class LoginActivity extends UnipassActivity {
	
	@Override
	protected boolean isFacebookSingleSignOnEnabled() { return true; }

	@Override
	protected Class<? extends Activity> getTargetActivityClass() {
		return null;
	}
}
