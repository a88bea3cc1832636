/*
 * Edits a scope's description. The id and current description come from the launching intent. On
 * save, one background task fetches the scope, sets the new description and sends the update. A
 * successful update returns the caption and description as a RESULT_OK result and closes the
 * screen. Unlike the caption screen there is no length check, so any change, including clearing
 * the text, is saved.
 */
package com.jalnotix.android.activity.scope;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.response.ScopeResponse;

public class ScopeMineEditDescriptionActivity extends AbstractAsyncActivity {

    protected DisplayImageOptions mDisplayOptionsAvatar;
    private PantoOperations mScopeOperations;

    private long mScopeId = 0;
    private Scope mScope;

    private TextView mScopeEditSave;
    private TextView mScopeEditCancel;
    private EditText mScopeEditDescription;
    private String mScopeNameText;
    private String mScopeDescriptionText;

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scope_mine_edit_description_activity_layout);

        try {
            mScopeOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        Intent intent = getIntent();
        mScopeId = intent.getLongExtra("ScopeId", mScopeId);
        // Save compares the edited text against this value, so the launching intent must supply
        // ScopeDescription.
        mScopeDescriptionText = intent.getStringExtra("ScopeDescription");

        mScopeEditCancel = (TextView) findViewById(R.id.scope_edit_cancel);
        mScopeEditSave = (TextView) findViewById(R.id.scope_edit_save);
        mScopeEditDescription = (EditText) findViewById(R.id.scope_edit_description);
        mScopeEditDescription.setText(mScopeDescriptionText);

        mScopeEditCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScopeMineEditDescriptionActivity.this.onBackPressed();
            }
        });

        mScopeEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any difference, even an empty description, triggers the fetch and update.
                // Identical text just closes the screen.
                if (!mScopeDescriptionText.equals(mScopeEditDescription.getText().toString())) {
                    getAndUpdateScope(mScopeId);
                } else {
                    ScopeMineEditDescriptionActivity.this.onBackPressed();
                }
            }
        });
    }

    private void getAndUpdateScope(long scopeId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetAndUpdateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scopeId);
        } else {
            new GetAndUpdateScopeTask().execute(scopeId);
        }
    }


    private class GetAndUpdateScopeTask extends AsyncTask<Long, Void, Scope> {
        private String mDescription;

        @Override
        protected void onPreExecute() {
            // The text is captured here on the UI thread because doInBackground must not touch
            // views. Edits made after Save are therefore not sent.
            mDescription = mScopeEditDescription.getText().toString();
        }

        @Override
        protected Scope doInBackground(Long... params) {
            // The fetch and the update run in one background pass. Null is returned when the fetch
            // yields nothing, when the update response is null, or when either call throws.
            try {
                mScope = mScopeOperations.getScope(params[0]);
                if (mScope != null) {
                    mScope.setDescription(mDescription);
                    ScopeResponse response = mScopeOperations.updateScope(mScope);
                    if (response != null) {
                        return response.getScope();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Scope scope) {
            // A null result leaves the screen open with no message, and the user can retry Save.
            if (scope != null) {
                mScope = scope;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("ScopeName", scope.getCaption());
                resultIntent.putExtra("ScopeDescription", scope.getDescription());
                ScopeMineEditDescriptionActivity.this.setResult(RESULT_OK, resultIntent);
                onBackPressed();
            }
        }
    }
}
