/*
 * Shows the first sign-in screen with three choices and forwards each button tap to the host
 * activity through LoginMethodListener. onAttach checks that the host implements that interface
 * and keeps it in mListener. onCreateView inflates the layout, looks up the three buttons and
 * attaches their click handlers, which call mListener when tapped. The fragment holds no other
 * state, so what each choice leads to is decided by the host.
 */
package pl.velvilin.android.common.internal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import pl.velvilin.android.common.R;
import pl.velvilin.android.common.internal.listeners.LoginMethodListener;

public class BoardFragment extends Fragment {


	private LoginMethodListener mListener = null;

	private View sdzBtn;
	private View fbBtn;
	private View registerBtn;
	
	
	public static BoardFragment getInstance() {
		return new BoardFragment();
	}

	
	@Override
	public void onAttach(Activity activity) {
		// Failing before super.onAttach keeps the fragment from running with a host that could not
		// receive the click callbacks.
		if (!(activity instanceof LoginMethodListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a LoginMethodListener.");
		}
		
		mListener = (LoginMethodListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_board, container, false);
				
		sdzBtn = view.findViewById(R.id.unipass_board_sdz_btn);
		fbBtn = view.findViewById(R.id.unipass_board_fb_btn);
		registerBtn = view.findViewById(R.id.unipass_board_register_btn);
		
		// Must follow the findViewById calls, because the handlers are set on these fields; an id
		// missing from the layout would leave a field null and fail here.
		setBtnActions();
		
		return view;
	}
	
	
	private void setBtnActions() {
		
		sdzBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onLoginWithSDZ();
			}
		});
		
		fbBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onLoginWithFacebook();
			}
		});
		
		registerBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onRegisterSDZ();
			}
		});
	}
}
