/*
 * Shows the about layout, and onScreenPressed closes it as the back key would.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
	}
	
	public void onScreenPressed(View view) {
		onBackPressed();
	}
}
