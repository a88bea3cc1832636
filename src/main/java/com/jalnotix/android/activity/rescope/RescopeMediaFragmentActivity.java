/*
 * Lets the user pick one of their own scopes and then either adds an existing photo to it or hands
 * pending uploads to it. onCreate binds an empty ScopesListViewAdapter and starts
 * GetUploadScopesTask, which fills the list later. Tapping a row stores mSelectPosition here and
 * in the adapter, and enables Done. Done passes the chosen scope to onScopeChosen, which branches
 * on the intent extras: the add-photo path runs RescopeMediaTask and finishes only on success,
 * while the other paths finish at once. A scope made through the "new scope" link is inserted at
 * the top and selected, so Done can use it straight away.
 */
package com.jalnotix.android.activity.rescope;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.scope.ScopeMineCreateFragmentActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Choose one of my scopes for a photo, or create one there. With "is_rescope" (the default) the
 * photo "MediaScopeId" is added to it and the new rescope count goes back; otherwise the pending upload
 * ("image_upload_item" or "MediaItemList") is sent into it, or, with none, photos are picked for it.
 */
public class RescopeMediaFragmentActivity extends AbstractAsyncFragmentActivity {

    /**
     * Shared by the list, onActivityResult and the Done handler; it starts empty because its
     * scopes arrive asynchronously.
     */
    private ScopesListViewAdapter mAdapter;
    /**
     * Index of the chosen row, -1 until the user taps one or creates a scope; Done does nothing
     * while it is negative.
     */
    private int mSelectPosition = -1;
    private Button mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rescope_media_fragment_activity_layout);
        String mediaUrl = getIntent().getStringExtra("MediaUrl");
        if (mediaUrl != null) {
            ImageView media = (ImageView) findViewById(R.id.rescope_media_image);
            // The preview is half as tall as the screen is wide, e.g. 540 px on a 1080 px wide
            // screen; it is shown only when a "MediaUrl" extra is present.
            media.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 2;
            media.setVisibility(View.VISIBLE);
            ScopeImageUtils.getImageLoader(this).displayImage(mediaUrl, media);
        }
        ListView list = (ListView) findViewById(R.id.rescope_scope_list);
        // Starting with an empty list lets the ListView be bound before the scopes arrive; null
        // display options go through to the image loader.
        mAdapter = new ScopesListViewAdapter(this, new ArrayList<ScopeBase>(), null);
        list.setAdapter(mAdapter);
        Button cancel = (Button) findViewById(R.id.rescope_media_cancel);
        mDone = (Button) findViewById(R.id.rescope_media_rescope);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept here as well as in the adapter because Done reads this copy to fetch the
                // scope.
                mSelectPosition = position;
                mAdapter.setSelectPosition(position);
                mDone.setEnabled(true);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against Done being pressed before any row was chosen.
                if (mSelectPosition >= 0)
                    onScopeChosen(mAdapter.getItem(mSelectPosition));
            }
        });
        // As SelectUploadDestinationFragment: a new scope comes back in onActivityResult under request code 9.
        findViewById(R.id.tv_new_scope).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RescopeMediaFragmentActivity.this, ScopeMineCreateFragmentActivity.class)
                        .putExtra("UserId", getScopeUserSharedPreference().getUserId()).putExtra("ScopeShareType", ShareType.PUBLIC), 9);
            }
        });
        // Starts loading after all listeners are set; until it finishes, the only scope that can
        // be selected is a newly created one.
        new GetUploadScopesTask().execute();
    }

    /** The scope just created is listed first and chosen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only "CreateScope" equal to 0 counts as a successful creation; any other value, or a
        // missing extra read as -1, leaves the list untouched.
        if (requestCode == 9 && resultCode == RESULT_OK && data.getIntExtra("CreateScope", -1) == 0) {
            Scope scope = (Scope) data.getSerializableExtra("Scope");
            if (scope != null) {
                mAdapter.addEntry(scope);
                // addEntry puts the scope at index 0, so selecting 0 points at it.
                mSelectPosition = 0;
                mAdapter.setSelectPosition(0);
                mDone.setEnabled(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, one per visible period.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void onScopeChosen(ScopeBase scope) {
        Intent intent = getIntent();
        // A missing "is_rescope" counts as true, so callers must pass false to reach the upload or
        // pick path; a missing "MediaScopeId" is sent as 0.
        if (intent.getBooleanExtra("is_rescope", true)) {
            new RescopeMediaTask().execute(scope.getId(), intent.getLongExtra("MediaScopeId", 0));
            return;
        }
        // On the upload path, a single item under "image_upload_item" wins over a list when both
        // are present.
        if (intent.hasExtra("image_upload_item") || intent.hasExtra("MediaItemList")) {
            Intent service = new Intent(this, UploadMediaService.class)
                    .putExtra("UserId", intent.getLongExtra("ScopeUserId", 0))
                    .putExtra("ScopeId", scope.getId()).putExtra("ScopeName", scope.getCaption());
            if (intent.hasExtra("image_upload_item"))
                service.putExtra("com.jalnotix.android.uploadmediaservice.UPLOADED.ITEM", intent.getSerializableExtra("image_upload_item"));
            else
                service.putExtra("MediaUploadShareList", intent.getSerializableExtra("MediaItemList"));
            startService(service);
            // Only the upload path sets a result; the pick path finishes without one, so its
            // caller receives RESULT_CANCELED.
            setResult(RESULT_OK, new Intent().putExtra("success", true));
        } else {
            startActivity(new Intent(this, InScopeSelectMediaToUploadActivity.class).putExtra("Scope", scope));
        }
        finish();
    }

    private class GetUploadScopesTask extends AsyncTask<Void, Void, List<ScopeBase>> {

        @Override
        protected List<ScopeBase> doInBackground(Void... params) {
            try {
                // Any exception becomes null, which onPostExecute reports with a toast instead of
                // letting the task fail.
                return pantoOperations.getMyUploadScopes(0, 1000);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ScopeBase> result) {
            // Copied into an ArrayList because addEntries takes that type; these scopes are
            // appended after any scope already added by creation.
            if (result != null)
                mAdapter.addEntries(new ArrayList<ScopeBase>(result));
            else
                Toast.makeText(RescopeMediaFragmentActivity.this, "Could not load your scopes.", Toast.LENGTH_LONG).show();
        }
    }

    private class RescopeMediaTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoadingProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                // params[0] is the chosen scope id and params[1] the photo's "MediaScopeId", as
                // passed by onScopeChosen; a thrown exception counts as failure.
                return pantoOperations.addMediaToScope(params[0], params[1]);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            // The null check keeps a null Boolean from being unboxed. The returned count is the
            // caller's "RescopeCount" plus one, e.g. 4 becomes 5, and "RescopeMediaPosition" is
            // echoed back unchanged.
            if (result != null && result) {
                setResult(RESULT_OK, new Intent().putExtra("ResultActivityResult", 0)
                        .putExtra("RescopeCount", (int) getIntent().getLongExtra("RescopeCount", 0) + 1)
                        .putExtra("RescopeMediaPosition", getIntent().getIntExtra("RescopeMediaPosition", 0)));
                finish();
            } else {
                // On failure the screen stays open with the selection intact, so Done can be
                // pressed again.
                Toast.makeText(RescopeMediaFragmentActivity.this, R.string.rescope_media_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
