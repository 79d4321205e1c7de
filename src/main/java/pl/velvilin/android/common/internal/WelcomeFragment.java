/*
 * Shows the welcome layout with a single Next button and forwards its tap to the host activity
 * through WelcomeFragmentListener. onAttach refuses any host that does not implement that
 * interface and sets mListener before the view exists, so the click handler can always call it.
 */
package pl.velvilin.android.common.internal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import pl.velvilin.android.common.R;

public class WelcomeFragment extends Fragment {


	private WelcomeFragmentListener mListener;
	
	
	public static WelcomeFragment getInstance() {
		return new WelcomeFragment();
	}

	
	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof WelcomeFragmentListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a WelcomeFragmentListener.");
		}
		
		mListener = (WelcomeFragmentListener) activity;
		super.onAttach(activity);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_welcome, container, false);
		
		
		Button actionNext = (Button) view.findViewById(R.id.unipass_action_next);
		actionNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onNextClicked();
			}
		});
		
		return view;
	}
}
