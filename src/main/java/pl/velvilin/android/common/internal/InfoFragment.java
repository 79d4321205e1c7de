/*
 * Shows a full-screen translucent dialog with one text message and an OK button, and reports back
 * to the host through InfoFragmentListener. getInstance stores a string resource id in the
 * arguments, and onCreateView resolves it with getString and fills the text view. Tapping OK
 * dismisses the dialog and calls onInfoAccepted. Cancelling the dialog does the same, so the host
 * sees a single outcome either way.
 */
package pl.velvilin.android.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pl.velvilin.android.common.R;
import pl.velvilin.android.common.internal.listeners.InfoFragmentListener;

public class InfoFragment extends DialogFragment {

	public static final String PARAM_CONTENT = "pl.velvilin.android.common.param.content";
	
	private InfoFragmentListener mListener;
	
	/**
	 * Use this factory rather than the constructor, since onCreateView reads the id from the
	 * arguments and they would be null otherwise.
	 */
	public static InfoFragment getInstance(int contentId) {
		InfoFragment fragment = new InfoFragment();
				
		Bundle bundle = new Bundle();
		bundle.putInt(PARAM_CONTENT, contentId);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof InfoFragmentListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a InfoFragmentListener.");
		}
		
		mListener = (InfoFragmentListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_info, container, false);
				
		String content = getString(getArguments().getInt(PARAM_CONTENT));
		
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(content);
		
		Button accept = (Button) view.findViewById(R.id.unipass_btn_ok);
		accept.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// The original arguments bundle is passed back with the credentials that the host
				// put in it.
				mListener.onInfoAccepted(getArguments());
			}
		});
		
		return view;
	}
	
	
	/**
	 * A back press or other cancellation ends the dialog without OK, yet it is reported as
	 * acceptance with the same arguments bundle.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onInfoAccepted(getArguments());
	}
	
	
	/**
	 * The dialog only supplies the window style; its content comes from onCreateView.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
	}
}
