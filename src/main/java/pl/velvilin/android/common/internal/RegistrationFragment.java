/*
 * Collects a name, an email and two password entries and checks them locally. Only when every
 * check passes are the values given to the host through RegistrationFragmentListener, together
 * with this fragment as the RegistrationErrorCallback. validate marks each failing field with an
 * error message and moves focus to the first one that failed. If the host later finds the email
 * already taken, onEmailExists flags the email field.
 */
package pl.velvilin.android.common.internal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.velvilin.android.common.R;
import pl.velvilin.android.common.internal.listeners.RegistrationFragmentListener;
import pl.velvilin.android.common.internal.listeners.RegistrationFragmentListener.RegistrationErrorCallback;

public class RegistrationFragment extends Fragment implements RegistrationErrorCallback {
	
	/**
	 * Passwords shorter than this fail validate; one of exactly 8 characters passes.
	 */
	private static final int MINIMUM_PASSWORD_LENGTH = 8;
	
	private RegistrationFragmentListener mListener;
	
	private EditText mEmail;
	private EditText mName;
	private EditText mPass;
	private EditText mPass2;
	
	
	public static RegistrationFragment getInstance() {
		return new RegistrationFragment();
	}
	

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof RegistrationFragmentListener)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a RegistrationFragmentListener.");
		}
		
		mListener = (RegistrationFragmentListener) activity;
		super.onAttach(activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unipass_fragment_registration, container, false);
		
		mName = (EditText) view.findViewById(R.id.unipass_registration_name_edit);
		mEmail = (EditText) view.findViewById(R.id.unipass_registration_mail_edit);
		mPass = (EditText) view.findViewById(R.id.unipass_registration_pass_edit);
		mPass2 = (EditText) view.findViewById(R.id.unipass_registration_pass2_edit);
		
		View register = view.findViewById(R.id.unipass_register_btn);
		register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (validate()) {
					mListener.onRegister(mName.getText().toString(),
										mEmail.getText().toString(), 
										mPass.getText().toString(), 
										mPass2.getText().toString(), 
										RegistrationFragment.this);		
				} 
			}
		});

		return view;
	}
	
	
	/**
	 * Runs every check without returning early, so each bad field shows its error at once. The
	 * valid flag also guards focus: a password field takes focus only while no earlier check has
	 * failed. Example: a well-formed email with password and confirmation both 'abc12' (5
	 * characters) fails only the length check, so mPass gets the too-short error and focus, and
	 * false is returned.
	 */
	private boolean validate() {
		boolean valid = true;
		String email = mEmail.getText().toString();

		String password = mPass.getText().toString();
		String password2 = mPass2.getText().toString();

		if (email == null || "".equals(email)) {
			mEmail.setError(getString(R.string.unipass_msg_empty_email));
			mEmail.requestFocus();
			
			valid = false;
		}

		// An empty email also fails this pattern, so its empty-email error is replaced by the
		// invalid-email message.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mEmail.setError(getString(R.string.unipass_msg_invalid_email));
			mEmail.requestFocus();
			
			valid = false;
		}

		if (password == null || password.equals("")) {
			mPass.setError(getString(R.string.unipass_msg_no_password));
			if (valid) {
				mPass.requestFocus();
			}
			
			valid = false;
		}
		
		// An empty password reaches this check as well, so the too-short message replaces the
		// no-password one.
		if (password.length() < MINIMUM_PASSWORD_LENGTH) {
			mPass.setError(getString(R.string.unipass_msg_passwords_to_short));
			if (valid) {
				mPass.requestFocus();
			}   
			
			valid = false;
		}

		if (!password.equals(password2)) {

			mPass2.setError(getString(R.string.unipass_msg_passwords_dont_comply));
			if (valid) {
				mPass2.requestFocus();
			}
			
			valid = false;
		}

		return valid;
	}

	
	@Override
	public void onEmailExists() {
		// Posted so the error is set on the UI thread; selectAll lets the user overwrite the taken
		// address by simply typing.
		mEmail.post(new Runnable() {
			
			@Override
			public void run() {
				mEmail.setError(getString(R.string.unipass_msg_email_exists));
				mEmail.requestFocus();
				mEmail.selectAll();
			}
		});
	}
}
