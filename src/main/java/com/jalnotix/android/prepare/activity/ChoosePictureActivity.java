/*
 * Grid screen where the user picks one or several pictures from paths passed in by the caller,
 * then returns the choice with result code 100 under the checked_path extra. In single mode with
 * need_crop, a crop result arriving in onActivityResult is uploaded in the background by
 * UploadCropImageTask. The uploaded address then replaces the local path in the result.
 * cropImageUrl carries that address from the task to the complete button, and the progress dialog
 * opened for the upload closes when the task finishes.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.ChoosePicAdapter;
import com.jalnotix.android.prepare.utils.QiniuUtils;
import com.jalnotix.client.PantoOperations;

import java.util.ArrayList;

public class ChoosePictureActivity extends Activity implements View.OnClickListener {

    private ChoosePicAdapter mAdapter;

    /**
     * Read once from the is_multi and need_crop extras, both defaulting to false.
     */
    private boolean isMultiMode, needCrop;

    private PantoOperations pantoOperations;

    private ProgressDialog progressDialog;

    private String cropImageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_picture);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);

        ArrayList<String> pathArray = getIntent().getStringArrayListExtra("path_array");
        isMultiMode = getIntent().getBooleanExtra("is_multi", false);
        needCrop = getIntent().getBooleanExtra("need_crop", false);
        // With a null or empty path list no adapter is created, so the grid stays empty and
        // complete finishes without setting a result.
        if (pathArray != null && pathArray.size() > 0) {
            mAdapter = new ChoosePicAdapter(this, pathArray, isMultiMode, needCrop);
            GridView mGridView = (GridView) findViewById(R.id.gv_picture);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(mAdapter);
        }

        try {
            // If the lookup throws, the error is only printed and pantoOperations stays null when
            // the upload task later uses it.
            pantoOperations = MainApplication.getContext().getConnectionRepository().
                    findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                if (mAdapter != null) {
                    Intent checkedIntent = new Intent();
                    // Multi mode returns a list extra; single mode returns one string, either the
                    // uploaded crop address or the adapter's checked path.
                    if (isMultiMode) {
                        checkedIntent.putStringArrayListExtra("checked_path", mAdapter.getCheckedPaths());
                    } else if (needCrop && !TextUtils.isEmpty(cropImageUrl)) {
                        checkedIntent.putExtra("checked_path", cropImageUrl);
                    } else {
                        checkedIntent.putExtra("checked_path", mAdapter.getCheckedPath());
                    }

                    setResult(100, checkedIntent);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch is chosen by resultCode, so any RESULT_OK answer carrying an EXTRA_OUTPUT Uri
        // starts an upload of that Uri's path.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    Uri returnUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (returnUri != null) {
                        // Cleared first so that pressing complete while the upload runs, or after
                        // it fails, returns the local checked path instead of an older upload.
                        cropImageUrl = null;
                        showProgressDialog(getString(R.string.upload_cover_image));
                        new UploadCropImageTask().execute(returnUri.getPath());
                    }
                }
                break;
        }
    }

    public void showProgressDialog(CharSequence message) {
        // Created on first use and reused by later calls; only the message changes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private class UploadCropImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return QiniuUtils.getInstance(pantoOperations).uploadImage(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // An empty or null answer leaves cropImageUrl null, which makes complete fall back to
            // the local path.
            if (!TextUtils.isEmpty(s)) {
                cropImageUrl = s;
            }
        }
    }

}
