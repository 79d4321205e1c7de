/*
 * Base for edit screens that finish themselves when a broadcast with CLOSE_ACTIVITY_ACTION
 * arrives, so one broadcast closes every open instance of every subclass. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
 * CURRENT_FRAME is the intent-extra key for the frame index passed between screens.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class BaseEditActivity extends Activity {
	
	protected static final String CLOSE_ACTIVITY_ACTION = "pl.velvilin.android.stopstory.ACTION_CLOSE_SETUP";
	protected static final String CURRENT_FRAME = "currentFrame";
	
	private CloseBroadcastReceiver mCloseReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CLOSE_ACTIVITY_ACTION);
		mCloseReceiver = new CloseBroadcastReceiver();
		registerReceiver(mCloseReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCloseReceiver);
	}
	
	private class CloseBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
		
	}
	
}
