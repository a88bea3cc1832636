/*
 * Runs a Facebook sign-in as soon as the fragment is created, then registers the user with the
 * app's own server and stores the result as a local connection. The LoginManager callback receives
 * the token, and a Graph "me" request fetches the email. CreateFacebookConnectionTask then calls
 * SignupUtil with the profile, email and token, turns the returned AccessGrant into a Panto
 * connection and adds it to the application's ConnectionRepository. Two trackers keep mAccessToken
 * and mProfile current for that task. Cancel, error and a missing email finish the host activity
 * and open LoginFragmentActivity, and the end of the task does the same while the host is in the
 * foreground.
 */
package com.jalnotix.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.SignupUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

public class FacebookAndScopeLoginMainFragment extends Fragment {
    private final static String TAG = FacebookAndScopeLoginMainFragment.class.getSimpleName();
    private CallbackManager callbackManager;
    private AccessToken mAccessToken;
    /**
     * Written only by mProfileTracker, so it stays null until the tracker reports a profile; a
     * null value reaches the task and makes it skip sign-up.
     */
    private Profile mProfile;

    private PantoConnectionFactory pantoConnectionFactory;

    // Keep the current access token and profile up to date
    private ProfileTracker mProfileTracker;
    private AccessTokenTracker mAccessTokenTracker;

