/*
 * Signs a user in with QQ and registers that QQ identity with the server. UMShareAPI runs the
 * authorization, and a single listener handles both its result and the profile fetch that follows,
 * telling the two apart by the action code. The profile, token and expiry are packed into a
 * SocialMediaAccount and passed to a background task. That task signs up with the token, builds a
 * connection from the returned grant and stores it in the connection repository. The static
 * inBackground flag, set by the lifecycle callbacks, decides whether a finished task reports
 * success or just closes. The Tencent listener path fills the same account from the Tencent SDK
 * session instead.
 */
package com.jalnotix.android.activity.login;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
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
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

/**
 * Starts QQ OAuth through UMShareAPI as soon as it opens, then fetches the profile and signs up or
 * connects with the server. After that it finishes, with RESULT_OK when it succeeds in the foreground.
 */
public class QQLoginActivity extends AbstractAsyncBaseActivity {

	protected final static String TAG = QQLoginActivity.class.getSimpleName();

	private Button qqLogin;
	private UMShareAPI mUmApi;
	private String token_qq_auth;
	private String expries_time;
	private ProgressDialog progressDialog;
	private ConnectionRepository connectionRepository;


	/**
	 * Static, so every instance shares it: it starts true, becomes false in onResume and turns
	 * true again in onStop.
	 */
	public static Boolean inBackground = true;

