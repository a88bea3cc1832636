/*
 * Shows a confirm dialog. Accepting hands the given url to whichever app handles ACTION_VIEW for
 * it, usually a browser that downloads the file; cancel only closes the dialog.
 */
package com.jalnotix.android.activity.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalnotix.android.R;

/**
 * Update dialog: offers the newer version's file and opens its url for download when accepted.
 */
public class UpdateAppManager {

    private final Context mContext;

    public UpdateAppManager(Context context) {
        mContext = context;
    }

    public void showNoticeDialog(final String url) {
        // The dialog needs mContext to be an activity context, since an AlertDialog can't show on
        // an application context.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_name)
                .setMessage("发现新版本，是否立即更新？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the start succeed even when mContext is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
