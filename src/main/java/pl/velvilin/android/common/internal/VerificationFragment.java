/*
 * Shows the verification screen and lets the user ask the host, through
 * VerificationFragmentListener, to resend the link. getInstance keeps the given email in the
 * arguments. The resend button passes that same email to onVerificationLinkResend on every tap, so
 * repeated taps repeat the same request.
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
import pl.velvilin.android.common.internal.listeners.VerificationFragmentListener;

public class VerificationFragment extends Fragment {

	public static final String PARAM_EMAIL = "pl.velvilin.android.common.param.email";
	
	private VerificationFragmentListener mListener;
	
	/**
	 * The email is stored as given, so a null here reaches the listener as null.
	 */
	public static VerificationFragment getInstance(String savedEmail) {
		VerificationFragment fragment = new VerificationFragment();
				
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_EMAIL, savedEmail);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof VerificationFragmentListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a VerificationFragmentListener.");
		}
		
		mListener = (VerificationFragmentListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_verification, container, false);
		
		Button resendLink = (Button) view.findViewById(R.id.unipass_btn_link_send);
		resendLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read from the arguments at tap time, so the value is kept when the framework
				// re-creates the fragment.
				mListener.onVerificationLinkResend(getArguments().getString(PARAM_EMAIL));
			}
		});
		
		return view;
	}

}
