/*
 * Shows the email-and-password sign-in form and a forgot-password link, and runs each request on
 * an AsyncTask so the network call stays off the UI thread. Submitting reads both fields and logs
 * in through SignupUtil. The resulting grant goes to the host activity to store, and success is
 * reported through mCallback.onLogin. The forgot-password link sends the trimmed email to a reset
 * endpoint and toasts the outcome. Each action disables its control while its task runs and
 * re-enables it only on failure, so a second tap cannot start a duplicate request. The host must
 * be an AbstractAsyncFragmentActivity, because several steps cast getActivity() to it.
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncActivity;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;

import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;

public class LoginScopeFragment extends LoginFragment {
	    
	protected final static String TAG = LoginScopeFragment.class.getSimpleName();
	
	private EditText emailEditText;
	private Button submitButton;
	private ConnectionRepository mConnectRepo;
	
	private EditText username;
	private EditText password;
	private View mRootView;
	
	private TextView forgotPassword ;
	/**
	 * Caches the bottom edge of the forgot-password link; it stays 0 until onResume reads a
	 * positive value.
	 */
	private int bottomY = 0;
	
	protected PantoConnectionFactory connectionFactory;

	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_scope_fragment, container, false);
		// The repository and the connection factory both come from the host's application context;
		// a host of any other class makes these casts throw ClassCastException.
		mConnectRepo = ((AbstractAsyncFragmentActivity)getActivity()).getApplicationContext().getConnectionRepository();
		connectionFactory = ((AbstractAsyncFragmentActivity)getActivity()).getApplicationContext().getPantoConnectionFactory();
		mRootView = v.findViewById(R.id.fragment_root_view);
		submitButton = (Button) v.findViewById(R.id.loginauth);
		forgotPassword = (TextView)v.findViewById(R.id.forgot_password);
        emailEditText = (EditText)v.findViewById(R.id.email);
	        // username and emailEditText are bound to the same R.id.email view, so the reset
	        // request and the login read the same text.
	        username = (EditText)v.findViewById(R.id.email);
	        password = (EditText)v.findViewById(R.id.password);
	        
	        SpannableString content = new SpannableString(getString(R.string.login_scope_fragment_forgot_password));  
	        // The span runs from index 0 to the full length, so every character of the link text
	        // is underlined.
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        forgotPassword.setText(content);
	        
	        // typeface
	        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),  
	        		"HelveN.ttf");
	        submitButton.setTypeface(typeface);
	        
	        submitButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// disable button to prevent double-press
			    	submitButton.setEnabled(false);
			    	// The task re-enables the button only in its failure branch; after a
			    	// successful login it stays disabled.
			    	new FetchSecuredResourceTask().execute();
				}
			});
	        
	        /********************************************
	         * forgot password listener
	         *******************************************/
	        forgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Whitespace-only input counts as empty here, so "  " shows the missing-email
					// toast and sends nothing.
					if (emailEditText.getText().toString().trim().isEmpty()) {
						ScopeUtils.toast(getResources().getString(R.string.login_activity_reset_password_error_message_email_missing), mContext);
					} else {
						// The link is disabled before the task starts so repeated taps cannot
						// queue several reset requests; ResetPasswordTask turns it back on only
						// when the reset fails.
						forgotPassword.setEnabled(false);
						
						/********************************************
				         * Asynctask to request reset password
				         *******************************************/
				        new ResetPasswordTask().execute();
					}
				}
			});
	        
		    return v;
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    	if (mCallback != null) {
    		// Hands the root view to the host again each time the fragment resumes.
    		mCallback.onSetFragmentRootView(mRootView);
    	}
    	// getBottom() is 0 before the first layout pass, so the value is retried on each resume
    	// until a positive bottom is stored, and then it is kept.
    	if (bottomY <= 0) {
    		bottomY = forgotPassword.getBottom();
    	} 
    	InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    	// SHOW_IMPLICIT only hints that the keyboard should open on the email field, so the system
    	// may not show it.
    	imm.showSoftInput(username, InputMethodManager.SHOW_IMPLICIT);
    }
	
	@Override
    public void onPause() {
		super.onPause();
		// Hides the keyboard on leaving so it does not stay open over the next screen.
		hideKeyboard();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            // The home button is consumed here and does nothing.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void startMainActivity() {
		Intent intent = new Intent();
		intent.setClass(mContext, LoginFragmentActivity.class);
		
		if (mShareUri != null) {
			intent.setData(mShareUri);
			intent.putExtra(Intent.EXTRA_STREAM, mShareUri);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
		} 
		intent.putExtra("ForwardTransition", true);
		startActivity(intent);
		
		// Finishes the host so that the relaunched login activity replaces it.
		getActivity().finish();
	}
	
	@Override
	public View getRootView() {
		return mRootView;
	}
	
	@Override
	public int getBottomHeight() {
		// Reads the live position rather than bottomY, and returns 0 until the views are bound.
		return forgotPassword != null ? forgotPassword.getBottom() : 0;
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(username.getWindowToken(), 0); 
	}
	
