/*
 * Edits a scope's caption. The scope id and current name come from the launching intent and fill
 * the edit field. On save, a changed name longer than two characters starts a background fetch of
 * the scope, and a second background task sends the updated caption. A successful update returns
 * the server's caption and description as a RESULT_OK result and closes the screen. An unchanged
 * name or Cancel closes it without any network call, and a Flurry session spans onStart to onStop.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.response.ScopeResponse;

public class ScopeMineEditCaptionActivity extends AbstractAsyncActivity {

    protected DisplayImageOptions mDisplayOptionsAvatar;
    private PantoOperations mScopeOperations;

    private long mScopeId = 0;
    private Scope mScope;

    private ControlPanel mControlPanel;

    private TextView mScopeName;
    private TextView mScopeDescription;
    private EditText mScopeEditName;
    private TextView mScopeEditSave;
    private TextView mScopeEditCancel;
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
        setContentView(R.layout.scope_mine_edit_caption_activity_layout);

        // A failed lookup is logged and leaves mScopeOperations null. The background tasks then
        // catch and log the resulting exception, and nothing is saved.
        try {
            mScopeOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        Intent intent = getIntent();
        // Without a ScopeId extra the id stays 0.
        mScopeId = intent.getLongExtra("ScopeId", mScopeId);
        // Save compares the edited text against this value, so the launching intent must supply
        // ScopeName.
        mScopeNameText = intent.getStringExtra("ScopeName");

        mScopeEditCancel = (TextView) findViewById(R.id.scope_edit_cancel);
        mScopeEditSave = (TextView) findViewById(R.id.scope_edit_save);
        mScopeEditName = (EditText) findViewById(R.id.scope_edit_caption);
        mScopeEditName.setText(mScopeNameText);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only asks the system to show the keyboard for the caption field, and the
        // system may decline.
        imm.showSoftInput(mScopeEditName, InputMethodManager.SHOW_IMPLICIT);

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel_in_scope_edit_caption_page);
        // The layout may lack the control panel. When it has one, the ME button is marked as
        // selected.
        if (null != mControlPanel) {
            mControlPanel.updateSelectedButton(ControlButton.ME);
        }

        mScopeEditCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mScopeEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unchanged name closes the screen without contacting the server.
                if (!mScopeNameText.equals(mScopeEditName.getText().toString())) {

                    // The name needs at least three characters: "ab" shows the error toast, while
                    // "abc" starts the fetch and update.
                    if (mScopeEditName.getText().toString().length() > 2) {
                        getAndUpdateScope(mScopeId);
                    } else {
                        Toast.makeText(v.getContext(), R.string.scope_mine_edit_activity_save_scope_name_error_msg, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor is
     * chosen explicitly to let them run in parallel. Older versions use plain execute.
     */
    private void updateScope(Scope scope) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new UpdateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scope);
        } else {
            new UpdateScopeTask().execute(scope);
        }
    }

    private void getAndUpdateScope(long scopeId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetAndUpdateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scopeId);
        } else {
            new GetAndUpdateScopeTask().execute(scopeId);
        }
    }


    /**
     * Fetches the current scope so that the update sends the server's full scope with only the
     * caption changed. A failed fetch returns null, and onPostExecute then does nothing, leaving
     * the screen open with no message.
     */
    private class GetAndUpdateScopeTask extends AsyncTask<Long, Void, Scope> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Scope doInBackground(Long... params) {
            Scope sc = null;
            try {
                sc = mScopeOperations.getScope(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return sc;
        }

        @Override
        protected void onPostExecute(Scope scope) {
            if (scope != null) {
                mScope = scope;
                // The caption is read when the fetch finishes, on the UI thread, so any text typed
                // after tapping Save is what gets sent.
                mScope.setCaption(mScopeEditName.getText().toString());

                updateScope(mScope);
            }
        }
    }

    /**
     * The scope field starts as the scope being sent and is replaced by the server's returned
     * scope, so the result intent carries server values.
     */
    private class UpdateScopeTask extends AsyncTask<Scope, Void, Boolean> {
        private Scope scope;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Scope... params) {
            try {
                this.scope = params[0];
                ScopeResponse response = mScopeOperations.updateScope(params[0]);
                if (response != null) {
                    this.scope = response.getScope();
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            // False covers both a null response and any exception, and in either case the screen
            // stays open.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result.equals(true)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("ScopeName", scope.getCaption());
                    resultIntent.putExtra("ScopeDescription", scope.getDescription());
                    // The result is set before onBackPressed so the caller receives it when this
                    // activity finishes.
                    ScopeMineEditCaptionActivity.this.setResult(RESULT_OK, resultIntent);
                    onBackPressed();
                }
            }
        }
    }

}
