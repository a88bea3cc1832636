/*
 * Builds a form for a new private scope owned by the current user, sends it to the server on a
 * background thread, and hands the created scope back to the calling activity. As the user types,
 * the caption and description fields are copied into one Scope held by the fragment. The done
 * button checks the caption, clears the location and time fields, disables itself and starts
 * CreateScopeTask. On success the task replaces the held Scope with the server's copy, and
 * returnIntent sets an OK result before leaving. On failure an alert shows the error, and
 * dismissing it re-enables the done button.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.response.PantoErrorCode;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.utils.ScopeUtils;

/***
 * Fragment class for creating a Private Scope.
 */
public class ScopeMineCreatePrivateFragment extends Fragment {

    public static String TAG = ScopeMineCreatePrivateFragment.class.getSimpleName();

    private PantoOperations pantoOperations;
    protected DisplayImageOptions mDisplayOptionsAvatar;

    private ImageView mScopeEditBack;
    private ImageView mScopeEditDone;
    private TextView mScopeCreateSave;
    private EditText mScopeName;
    private EditText mScopeDescription;

    private long mMyId;

    private Scope mScope;
    private String mScopeNameText;
    private String mScopeDescriptionText;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Base context kept for the toasts and the error-message lookup, which run from listeners
        // and the task callback.
        mContext = getActivity().getBaseContext();

        View v = inflater.inflate(R.layout.scope_mine_create_private_fragment, container, false);
        // Any failure here is swallowed and leaves pantoOperations null; the createScope call in
        // doInBackground then throws, is logged, and the user sees the unknown-error alert.
        try { pantoOperations = ((AsyncAppCompatActivity) getActivity()).getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi(); } catch (Exception e) { }

        mScope = new Scope();
        mScope.setScopeRole(ScopeRole.OWN);
        mScope.setSourceType(ScopeSourceType.MEMBER);
        mScope.setShareType(ShareType.PRIVATE);

        Intent intent = getActivity().getIntent();
        // mMyId still holds its default 0 at this point, so an intent without a "UserId" extra
        // produces an owner with id 0.
        mMyId = intent.getLongExtra("UserId", mMyId);
        UserItem o = new UserItem();
        o.setId(mMyId);
        mScope.setOwner(o);

        mScopeEditBack = (ImageView) v.findViewById(R.id.scope_create_back);
        mScopeEditDone = (ImageView) v.findViewById(R.id.scope_create_done);
        mScopeCreateSave = (TextView) v.findViewById(R.id.scope_create_save);
        mScopeName = (EditText) v.findViewById(R.id.scope_mine_title);
        mScopeDescription = (EditText) v.findViewById(R.id.scope_mine_description);
        mScopeName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mScopeDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        mScopeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    // The caption is stored trimmed on every edit, so mScope always matches the
                    // field and the done handler needs no extra read.
                    mScope.setCaption(s.toString().trim());
                }
            }
        });

        mScopeDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setDescription(s.toString().trim());
                }
            }
        });

        mScopeEditBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mScopeEditDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScope != null) {
                    // Example: a caption of "   " trims to empty, so the hint turns red, a toast
                    // explains, and no request is sent.
                    if (mScopeName.getText().toString().trim().isEmpty()) {
                        mScopeName.setHintTextColor(Color.RED);
                        ScopeUtils.toast(getString(R.string.scope_mine_create_activity_scope_caption_validation_message), mContext);
                    } else {
                        // The share type, source type and owner role are fixed in onCreateView,
                        // and these are set again here. Time, radius and location are cleared, so
                        // the request always describes a private member scope with no place or
                        // time.
                        mScope.setShareType(ShareType.PRIVATE);
                        mScope.setSourceType(ScopeSourceType.MEMBER);
                        mScope.setStartTime(null);
                        mScope.setEndTime(null);
                        mScope.setRadius(null);
                        mScope.setLocation(null);

                        // The button is disabled before the task starts so that a second tap
                        // cannot send a duplicate request. Only the error dialog's dismiss
                        // listener enables it again; on success the fragment leaves.
                        mScopeEditDone.setEnabled(false);
                        createScope(mScope);
                    }
                }
            }
        });

        mScopeCreateSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save label only forwards to the done button while it is enabled, so tapping
                // it during a request in flight does nothing.
                if (mScopeEditDone.isEnabled()) {
                    mScopeEditDone.performClick();
                }
            }
        });

        return v;
    }

    private void createScope(Scope scope) {
        // From API 11 the task goes to the thread pool, so it does not wait behind other
        // AsyncTasks on the default serial executor. Older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CreateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scope);
        } else {
            new CreateScopeTask().execute(scope);
        }
    }

    /**
     * Runs only after a successful create, once onPostExecute has swapped in the server's Scope,
     * so the caller receives the stored copy under the "Scope" extra together with a "CreateScope"
     * flag of 0.
     */
    private void returnIntent() {
        Intent myIntent = new Intent();
        myIntent.putExtra("CreateScope", 0);
        myIntent.putExtra("Scope", mScope);
        getActivity().setResult(Activity.RESULT_OK, myIntent);
        getActivity().onBackPressed();
    }

    /**
     * Sends one Scope to the server off the main thread and handles the outcome on the main
     * thread.
     */
    private class CreateScopeTask extends AsyncTask<Scope, Void, ScopeResponse> {
        @Override
        protected void onPreExecute() {
        }

        protected ScopeResponse doInBackground(Scope... params) {
            ScopeResponse createScopeResponse = null;

            try {
                // Any exception is logged and turns into a null result, which onPostExecute treats
                // as an unknown error.
                createScopeResponse = pantoOperations.createScope(params[0]);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            }

            return createScopeResponse;
        }

        @Override
        protected void onPostExecute(ScopeResponse response) {
            // Only a non-null response whose result is OK counts as success; null and every other
            // error code take the alert path.
            if ((response != null) && (response.getResult() == PantoErrorCode.OK)) {
                Scope s = response.getScope();
                mScope = s;
                // mScope is updated even if the fragment is no longer attached, but the result is
                // set and the screen left only while an activity is still present.
                if (getActivity() != null && isAdded()) {
                    returnIntent();
                }
            } else {
                if (getActivity() != null && isAdded()) {
                    String errorMessage = null;
                    // A null response has no error code, so the generic unknown message is used;
                    // otherwise the code is mapped to text through ScopeUtils.
                    if (response == null) {
                        errorMessage = getString(R.string.panto_error_code_unknown);
                    } else {
                        errorMessage = ScopeUtils.getPantoError(response.getResult(), mContext);
                    }

                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    // The re-enable sits in the dismiss listener rather than the button, so it
                    // runs however the dialog closes, whether by OK, back or a tap outside.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mScopeEditDone != null) {
                                mScopeEditDone.setEnabled(true);
                            }
                        }
                    });

                    alert.setMessage(errorMessage);
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                }
            }
        }
    }
}