private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
		
		private String email;
		
		@Override
		protected void onPreExecute() {
			// The email is read on the UI thread before the background work starts, because views
			// must not be touched from doInBackground.
			email = emailEditText.getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null result means the fragment was detached; onPostExecute then returns early as
			// well.
			if (getActivity() == null || !isAdded()) {
				return null;
			}
			return SignupUtil.resetPassword(getString(R.string.base_uri), email);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (getActivity() == null || !isAdded()) {
				return;
			}
			
			/********************************************
	         * show toast with the result; if failed, the forgot password link is enabled again
	         *******************************************/  
			if (result != null && result.equals(true)) {
				ScopeUtils.toast(getResources().getString(R.string.login_activity_reset_password_email_sent), mContext);
			} else {
				// Any result other than true, including a null from SignupUtil, shows the
				// email-not-found message and re-enables the link so the user can retry.
				ScopeUtils.toast(getResources().getString(R.string.login_activity_reset_password_error_message_email_not_exist), mContext);
				forgotPassword.setEnabled(true);
			}
		}

	}
	
	private class FetchSecuredResourceTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog;
		private String usernameText;
		private String passwordText;
		private String baseUrl;

		@Override
		protected void onPreExecute() {
			if (getActivity() != null && getActivity() instanceof AsyncActivity) {
				((AsyncActivity)getActivity()).showProgressDialog(getString(R.string.login_fragment_activity_login_progress_dialog_message));
			}
			// The field text and the base URI are captured on the UI thread; getString needs the
			// fragment to be attached, which doInBackground cannot rely on.
			usernameText = username.getText().toString();
			passwordText = password.getText().toString();
			baseUrl = getString(R.string.base_uri);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String baseurl = baseUrl;
			// A null grant makes the task report false.
			AccessGrant accessGrant = SignupUtil.login(baseurl, usernameText, passwordText);
			if (accessGrant != null) {
				if (getActivity() != null) {
					// The host stores the token, and its Boolean return becomes the task result.
					return ((AbstractAsyncFragmentActivity)getActivity()).connectAndStoreToken(accessGrant);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Activity activity = getActivity();
			// If the fragment has lost its activity, the result is dropped.
			if (activity == null) {
				return;
			}
			
			if (result != null && result.equals(true)) {
				if (mCallback != null) {
					mCallback.onLogin();
				}
			} else {
				submitButton.setEnabled(true);
				// The three messages are wrapped in HTML and then flattened with toString(), so
				// the tags drop out and each br becomes a line break in the toast.
				ScopeUtils.toast(Html.fromHtml("<center>"+getResources().getString(R.string.login_activity_error_message1) + "</center><br>"
								+ "<center>"+getResources().getString(R.string.login_activity_error_message2) + "</center><br>"
							    + "<center>"+getResources().getString(R.string.login_activity_error_message3) + "</center>").toString(), mContext);
			}
			// Dismissed after either outcome, matching the showProgressDialog call in
			// onPreExecute.
			if (activity instanceof AsyncActivity) {
				((AsyncActivity)activity).dismissProgressDialog();
			}
		}

	}
}
