/*
 * Handles WeChat callbacks and turns a successful WeChat authorization into an app login. The
 * WeChat API built in onCreate, and fed each new intent in onNewIntent, calls onResp. For an
 * ERR_OK response, the auth code is exchanged for an access token by getAccessToken, which chains
 * into getUserInfo. getUserInfo builds a SocialMediaAccount and runs
 * CreateSocialMediaConnectionTask, which signs up and stores a Panto connection. Each step does
 * its network work in an AsyncTask and starts the next step from onPostExecute on the main thread,
 * so the callbacks fix the order. Response, HTTP, JSON and sign-up failures show a toast and go
 * back, while the static inBackground flag decides whether a finished login opens the main tabs.
 */
package com.dalsanix.tujia.wxapi;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.activity.AbstractAsyncBaseActivity;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.HttpRequest;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dalsanix.tujia.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

/**
 * This is the entry class for WeChat app
 *
 */
public class WXEntryActivity extends AbstractAsyncBaseActivity implements IWXAPIEventHandler {
	protected static final String TAG = WXEntryActivity.class.getSimpleName();

	private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	// Panto connection repository
	private ConnectionRepository connectionRepository;

	/**
	 * Set once a Panto connection is stored; while it is true, doInBackground skips sign-up, so a
	 * repeated task on this instance does nothing.
	 */
	private boolean isSocialMediaLoggedin = false;

	/**
	 * Holder for the WeChat identity built in getUserInfo; the sign-up task passes its name,
	 * email, service provider, id and token to SignupUtil.
	 */
	private class SocialMediaAccount {
		private String token;
		private String secret;
		private String id;
		private String phone;
		private String email;
		private String name;
		private String expire;
		private ServiceProvider serviceProvider;
	}

