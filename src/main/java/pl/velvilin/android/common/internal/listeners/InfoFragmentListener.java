/*
 * Single callback that hands a Bundle to the listener on acceptance.
 */
package pl.velvilin.android.common.internal.listeners;

import android.os.Bundle;

public interface InfoFragmentListener {

	public void onInfoAccepted(Bundle bundle);

}
