/*
 * Runs a Weibo sign-in through the UMeng share API and turns the resulting token into a stored
 * account connection. onCreate records any image sent with ACTION_SEND, fetches the connection
 * repository and factory, clears saved credentials, and clicks its own login button to start OAuth
 * at once. On an authorize callback, the token and user fields go into an account object that a
 * background task uses to sign up, build a connection from the returned grant, and add it to the
 * repository. The task returns RESULT_OK when no exception was recorded and the activity is in the
 * foreground; otherwise, and on auth error or cancel, the activity just finishes. A static flag,
 * set in onResume and onStop, tracks whether it is in the foreground.
 */
package com.jalnotix.android.activity.login;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncBaseActivity;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

public class WeiboLoginActivity extends AbstractAsyncBaseActivity  implements View.OnClickListener {

	protected static final String TAG = WeiboLoginActivity.class.getSimpleName();
	   
	// whether this activity is currently in the background
	public static Boolean inBackground = true;
	/**
	 * First shared image URI from an ACTION_SEND intent, taken from the data field or else the
	 * first ClipData item; null otherwise.
	 */
	private Uri mShareUri;
	/**
	 * Set once a connection is stored; any task started after that does nothing in the background.
	 */
	private boolean isSocialMediaLoggedin = false;
	private boolean isTwitterLoggedin = false;
	private ProgressDialog progressDialog;
	private Button mLoginButton;
	private UMShareAPI mUmShareApi;
	private ConnectionRepository connectionRepository;

	/**
	 * Filled by the auth listener. Only name, email, service provider, id and token go to signup.
	 */
	private class SocialMediaAccount {
		private String token;
		private String secret;
		private String expire;
		private String name;
		private String id;
		private String phone;
		private String email;
		private ServiceProvider serviceProvider;
	}

	/**
	 * A new instance is made for each authorize callback, since an AsyncTask can run only once.
	 */
	private class CreateSocialMediaConnectionTask extends AsyncTask<Void, Void, Void> {
		private SocialMediaAccount socialMediaAccount;
		private Exception exception;
		
		CreateSocialMediaConnectionTask(SocialMediaAccount account) {
			socialMediaAccount = account;
		}
		@Override
		protected void onPreExecute() {
			try {
				// Any failure to show the dialog is swallowed so the task still runs.
				showProgressDialog(getString(R.string.login_fragment_activity_login_progress_dialog_message));
			}
			catch (Exception e) {	}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isSocialMediaLoggedin) {
				if (socialMediaAccount != null) {
					String baseurl = getString(R.string.base_uri);
					AccessGrant accessGrant;
					try {
						// A null or empty user name is sent as "default". This network call runs
						// off the main thread.
						accessGrant = SignupUtil.signupUserWithToken(baseurl, 
								TextUtils.isEmpty(socialMediaAccount.name) ? "default" : socialMediaAccount.name,
								socialMediaAccount.email,
								socialMediaAccount.serviceProvider,
								socialMediaAccount.id,
								socialMediaAccount.token);

						// A null grant leaves exception null, so onPostExecute still takes the
						// RESULT_OK path.
						if (accessGrant != null) {
							Connection<PantoOperations> pantoConnection = null;
							try {
								// connectionFactory is assigned in onCreate; a failure to create
								// the connection is recorded and makes onPostExecute just finish.
								pantoConnection = connectionFactory.createConnection(accessGrant);
							}
							catch (RuntimeException e) {
								exception = e;
							}
							catch (Exception e) {
								exception = e;
							}
							if (pantoConnection != null) {
								try {
									// A duplicate or any other failure here is swallowed: the flag
									// stays false but exception stays null.
									connectionRepository.addConnection(pantoConnection);
									isSocialMediaLoggedin = true;
								}
								catch (DuplicateConnectionException e) {

								}
								catch (Exception e) {

								}
							}
						}
					} catch (ScopeException e) {
						exception = e;
					}
				}
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        try {
	        	dismissProgressDialog();
			}
			catch (Exception e) {

			}
	        
			// When the activity is in the foreground and no error occurred, RESULT_OK is returned.
			// Otherwise it only finishes, so the caller
			// sees the default result.
			if (exception == null && !isActivityInBackground()) {
				startScope();
			}
			else {
	        	/* Kill current activity */
	        	finish();
	        }
	    }
	}
	