	@SuppressWarnings("unused")
	private Button wechatLogin;
	private Uri mShareUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // getActionBar returns null when the theme has no action bar, so hiding is guarded.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.hide();
        }
		
		// Deal with SEND intention
		Intent wxIntent = getIntent();
		if (wxIntent != null && wxIntent.getAction() != null) {
			if (wxIntent.getAction().equals(Intent.ACTION_SEND)) {
				String type = getIntent().getType();
				// Only image shares are captured: the URI comes from getData first, then from the
				// first ClipData item, e.g. a share of two images keeps only the first.
				if (type.startsWith("image/")) {
		        	if (wxIntent.getData() != null) {
		        		mShareUri = wxIntent.getData();
		        	} else {
				        ClipData clip =  wxIntent.getClipData();
				        if (clip != null && clip.getItemCount() > 0) {
				            ClipData.Item item = clip.getItemAt(0);
				            mShareUri = item.getUri();
				        }
		        	}
				}
			}
		}

		// Both must be set before any WeChat response arrives, because the sign-up task later uses
		// the repository and the factory.
		connectionRepository = getApplicationContext().getConnectionRepository();
		connectionFactory = getApplicationContext().getPantoConnectionFactory();
		
		// The third argument true asks the WeChat SDK to check the app signature.
		api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_api_key), true);
		
		// Dispatches the launching intent to onReq or onResp on this activity; this must follow
		// createWXAPI, since api is null until then.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		inBackground = false;
	}

	/**
	 * Static and shared by every instance: true from onStop until the next onResume, and true
	 * before any instance resumes; the sign-up task reads it to avoid opening the main screen from
	 * the background.
	 */
	public static Boolean inBackground=true;
	@Override
	public void onStop() {
		super.onStop();
		inBackground = true;
	}

	public static boolean isActivityInBackground() {
		return inBackground;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The error paths in onResp and the tasks call this to leave with the app's backward
		// transition.
		ScopeUtils.backwardTransitionNormal(WXEntryActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key through onBackPressed so the custom transition also applies, and
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent keeps getIntent current for a reused instance before WeChat parses the new
		// intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are ignored, since the switch has only a default case.
		switch (req.getType()) {
		default:
			break;
		}
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		
		Log.d(TAG, "Weichat response: " + (resp == null ? "null" : resp.errStr));
		
		if (resp != null) {
			// Cancel and deny each show their own toast and leave; ERR_OK starts the token
			// exchange; any other code shows the unknown-error toast.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				// User canceled action
				ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_cancel), WXEntryActivity.this.getBaseContext());
				onBackPressed();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				// User denied authority
				ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_deny), WXEntryActivity.this.getBaseContext());
				onBackPressed();
				break;
			case BaseResp.ErrCode.ERR_OK:
				// User authorized session
				try {
					// The cast assumes an OK response comes from an auth request; any other
					// response type throws ClassCastException, caught below, which leaves without
					// a toast.
					String code = ((SendAuth.Resp) resp).code;
					
					// Get access-token via post request
					this.getAccessToken(code);
				} catch (Exception e) {
					e.printStackTrace();
					onBackPressed();
				}

				
				break;
			default:
				// Unknown error code
				ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_unknown), WXEntryActivity.this.getBaseContext());
				onBackPressed();
				break;
			}
		} else {
			ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_unknown), WXEntryActivity.this.getBaseContext());
			onBackPressed();
			return;
		}
	}

	/**
	 * Exceptions from launching the main screen are swallowed, leaving this activity open.
	 */
	private void startScope() {
		try {
	        Intent it = new Intent();
	        it.setClass(WXEntryActivity.this, TabMainActivity.class);
	        // Starts TabMainActivity as the root of a new, cleared task, so back cannot return to
	        // this callback screen.
	        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(it);
			finish();
			ScopeUtils.noTransition(WXEntryActivity.this);
		} catch (Exception e) {
		}
	}

	/**
	 * Called from onPostExecute, so execute runs on the main thread as AsyncTask requires.
	 */
	private void startCreateSocialMediaConnectionAsyncTask(SocialMediaAccount account) {
		CreateSocialMediaConnectionTask asyncTask = new CreateSocialMediaConnectionTask(account);
		asyncTask.execute();
	}

	/**
	 * Signs the WeChat user up with the backend, turns the returned AccessGrant into a Panto
	 * connection and stores it, with a progress dialog shown meanwhile. Errors are kept in
	 * exception and handled in onPostExecute on the main thread.
	 */
	private class CreateSocialMediaConnectionTask extends AsyncTask<Void, Void, Void> {
		private Exception exception;
		private SocialMediaAccount account;

		CreateSocialMediaConnectionTask(SocialMediaAccount account) {
			this.account = account;
		}

		@Override
		protected void onPreExecute() {
			try {
				// Dialog failures are swallowed so they cannot stop the login.
				showProgressDialog(getString(R.string.login_fragment_activity_login_progress_dialog_message));
			} catch (Exception e) {

			}
		}
		
		@Override
        protected Void doInBackground(Void... params) {
			
    		// With a connection already stored or no account, no work is done and onPostExecute
    		// proceeds as on success.
    		if (isSocialMediaLoggedin == false && account != null) {
    			String baseurl = getString(R.string.base_uri);
    			
    			try {
    				// The openid is sent as the id and the WeChat access token as the token; a
    				// ScopeException ends the task early with the error recorded.
    				AccessGrant accessGrant = SignupUtil.signupUserWithToken(baseurl,
    															account.name, 
    															account.email, 
    															account.serviceProvider, 
    															account.id, 
    															account.token);
    				// Get Panto-Connection with access-grant
    				if (accessGrant != null) {
    					Connection<PantoOperations> pantoConnection = null;
    					try {
    						pantoConnection = connectionFactory.createConnection(accessGrant);
    					} catch (RuntimeException e) {
    						exception = e;
    					} catch (Exception e) {
    						exception = e;
    					}
    					// A null grant or a failed createConnection leaves pantoConnection null,
    					// so nothing is stored; only the failed create records an error, so a null
    					// grant still goes on to startScope.
    					if (pantoConnection != null) {
    						// add connection to the repository
    						try {
    							// A DuplicateConnectionException is ignored and leaves
    							// isSocialMediaLoggedin false; other add failures are recorded.
    							connectionRepository.addConnection(pantoConnection);
    							isSocialMediaLoggedin = true;
    						} catch (DuplicateConnectionException e) {
    							// Connection already exists in the repository
    						} catch (Exception e) {
    							exception = e;
    						}
    					}
    				}
    			} catch (ScopeException e) {
    				// Exception occurs in getting access grant from scope central service
    				exception = e;
    				return null;
    			}
    		} else {
    			return null;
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
			
    		// Any recorded error shows the unknown-error toast and goes back instead of
    		// continuing.
    		if (exception != null) {
    			ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_unknown), WXEntryActivity.this.getBaseContext());
    			WXEntryActivity.this.onBackPressed();
    			return;
    		}

    		// If the activity stopped during sign-up, e.g. the user switched apps, it only
    		// finishes without opening the main tabs.
    		if (isActivityInBackground() == false) {
    			// continue to Start Scope
    			WXEntryActivity.this.startScope();
    		} else {
    			finish();
    		}
			    		
        };
	}

	/**
	 * POSTs appid, secret, code and grant_type to the oauth2 access_token endpoint, then passes
	 * openid, token and expiry to getUserInfo on the main thread.
	 */
	public void getAccessToken(final String code) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void[] params) {
		        JSONObject result = null;
				
				// The base URL can be replaced through the jalnotix.backend system property and is
				// the WeChat API host otherwise.
				String urlString = System.getProperty("jalnotix.backend", "https://api.weixin.qq.com") + "/sns/oauth2/access_token";
				
				try {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("appid", getString(R.string.wechat_app_api_key));
					data.put("secret", getString(R.string.wechat_app_api_secret));
					data.put("code", code);
					data.put("grant_type", "authorization_code");
					
					result = new HttpRequest(urlString).preparePost().withData(data).sendAndReadJSON();
				} catch (Exception e) {
					
				}
				
				// Any request failure is swallowed and gives null, which onPostExecute reports as
				// the access-token error.
				return result;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (result != null) {
					try {
						// getString throws JSONException for a missing key, e.g. a reply without
						// openid, which leads to the parse-error toast.
						final String openId = result.getString("openid");
						final String accessToken = result.getString("access_token");
						// getString turns a numeric value into its text, e.g. 7200 becomes "7200".
						final String expiresIn = result.getString("expires_in");
						
						// Get weichat user info with access-token
						getUserInfo(openId, accessToken, expiresIn);
					} catch (JSONException e) {
						ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_parse_access_token), WXEntryActivity.this.getBaseContext());
						WXEntryActivity.this.onBackPressed();
					}
				} else {
					ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_access_token), WXEntryActivity.this.getBaseContext());
					WXEntryActivity.this.onBackPressed();
				}
			}
		}.execute();
	}
	
	/**
	 * Fetches the WeChat profile with the token and openid, then records WeChat as the login type
	 * and starts the sign-up task.
	 */
	public void getUserInfo(final String openId, final String accessToken, final String expiresIn) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void[] params) {
		        
				JSONObject result = null;
				String urlString = System.getProperty("jalnotix.backend", "https://api.weixin.qq.com") + "/sns/userinfo";
				
				try {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("access_token", accessToken);
					data.put("openid", openId);
					
					result = new HttpRequest(urlString).preparePost().withData(data).sendAndReadJSON();
				} catch (Exception e) {
					
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				
				if (result != null) {
					try {
						// Only the nickname is read; a reply without it goes to the parse-error
						// toast before any preference is written.
						final String name = result.getString("nickname");
						
						// 更新登录方式为微信
				        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WXEntryActivity.this);
						// commit writes synchronously on the main thread, and the login type stays
						// stored even if the later sign-up fails.
						sp.edit().putInt("login_type", ScopeConstants.Login_WeChat).commit();

						// Secret, phone and email are empty strings, and the openid serves as the
						// account id.
						SocialMediaAccount socialMediaAccount = new SocialMediaAccount();
						socialMediaAccount.token = accessToken;
						socialMediaAccount.secret = "";
						socialMediaAccount.expire = expiresIn;
						socialMediaAccount.name = name;
						socialMediaAccount.id = openId;
						socialMediaAccount.phone = "";
						socialMediaAccount.email = "";
						socialMediaAccount.serviceProvider = ServiceProvider.WC;
						WXEntryActivity.this.startCreateSocialMediaConnectionAsyncTask(socialMediaAccount);
						
						
					} catch (JSONException e) {
						ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_parse_user_info), WXEntryActivity.this.getBaseContext());
						WXEntryActivity.this.onBackPressed();
					}
				} else {
					ScopeUtils.toast(getString(R.string.login_register_fragment_wechat_errcode_user_info), WXEntryActivity.this.getBaseContext());
					WXEntryActivity.this.onBackPressed();
				}
			}
		}.execute();
	}
}
