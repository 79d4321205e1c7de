/*
 * Shows the email and password form and hands the typed values to the host through
 * LoginFragmentListener. The host also receives this fragment as the LoginErrorCallback, which it
 * uses to report bad credentials. onCreateView looks up the views, fills the email field with the
 * last email saved in the default shared preferences and then wires the buttons. When the host
 * calls onInvalidCredentials, the password field is cleared and focused so the user can type it
 * again.
 */
package pl.velvilin.android.common.internal;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.velvilin.android.common.R;
import pl.velvilin.android.common.UnipassActivity;
import pl.velvilin.android.common.internal.listeners.LoginFragmentListener;
import pl.velvilin.android.common.internal.listeners.LoginFragmentListener.LoginErrorCallback;

public class LoginFragment extends Fragment implements LoginErrorCallback {
	
	private LoginFragmentListener mListener;
	
	private EditText mMailEdit;
	private EditText mPassEdit;
	private View mLoginBtn;
	private View mForgotBtn;
	
	
	public static LoginFragment getInstance() {
		return new LoginFragment();
	}

	
	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof LoginFragmentListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a LoginFragmentListener.");
		}
		
		mListener = (LoginFragmentListener) activity;
		super.onAttach(activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_login, container, false);
				
		mMailEdit = (EditText) view.findViewById(R.id.unipass_login_mail_edit);
		mPassEdit = (EditText) view.findViewById(R.id.unipass_login_pass_edit);
		mLoginBtn = view.findViewById(R.id.unipass_login_btn);
		mForgotBtn = view.findViewById(R.id.unipass_login_forgot_btn);
		
		// get last email from preferences
		String lastEmail = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(UnipassActivity.PREFS_EMAIL, "");
		// When no email has been saved yet, the empty default leaves the field blank.
		mMailEdit.setText(lastEmail);
				
		setBehaviour();
		
		return view;
	}
	
	
	@Override
	public void onInvalidCredentials() {
		// View.post queues the change on the UI thread, so the host may call this from any thread;
		// an EditText must not be changed directly from another thread.
		mPassEdit.post(new Runnable() {
			
			@Override
			public void run() {
				mPassEdit.setText("");
				mPassEdit.requestFocus();
			}
		});
	}
	
	
	private void setBehaviour() {
		mForgotBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends whatever is in the email field, which may be empty; nothing is checked
				// here.
				mListener.onRemindPassword(mMailEdit.getText().toString());
			}
		});
		mLoginBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing this fragment lets the host report a failed login back through
				// onInvalidCredentials; both fields are sent without checks.
				mListener.onLogin(mMailEdit.getText().toString(), mPassEdit.getText().toString(), LoginFragment.this);
			}
		});
	}
}
