/*
 * Contract for activities that expose MainApplication and can show or dismiss a progress dialog.
 */
package com.jalnotix.android.activity;

import com.jalnotix.android.MainApplication;

public interface AsyncActivity
{
	MainApplication getApplicationContext();

	void showLoadingProgressDialog();
	
	void showProgressDialog(CharSequence message);

	void dismissProgressDialog();
}