    /**
     * Set to true only after a connection is added to the repository. Because the instance is
     * retained, the flag outlives configuration changes, and any later run of the task returns at
     * once.
     */
    private boolean isLoggedin = false;
    private WeakReference<CreateFacebookConnectionTask> asyncTaskWeakRef;
    private ConnectionRepository connectionRepository;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repository and factory come from the MainApplication instance, so the connection is
        // stored in the application's repository rather than in this fragment.
        connectionRepository = ((MainApplication) getActivity().getApplicationContext()).getConnectionRepository();
        pantoConnectionFactory = ((MainApplication) getActivity().getApplicationContext()).getPantoConnectionFactory();
        // Keeps this instance across configuration changes, so onCreate does not run again on
        // rotation, and neither does the login request below.
        setRetainInstance(true);
        // Must run before the CallbackManager, trackers and LoginManager below are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        // Both trackers start tracking when constructed. onSuccess takes mAccessToken from the
        // LoginResult and reads mProfile from its field.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                       AccessToken currentAccessToken) {
                mAccessToken = currentAccessToken;
            }
        };

        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile,
                                                   Profile newProfile) {
                mProfile = newProfile;
            }
        };

        // The callback is registered before the login starts, so onActivityResult can route the
        // result to it.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        mAccessToken = loginResult.getAccessToken();
                        GraphRequest request = GraphRequest.newMeRequest(
                                mAccessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // When the response carries no JSON object, neither the
                                        // task nor any navigation starts, and the user stays on
                                        // this screen.
                                        if (object != null) {
                                            try {
                                                // getString throws JSONException when the response
                                                // has no email field; that path leaves for
                                                // LoginFragmentActivity without signing up.
                                                String email = object.getString("email");
                                                startCreateFacebookConnectionAsyncTask(mProfile, email);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                startMainActivity();
                                            }
                                        }
                                    }
                                });

                        // Facebook wants parameters!
                        Bundle parameters = new Bundle();
                        // email must be in this list because onCompleted reads it with getString.
                        parameters.putString("fields", "id,name,link,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        startMainActivity();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        startMainActivity();
                    }
                });
        // Passing the fragment makes the SDK start the login activity from it, so its result
        // arrives in this fragment's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The container's context is the host activity; onActivityResult casts it to
        // FacebookAndScopeLoginActivity, so this fragment must only be placed in that activity.
        mContext = container.getContext();
        View view = inflater.inflate(
                R.layout.facebook_login_activity_layout,
                container,
                false);
        return view;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must be forwarded for the LoginManager callback registered in onCreate to fire; handled
        // is true when the SDK recognised the request.
        boolean handled = callbackManager.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK. Any other result not handled by the callback manager closes the
        // host activity and opens the login screen.
        if (resultCode != Activity.RESULT_OK && !handled) {
            ((FacebookAndScopeLoginActivity) mContext).finish();
            // The transition override follows finish so that it applies to the closing animation;
            // the login screen is then started from this fragment.
            Intent login_screen = new Intent(mContext, LoginFragmentActivity.class);
            ((FacebookAndScopeLoginActivity) mContext).overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
            startActivity(login_screen);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAccessTokenTracker != null) {
            // Both trackers listen from construction until stopTracking, so they are stopped
            // together with the fragment.
            mAccessTokenTracker.stopTracking();
        }
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
        }

    }


    /**
     * Each call builds and starts a new task; a call made after a successful sign-up returns early
     * in doInBackground through isLoggedin.
     */
    private void startCreateFacebookConnectionAsyncTask(Profile profile, String email) {
        CreateFacebookConnectionTask asyncTask = new CreateFacebookConnectionTask(FacebookAndScopeLoginMainFragment.this, profile, email);
        asyncTaskWeakRef = new WeakReference<CreateFacebookConnectionTask>(asyncTask);
        asyncTask.execute();
    }

    /**
     * As an inner class it reads the fragment's mAccessToken, isLoggedin, pantoConnectionFactory
     * and connectionRepository directly; fragmentWeakRef is only checked in onPostExecute to see
     * whether the fragment is still reachable.
     */
    private class CreateFacebookConnectionTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<FacebookAndScopeLoginMainFragment> fragmentWeakRef;
        private Profile profile;
        private String email;
        private Exception exception;


        CreateFacebookConnectionTask(FacebookAndScopeLoginMainFragment fragment, Profile profile, String email) {
            fragmentWeakRef = new WeakReference<FacebookAndScopeLoginMainFragment>(fragment);
            this.profile = profile;
            this.email = email;

        }

        @Override
        protected void onPreExecute() {
            // Any failure here, such as a host that is not an AbstractAsyncFragmentActivity, is
            // swallowed, and the task runs without a dialog.
            try {
                if (getActivity() != null) {
                    ((AbstractAsyncFragmentActivity) getActivity()).showProgressDialog("Login to Scope ...");
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isLoggedin) {
                return null;
            }

            // All three inputs are required; if any is null nothing happens here, but
            // onPostExecute still navigates away.
            if (profile != null && email != null && mAccessToken != null) {
                // get from facebook
                String baseurl = getString(R.string.base_uri);
                String id = profile.getId();
                String name = profile.getName();
                String token = mAccessToken.getToken();

                Connection<PantoOperations> pantoConnection = null;

                try {
                    // SignupUtil contacts the server at base_uri with the Facebook user id and
                    // token; a null grant ends the work with nothing stored.
                    AccessGrant accessGrant = SignupUtil.signupUserWithToken(baseurl, name, email, ServiceProvider.FB, id, token);
                    if (accessGrant != null) {
                        try {
                            // Any exception from creating the connection leaves pantoConnection
                            // null, so nothing is stored and isLoggedin stays false.
                            pantoConnection = pantoConnectionFactory.createConnection(accessGrant);
                        } catch (RuntimeException rte) {

                        } catch (Exception e) {

                        }

                        if(pantoConnection!=null) {
                            try {
                                // A DuplicateConnectionException or any other failure here also
                                // leaves isLoggedin false.
                                connectionRepository.addConnection(pantoConnection);
                                isLoggedin = true;
                            } catch (DuplicateConnectionException dce) {

                            } catch (Exception e) {

                            }

                        }
                    }
                } catch (ScopeException e) {
                    // Kept in exception; onPostExecute proceeds the same way whether sign-up
                    // succeeded or not.
                    this.exception = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // Runs only while the fragment is still reachable; the dialog from onPreExecute is
            // dismissed with the same ignore-all error handling.
            if (this.fragmentWeakRef.get() != null) {
                try {
                    if (getActivity() != null) {
                        ((AbstractAsyncFragmentActivity) getActivity()).dismissProgressDialog();
                    }
                } catch (Exception e) {

                }
                // Navigation is skipped while FacebookAndScopeLoginActivity reports being in the
                // background, which leaves the host open.
                if (!FacebookAndScopeLoginActivity.isActivityInBackground()) {
                    startScope();
                }
            }
        }

    }


    /**
     * finish only schedules the close, so getActivity() is still usable for building the Intent;
     * errors are ignored.
     */
    private void startScope() {
        try {
            if (getActivity() != null) {
                getActivity().finish();
                Intent main = new Intent();
                main.setClass(getActivity(), LoginFragmentActivity.class);
                startActivity(main);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Takes the same route as startScope and is used for cancel, error and a missing email.
     */
    private void startMainActivity() {
        try {
            if (getActivity() != null) {
                getActivity().finish();
                Intent main = new Intent(getActivity(), LoginFragmentActivity.class);
                startActivity(main);
            }
        } catch (Exception e) {

        }
    }

}
