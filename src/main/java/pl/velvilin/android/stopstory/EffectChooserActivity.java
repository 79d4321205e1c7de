/*
 * Shows four variants of the balloon or cloud effect named in the TYPE extra and returns the
 * chosen one as a result. Any value other than "balloon", including a missing extra, shows the
 * cloud images. The returned type is the incoming type, an underscore, and the pressed view's tag.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class EffectChooserActivity extends Activity {
	
	/**
	 * Key for both the incoming kind and the returned full type.
	 */
	public static final String TYPE = "type";
	
	private ImageView mEffectLT;
	private ImageView mEffectRT;
	private ImageView mEffectLB;
	private ImageView mEffectRB;
	
	private String mType;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect_chooser);
		
		mEffectLT = (ImageView) findViewById(R.id.effect_lt);
		mEffectRT = (ImageView) findViewById(R.id.effect_rt);
		mEffectLB = (ImageView) findViewById(R.id.effect_lb);
		mEffectRB = (ImageView) findViewById(R.id.effect_rb);
		
		mType = getIntent().getStringExtra(TYPE);
		if ("balloon".equals(mType)) {
			mEffectLT.setImageResource(R.drawable.effect_balloon_lt);
			mEffectRT.setImageResource(R.drawable.effect_balloon_rt);
			mEffectLB.setImageResource(R.drawable.effect_balloon_lb);
			mEffectRB.setImageResource(R.drawable.effect_balloon_rb);
		} else {
			mEffectLT.setImageResource(R.drawable.effect_cloud_lt);
			mEffectRT.setImageResource(R.drawable.effect_cloud_rt);
			mEffectLB.setImageResource(R.drawable.effect_cloud_lb);
			mEffectRB.setImageResource(R.drawable.effect_cloud_rb);
		}
	}

	/**
	 * Called when effect button is pressed. Passes pressed effect 
	 * type in result extras.
	 * 
	 * @param view
	 */
	public void onEffectPressed(View view)
	{
		// With type balloon and a view tagged lt the result is balloon_lt, which EffectActivity
		// reads under EFFECT_CHOOSER_ACTION.
		String suffix = "_" + view.getTag();
		Intent data = new Intent();
		data.putExtra(TYPE, mType + suffix);
		setResult(RESULT_OK, data);
		finish();
	}	
}