	private BaseUiListener loginListener;
	private Tencent mTencent;
	private Uri mShareUri;
	/**
	 * Set once a connection is stored; any later run of the task then returns at once without
	 * contacting the server.
	 */
	private boolean isSocialMediaLoggedin = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUmApi = UMShareAPI.get( QQLoginActivity.this );


		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}


		Intent intent = getIntent();
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(Intent.ACTION_SEND)) {
			// Only image shares are kept: the intent's data URI is used first, and otherwise the
			// URI of the first ClipData item.
			if (intent.getType().startsWith("image/")) {// Handle single image being sent
				if (intent.getData() != null) {
					mShareUri = intent.getData();
				} else {
					ClipData clipData = intent.getClipData();
					if (clipData != null && clipData.getItemCount() > 0) {
						ClipData.Item item = clipData.getItemAt(0);
						mShareUri = item.getUri();
					}
				}
			}
		}


		connectionRepository = getApplicationContext().getConnectionRepository();
		connectionFactory = ((AbstractAsyncBaseActivity) this).getApplicationContext().getPantoConnectionFactory();

		setContentView(R.layout.social_media_login_activity_layout);
		qqLogin = (Button)findViewById(R.id.qq_login_button);
		qqLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		// Starts authorization right away in onCreate, without waiting for a tap.
		qqLogin.performClick();
	}

	@Override
	public void onResume() {
		super.onResume();
		QQLoginActivity.inBackground = false;
	}
	@Override
	public void onStop(){
		super.onStop();
		QQLoginActivity.inBackground = true;
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Runs after the default back handling so the backward transition animation applies to the
		// finish.
		ScopeUtils.backwardTransitionNormal(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key is routed through onBackPressed and consumed, so pressing it always
			// runs the transition.
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private UMAuthListener mAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			switch (action) {
				case 0: //授权完成
					// Held in fields until the profile callback arrives, which reads only
					// screen_name and openid from its own map.
					token_qq_auth = data.get("access_token");
					expries_time = data.get("expires_in");
					progressDialog = ProgressDialog.show(QQLoginActivity.this, "登陆", "正在获取用户信息", true);
					// Passes this same listener, so the profile result comes back through
					// onComplete with action 2.
					mUmApi.getPlatformInfo(QQLoginActivity.this, SHARE_MEDIA.QQ, this);//获取用户信息
					break;
				case 2: //获取个人用户信息成功
					SocialMediaAccount socialMediaAccount = new SocialMediaAccount();
					socialMediaAccount.token = token_qq_auth;
					socialMediaAccount.secret = "";
					socialMediaAccount.expire = expries_time;
					socialMediaAccount.name = data.get("screen_name");
					socialMediaAccount.id = data.get("openid");
					socialMediaAccount.phone = "";
					socialMediaAccount.email = "";
					socialMediaAccount.serviceProvider = ServiceProvider.QQ;
					startCreateSocialMediaConnectionAsyncTask(socialMediaAccount);
					// The dialog opened at action 0 is closed once the task has been started; the
					// task shows its own progress dialog.
					progressDialog.dismiss();
					break;

				default:
					break;
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// An error or cancellation at either step closes the activity without setting a
			// result.
			finish();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			finish();
		}

	};

	private void doLogin() {
		mUmApi.doOauthVerify(this, SHARE_MEDIA.QQ,mAuthListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so UMShareAPI can deliver the authorization outcome to
		// mAuthListener.
		mUmApi.onActivityResult(requestCode, resultCode, data);

	}



	private void startScope() {
		try {
			Intent _result = new Intent();
			// Marks success with RESULT_OK; the extra carries 0 as its value.
			_result.putExtra("QQLoginActivitySuccessResult", 0);
			setResult(RESULT_OK, _result);
			finish();
			// Suppresses the exit animation for this finish.
			ScopeUtils.noTransition(this);
		} catch (Exception e) {
		}
	}

	public static boolean isActivityInBackground() {
		return inBackground;
	}

	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object value) {
			JSONObject response = (JSONObject) value;
			doComplete(response);
		}

		/**
		 * Shows progress, applies the token and openid to the Tencent session, then requests the
		 * profile.
		 */
		protected void doComplete(JSONObject values) {
			progressDialog = ProgressDialog.show(QQLoginActivity.this, "登陆" , "正在获取用户信息", true);
			initOpenidAndToken(values);
			updateUserInfo();
		}

		@Override
		public void onError(UiError e) {
			finish();
		}

		@Override
		public void onCancel() {
			finish();
		}
	}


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
	 * Runs signup and connection storage off the UI thread; exception records a failure, and
	 * onPostExecute uses it to choose between startScope and finish.
	 */
	private class CreateSocialMediaConnectionTask extends AsyncTask<Void, Void, Void> {

		private SocialMediaAccount account;
		private Exception exception;

		CreateSocialMediaConnectionTask(SocialMediaAccount account) {
			this.account = account;
		}

		@Override
		protected void onPreExecute() {
			try {
				showProgressDialog(getString(R.string.login_fragment_activity_login_progress_dialog_message));
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the server work if a connection is already stored or no account was given;
			// onPostExecute then still reaches startScope when the activity is in the foreground.
			if (isSocialMediaLoggedin || account == null) {
				return null;
			}
			String baseurl = getString(R.string.base_uri);
			try {
				// Signs up or signs in with the QQ openid and token; a ScopeException from here is
				// recorded in exception.
				AccessGrant accessGrant = SignupUtil.signupUserWithToken(baseurl, account.name, account.email, account.serviceProvider, account.id, account.token);
				if (accessGrant != null) {
					Connection<PantoOperations> pantoConnection = null;
					try {
						// A failure to create the connection is recorded in exception, which sends
						// onPostExecute down the finish path.
						pantoConnection = QQLoginActivity.this.connectionFactory.createConnection(accessGrant);
					} catch (RuntimeException ex) {
						pantoConnection = null;
						exception = ex;
					} catch (Exception e) {
						pantoConnection = null;
						exception = e;
					}
					if (pantoConnection != null) {
						try {
							// A DuplicateConnectionException or any other failure here is ignored
							// and leaves exception null, so onPostExecute still treats the run as
							// successful.
							connectionRepository.addConnection(pantoConnection);
							isSocialMediaLoggedin = true;
						} catch (DuplicateConnectionException ex) {
						} catch (Exception e) {}
					}
				}
			} catch (ScopeException e) {
				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				dismissProgressDialog();
			} catch (Exception e) {
			}

			// On success in the foreground the result is RESULT_OK via startScope. Otherwise the
			// activity just finishes, so the caller gets the default RESULT_CANCELED.
			if (exception == null && !QQLoginActivity.isActivityInBackground()) {
				QQLoginActivity.this.startScope();
			} else {
				finish();
			}
		}

	}

	private void startCreateSocialMediaConnectionAsyncTask(SocialMediaAccount account) {
		CreateSocialMediaConnectionTask asyncTask = new CreateSocialMediaConnectionTask(account);
		asyncTask.execute();
	}

	private void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			// The session is updated only when all three values are non-empty; a missing key
			// throws JSONException, which is caught and leaves the session unchanged.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	private void updateUserInfo() {
		// The profile is requested only when a Tencent session exists and is valid.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					progressDialog.dismiss();
				}

				@Override
				public void onComplete(final Object response) {
					try {
						JSONObject obj = new JSONObject(response.toString());
						SocialMediaAccount socialMediaAccount = new SocialMediaAccount();
						socialMediaAccount.token = mTencent.getAccessToken();
						socialMediaAccount.secret = "";
						// getExpiresIn() is turned into a string to fit the account's expire
						// field.
						socialMediaAccount.expire = mTencent.getExpiresIn()+"";
						// optString yields an empty string when the response has no nickname.
						socialMediaAccount.name = obj.optString("nickname");
						socialMediaAccount.id =  mTencent.getOpenId();
						socialMediaAccount.phone = "";
						socialMediaAccount.email = "";
						socialMediaAccount.serviceProvider = ServiceProvider.QQ;
						startCreateSocialMediaConnectionAsyncTask(socialMediaAccount);
						progressDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {
					progressDialog.dismiss();
				}
			};
			UserInfo mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
}
