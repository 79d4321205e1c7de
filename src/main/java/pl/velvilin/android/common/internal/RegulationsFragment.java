/*
 * Shows the registration terms as HTML in a full-screen translucent dialog and reports the user's
 * choice to the host through RegulationsFragmentListener. getInstance stores the name, email,
 * password and HTML text in the arguments, which hold them until the user decides. onCreateView
 * loads the HTML into a WebView. Accepting dismisses the dialog and passes the three stored values
 * to onRegulationsAccepted. Cancelling calls onRegulationsRejected with no values.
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
import android.webkit.WebView;
import android.widget.TextView;

import pl.velvilin.android.common.R;
import pl.velvilin.android.common.internal.listeners.RegulationsFragmentListener;

public class RegulationsFragment extends DialogFragment {

	/**
	 * PARAM_EMAIL and PARAM_CONTENT share their strings with VerificationFragment and
	 * InfoFragment. This causes no clash, because each fragment has its own arguments bundle.
	 */
	public static final String PARAM_EMAIL = "pl.velvilin.android.common.param.email";
	public static final String PARAM_NAME = "pl.velvilin.android.common.param.name";
	public static final String PARAM_PASS = "pl.velvilin.android.common.param.pass";
	public static final String PARAM_CONTENT = "pl.velvilin.android.common.param.content";
	
	private RegulationsFragmentListener mListener;
	
	/**
	 * Use this factory, since onCreateView and the accept handler read every value from the
	 * arguments and would fail on a fragment built with the constructor.
	 */
	public static RegulationsFragment getInstance(String name, String email, String pass, String content) {
		RegulationsFragment fragment = new RegulationsFragment();
				
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_EMAIL, email);
		bundle.putString(PARAM_CONTENT, content);
		bundle.putString(PARAM_PASS, pass);
		bundle.putString(PARAM_NAME, name);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof RegulationsFragmentListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a RegulationsFragmentListener.");
		}
		
		mListener = (RegulationsFragmentListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_dialog, container, false);
				
		String content = getArguments().getString(PARAM_CONTENT);
		
		WebView webView = (WebView) view.findViewById(R.id.unipass_webview);
		// The terms are shown as static HTML, so scripts in the content do not run.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		// Loaded with a base URL so that characters such as % and # in the terms are shown as
		// they are, not read as URL escapes; the encoding decodes non-ASCII text correctly.
		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		
		TextView accept = (TextView) view.findViewById(R.id.unipass_btn_accept);
		accept.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				mListener.onRegulationsAccepted(getArguments().getString(PARAM_NAME), getArguments().getString(PARAM_EMAIL), getArguments().getString(PARAM_PASS));
			}
		});
		
		return view;
	}
	
	
	/**
	 * A back press or other cancellation counts as rejection, and none of the stored values are
	 * passed back.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onRegulationsRejected();
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
	}
}
