package com.jalnotix.android.customview.Fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments paged in the search tabs; tells whether its page is the one shown.
 */
public class ViewPagerFragment extends Fragment {

    public boolean isVisibleToUser() {
        return getUserVisibleHint();
    }
}
