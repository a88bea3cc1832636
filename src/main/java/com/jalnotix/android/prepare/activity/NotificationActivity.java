/*
 * Shows the notification tab fragment inside this activity's container.
 */
package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.feed.TabNotificationFragment;

/**
 * 通知界面
 */

public class NotificationActivity extends BaseActivity {
    private FrameLayout mFrameLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        mFrameLayout = (FrameLayout) findViewById(R.id.fl_notification_contain);
        // Replace removes any fragment already in the container, so a recreated activity still
        // shows exactly one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_notification_contain, new TabNotificationFragment()).commit();
    }
}
