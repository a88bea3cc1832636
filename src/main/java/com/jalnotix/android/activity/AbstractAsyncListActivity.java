/*
 * Gives list screens one lazily built progress dialog and a typed application getter. onDestroy
 * dismisses the dialog and then marks the screen destroyed, so a dismiss arriving later from a
 * finished background load is skipped and never touches a dead window.
 */
package com.jalnotix.android.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;

/**
 * Base for list screens that load in the background, with the progress dialog of AsyncActivity.
 */
public abstract class AbstractAsyncListActivity extends ListActivity implements AsyncActivity {

    private ProgressDialog progressDialog;

    private boolean destroyed = false;

    /**
     * The narrower return type spares subclasses a cast, and the cast fails unless the app's
     * Application object is a MainApplication.
     */
    @Override
    public MainApplication getApplicationContext() {
        return (MainApplication) super.getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        destroyed = true;
    }

    @Override
    public void showLoadingProgressDialog() {
        showProgressDialog(getString(R.string.general_loading_message));
    }

    @Override
    public void showProgressDialog(CharSequence message) {
        // One dialog is built on first use and reused afterwards; later calls only change its
        // message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void dismissProgressDialog() {
        // Once destroyed is set, dismiss calls do nothing, because onDestroy has already closed
        // the dialog.
        if (progressDialog != null && !destroyed) {
            progressDialog.dismiss();
        }
    }
}
