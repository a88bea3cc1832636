package com.jalnotix.android.prepare.activity;

import com.jalnotix.android.activity.settings.ScopeUserSettingsActivity;

/**
 * The settings screen as the "Me" tab opens it.
 */
public class MyselfSettingActivity extends ScopeUserSettingsActivity {
}
