/*
 * Shows six fixed report reasons for one media item, sends the tapped reason to the server through
 * the client API on a background task, and toasts success or failure. onCreate reads the media id
 * and gets the API proxy. onStart builds the list. Each tap turns a row position into a
 * ReportParam, which ReportMediaTask hands to the API call; the boolean comes back on the UI
 * thread for the toast.
 */
package com.jalnotix.android.activity.report;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ReportReason;

public class ReportMediaActivity extends AbstractAsyncActivity {
	protected static final String TAG = ReportMediaActivity.class.getSimpleName();
	/**
	 * Id of the media being reported. It stays 0 when the intent has no "MediaScopeId" extra,
	 * because the lookup falls back to the field's own value.
	 */
	private long mMediaScopeId;
	private PantoOperations pantoOperations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_media_activity_layout);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle("Report");
		}

		Intent intent = getIntent();
		mMediaScopeId = intent.getLongExtra("MediaScopeId", mMediaScopeId);
		// If this throws, pantoOperations stays null and the error is only logged. A later report
		// then throws inside ReportMediaTask, whose catch turns it into a false result and the
		// failure toast.
		try {
			// Get API proxy for client
			this.pantoOperations = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception e) {
			Log.e(TAG, "Could not get the API for the primary connection", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so coming back to the activity rebuilds the adapter and click
		// listener.
		showReportOptions();

		// Start Flurry monitoring
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop Flurry monitoring
		FlurryAgent.onEndSession(this);
	}

	private void showReportOptions() {
		String[] options = new String[] { "Graphic Violence", "Nudity/Pornography", "Hate Speech/Symbol",
				"Drug Use", "Spam", "Copyright" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
		ListView listView = (ListView) findViewById(R.id.report_media_activity_options_list);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				ReportParam reportParam = null;
				// The cases must follow the order of the options array. For example, position 2,
				// the label "Hate Speech/Symbol", maps to ReportReason.HATE. A new or moved label
				// needs a matching case.
				switch (position) {
				case 0:
					reportParam = new ReportParam(mMediaScopeId, ReportReason.VIOLENCE);
					break;
				case 1:
					reportParam = new ReportParam(mMediaScopeId, ReportReason.NUDITY);
					break;
				case 2:
					reportParam = new ReportParam(mMediaScopeId, ReportReason.HATE);
					break;
				case 3:
					reportParam = new ReportParam(mMediaScopeId, ReportReason.DRUG);
					break;
				case 4:
					reportParam = new ReportParam(mMediaScopeId, ReportReason.SPAM);
					break;
				case 5:
					reportParam = new ReportParam(mMediaScopeId, ReportReason.COPYRIGHT);
					break;
				default:
					break;
				}

				reportMedia(reportParam);
			}
		});
	}

	private void reportMedia(ReportParam reportParam) {
		// From Honeycomb on, plain execute() queues tasks on one serial executor. The thread pool
		// lets this network call start without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ReportMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportParam);
		} else {
			new ReportMediaTask().execute(reportParam);
		}
	}

	private void showResult(boolean result) {
		Toast toast = Toast.makeText(this, result ? R.string.single_media_report_succeed : R.string.single_media_report_failed,
				Toast.LENGTH_LONG);
		toast.show();
	}

	class ReportParam {
		long mediaScopeId;
		ReportReason reportReason;

		public ReportParam(long mediaScopeId, ReportReason reportReason) {
			this.mediaScopeId = mediaScopeId;
			this.reportReason = reportReason;
		}
	}

	private class ReportMediaTask extends AsyncTask<ReportParam, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(ReportParam... params) {
			try {
				return pantoOperations.report(params[0].mediaScopeId, params[0].reportReason);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, so one of the two messages is always chosen.
			showResult(result != null ? result.booleanValue() : false);
		}

	}
}