	private UMAuthListener mAuthListener = new UMAuthListener() {

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			// Only action 0 is handled. Keys missing from the callback map give null fields
			// through Map.get.
			switch (action) {
			case 0: { // authorize
				SocialMediaAccount userBean = new SocialMediaAccount();
				userBean.token = data.get("access_token");
				userBean.secret = "";
				userBean.expire = data.get("expires_in");
				userBean.name = data.get("userName");
				userBean.id = data.get("uid");
				userBean.phone = "";
				userBean.email = "";
				// Marks the account as coming from the WB provider for signup.
				userBean.serviceProvider = ServiceProvider.WB;
				startCreateSocialMediaConnectionAsyncTask(userBean);
			}
			break;
			default:
				break;
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// The activity finishes without setResult, so the caller gets RESULT_CANCELED.
			finish();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		//hide the action bar
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
			actionBar.hide();

		Intent intent = getIntent();
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_SEND)) {
				String type = intent.getType();
				if (type != null && type.startsWith("image/")) {
					if (intent.getData() != null) {
						// Handle the case where ACTION_SEND is sent through the ‘data’ field of the Intent
						mShareUri = intent.getData();
					}
					else {
						// Handle the case where ACTION_SEND is sent through the ClipData
						ClipData clipData = intent.getClipData();
						if (clipData != null && clipData.getItemCount() > 0) {
							mShareUri = clipData.getItemAt(0).getUri();
						}
					}
				}
			}
		}

		// Both the repository and the factory must be set before the login click below, because
		// the background task relies on them.
		connectionRepository = getApplicationContext().getConnectionRepository();
		connectionFactory = getApplicationContext().getPantoConnectionFactory();

        setContentView(R.layout.social_media_login_activity_layout);

        mLoginButton = (Button) findViewById(R.id.weibo_login_button);
        mLoginButton.setOnClickListener(this);
        mUmShareApi = UMShareAPI.get(this);
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("JalnoTixPrefsFile", MODE_PRIVATE);
		// Credentials saved in this preferences file are cleared before a new login.
		AmazonSharedPreferencesWrapper.clearCredentials(sharedPreferences);

		// Starts OAuth at once, with no user tap. It must come after mUmShareApi is assigned,
		// because onClick uses it.
		mLoginButton.performClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.weibo_login_button:

				// The authorization result comes back through onActivityResult and then reaches
				// mAuthListener.
				mUmShareApi.doOauthVerify(this, SHARE_MEDIA.SINA, mAuthListener);
				break;
			default:
				break;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static, so it is shared by every instance of this activity.
        inBackground = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
    }
	
    @Override
	public void onBackPressed() {
            super.onBackPressed();
		
            // The transition runs after super.onBackPressed has begun finishing the activity.
            ScopeUtils.backwardTransitionNormal(WeiboLoginActivity.this);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through onBackPressed so the backward transition runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// forward the result to the share API so the auth callback fires
		mUmShareApi.onActivityResult(requestCode, resultCode, data);
	}

	private void startScope() {
		try {
			/* Kill current activity */
			Intent _result = new Intent();
			// Extra read by the caller; only RESULT_OK carries it.
			_result.putExtra("WeiboLoginActivitySuccessResult", 0);
			
			// Set the result
			setResult(RESULT_OK, _result);
			finish();
			
			// Exceptions from building the result or finishing are swallowed.
			ScopeUtils.noTransition(WeiboLoginActivity.this);
		}
		catch (Exception e) {
			
		}
	}

	public static boolean isActivityInBackground()  {
		return inBackground;
	}
	
	/**
	 * Forwards an ACTION_SEND image to the login screen, taking the URI from EXTRA_STREAM, not
	 * from the data field or ClipData as onCreate does.
	 */
	private void showMainLoginScreen() {
		Intent login_screen = new Intent(this, LoginFragmentActivity.class);
		
        // pass a shared image on to the login screen
       Intent receivedIntent = getIntent();
       // getIntent() is dereferenced here, so it must be non-null.
       String receivedAction = receivedIntent.getAction();
       String receivedType = receivedIntent.getType();
       
        if (receivedAction != null && receivedAction.equals(Intent.ACTION_SEND)) {
            // handle this intent  
        	login_screen.setAction(receivedAction);
        	 if (receivedType != null && receivedType.startsWith("image/")) {
            	login_screen.setType(receivedType);

                Uri receivedUri = (Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (receivedUri != null) {
                    login_screen.setData(receivedUri);
                    login_screen.putExtra(android.content.Intent.EXTRA_STREAM, receivedUri);
                }
             }
        }
        
        //pass the back transisition flag
        login_screen.putExtra("BackwardTransition", true);

        // The activity finishes before the login screen starts, so it is not left on the back
        // stack.
        finish();
    	startActivity(login_screen);
    	
        ScopeUtils.backwardTransitionNormal(WeiboLoginActivity.this);
	}
	
	private void startCreateSocialMediaConnectionAsyncTask(SocialMediaAccount socialMediaAccount) {
		CreateSocialMediaConnectionTask asyncTask = new CreateSocialMediaConnectionTask(socialMediaAccount);
		asyncTask.execute();
	}
}
