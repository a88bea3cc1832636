/*
 * Hosts the scope-creation form in the common fragment container, picking the private or public
 * form from the "ScopeShareType" extra and passing every intent extra to it as arguments. For the
 * public form it also acts as listener: OnSetHashtagClick replaces the form with the hashtag
 * picker on the back stack, and OnSetHashtagComplete passes the chosen tag back to the form, which
 * it finds by tag. Back pops the picker before leaving the activity.
 */
package com.jalnotix.android.activity.scope;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.shared.dto.ShareType;

/**
 * Creates a scope: hosts ScopeMineCreatePrivateFragment for "ScopeShareType" PRIVATE, otherwise
 * ScopeMineCreatePublicFragment, whose hashtag picker it swaps in and answers.
 */
public class ScopeMineCreateFragmentActivity extends AsyncAppCompatWithTransitionActivity implements
        ScopeMineCreatePublicFragment.ScopeMineCreatePublicFragmentListener,
        ScopeMineCreateSetHashtagFragment.ScopeMineCreateSetHashtagFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_activity_layout);
        // On recreation the fragment manager restores the form by itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // Deserialized enum constants are the same instance, so == works here; a missing extra
            // reads as null and gives the public form.
            Fragment fragment = getIntent().getSerializableExtra("ScopeShareType") == ShareType.PRIVATE
                    ? new ScopeMineCreatePrivateFragment() : new ScopeMineCreatePublicFragment();
            fragment.setArguments(getIntent().getExtras());
            // Both forms get ScopeMineCreatePublicFragment.TAG, and OnSetHashtagComplete looks the
            // form up by that tag.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.common_fragment_container, fragment, ScopeMineCreatePublicFragment.TAG).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            super.onBackPressed();
        else
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void OnSetHashtagClick(String hashtagText) {
        ScopeMineCreateSetHashtagFragment fragment = new ScopeMineCreateSetHashtagFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SearchTag", hashtagText);
        fragment.setArguments(bundle);
        // Replace with addToBackStack keeps the form in the back stack, so popping shows it again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.common_fragment_container, fragment, ScopeMineCreateSetHashtagFragment.TAG)
                .addToBackStack(ScopeMineCreateSetHashtagFragment.TAG).commit();
    }

    @Override
    public void OnSetHashtagComplete(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ScopeMineCreatePublicFragment.TAG);
        // The private form can also be found under that tag, so the instanceof check ensures only
        // the public form receives the tag.
        if (fragment instanceof ScopeMineCreatePublicFragment)
            ((ScopeMineCreatePublicFragment) fragment).setHashtag(tag);
    }
}
