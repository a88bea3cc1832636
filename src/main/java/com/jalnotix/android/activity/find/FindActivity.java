/*
 * Hosts the find screen by placing a FindFragment into the fl_find container and keeping a
 * ControlPanel at the bottom. onCreate must set mControlPanel before onResume runs, because
 * onResume uses it without a null check. In onResume a local receiver is registered for the
 * "GCMNotification" action; it flags the panel's feed button when the broadcast carries a
 * non-empty bundle. onPause unregisters that receiver, so notifications only update the panel
 * while the activity is in the foreground.
 */
package com.jalnotix.android.activity.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.fragment.FindFragment;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.prepare.activity.BaseActivity;

public class FindActivity extends BaseActivity {
    private FindFragment mFindFragment;

    private BroadcastReceiver mNotificationReceiver;

    private ControlPanel mControlPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find);
        if (mFindFragment == null) {
            mFindFragment = new FindFragment();
        }
        FragmentManager fm;
        FragmentTransaction ft;
        // The transaction is committed only when savedInstanceState is null, because on recreation
        // the fragment manager restores the earlier fragment into fl_find itself.
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // replace() leaves the fl_find container holding only this fragment, and the transaction
        // is kept off the back stack.
        if (savedInstanceState == null) {
            ft.replace(R.id.fl_find, mFindFragment);
            ft.commit();
        }

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh receiver is built on every resume. Both the intent and its
        // "GCMNotificationBundle" extra may be null or empty, and in either case nothing happens;
        // otherwise the static notification flag is set and the feed button is redrawn.
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = null;
                if (intent != null) {
                    bundle = intent
                            .getBundleExtra("GCMNotificationBundle");
                }
                if (bundle != null && !bundle.isEmpty()) {
                    if (mControlPanel != null) {
                        ControlPanel.setHasNotification(true);
                        mControlPanel.refreshFeedButton();
                    }
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, filtered
        // here to the "GCMNotification" action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mNotificationReceiver,
                new IntentFilter("GCMNotification"));

        // The LOCATION button is marked as selected on each return to the foreground.
        mControlPanel.updateSelectedButton(ControlButton.LOCATION);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check and the reset to null stop a later onPause from unregistering the same
        // receiver again. An IllegalArgumentException from unregisterReceiver is printed and not
        // rethrown.
        if (mNotificationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(
                        mNotificationReceiver);
                mNotificationReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }
}
