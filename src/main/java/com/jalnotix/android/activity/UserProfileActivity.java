/*
 * Shows the signed-in user's profile as a list. onCreate takes the API from the application's
 * primary connection, and each onStart starts FetchProfileTask, which loads the current user in
 * the background and shows it through UserProfileListAdapter. onStart and onStop also open and
 * close an analytics session.
 */
package com.jalnotix.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;

public class UserProfileActivity extends AbstractAsyncListActivity {

	protected final static String TAG = UserProfileActivity.class
			.getSimpleName();

	/**
	 * Hides the base class field of the same name; stays null when no primary connection exists.
	 */
	private PantoOperations pantoOperations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init pantoOperations
		try {
			if (getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class) != null) {
				pantoOperations = getApplicationContext()
						.getConnectionRepository()
						.findPrimaryConnection(PantoOperations.class).getApi();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// get user profile
		new FetchProfileTask().execute();

		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void showResult(User profile) {
		if (profile != null) {
			UserProfileListAdapter adapter = new UserProfileListAdapter(this,
					profile);
			setListAdapter(adapter);
		}
	}

	private class FetchProfileTask extends AsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("Fetching profile...");
		}

		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			try {
				// A null pantoOperations throws here; the exception is logged and null is
				// returned, so showResult leaves the list unchanged.
				user = pantoOperations.currentUser();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			return user;
		}

		@Override
		protected void onPostExecute(User profile) {
			// Runs on the UI thread, so the dialog and the list adapter can be touched here.
			dismissProgressDialog();
			showResult(profile);
		}
	}
}
