/*
 * Shows a help screen built from up to two image resource ids and one text resource id passed as
 * intent extras, hiding each image whose id is absent or 0; any tap closes it.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity {
	public static final String ICON = "ICON_ID";
	public static final String ICON_2 = "ICON_2_ID";
	public static final String TEXT = "TEXT_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		
		Intent intent = getIntent();
		int iconId = intent.getIntExtra(ICON, 0);
		int icon2Id = intent.getIntExtra(ICON_2, 0);
		int textId = intent.getIntExtra(TEXT, 0);
		
		ImageView icon = (ImageView) findViewById(R.id.icon);
		ImageView icon2 = (ImageView) findViewById(R.id.icon2);
		TextView text = (TextView) findViewById(R.id.text);
		
		if(iconId == 0) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setImageResource(iconId);
		}
		
		if(icon2Id == 0) {
			icon2.setVisibility(View.GONE);
		} else {
			icon2.setImageResource(icon2Id);
		}
		
		text.setText(textId);
	}
	
	/**
	 * Bound from the layout, so a tap anywhere acts like Back.
	 */
	public void onScreenPressed(View view) {
		onBackPressed();
	}
}
