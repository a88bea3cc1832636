/*
 * Hosts the media selection fragment. It copies the scope and option extras from the launching
 * intent into the fragment's arguments, then adds the fragment to the container. Missing extras
 * fall back to defaults: -1 for limit_count and false for the booleans.
 */
package com.jalnotix.android.activity.upload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ScopeBase;

public class InScopeSelectMediaToUploadActivity extends FragmentActivity {

  protected Intent mIntent;
  private ScopeBase mScopeItem;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.select_media_to_upload_activity_layout);

    mIntent = getIntent();

    mScopeItem = (ScopeBase) mIntent.getSerializableExtra("Scope");
    boolean isAdded = mIntent.getBooleanExtra("is_add", false);
    
    InScopeSelectMediaToUploadFragment mFragment = new InScopeSelectMediaToUploadFragment();
    
    Bundle mBundle = new Bundle();
    
    mBundle.putSerializable("Scope", mScopeItem);
    mBundle.putInt("limit_count", mIntent.getIntExtra("limit_count", -1));
    mBundle.putBoolean("is_add", isAdded);
    mBundle.putBoolean("finish_to_text", mIntent.getBooleanExtra("finish_to_text", false));
    mBundle.putBoolean("is_start_me_activity", mIntent.getBooleanExtra("is_start_me_activity", false));
    mBundle.putBoolean("only_picture_text", mIntent.getBooleanExtra("only_picture_text", false));
    mBundle.putString("activity_header", mIntent.getStringExtra("activity_header"));
    mBundle.putStringArrayList("pathUriArray", mIntent.getStringArrayListExtra("pathUriArray"));
    mFragment.setArguments(mBundle);
    // The fragment is added only on a fresh start; after recreation the fragment manager restores
    // the earlier one, and adding again would stack a second copy.
    if (savedInstanceState == null) getSupportFragmentManager()
      .beginTransaction()
      .add(R.id.ll_container, mFragment)
      .commit();
    
  }

}
