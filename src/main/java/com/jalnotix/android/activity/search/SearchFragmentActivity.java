/*
 * Runs a search screen: a toolbar search view sits above a three-page view pager of scope, group
 * and user results. A submitted or suggested query is trimmed into mSearchString and, after a 200
 * ms delay, sent by doSearch to the page that matches mSearchType. onPageSelected keeps
 * mSearchType in step with the current page and puts that page's query back into the search view.
 * For a signed-in user, search history is read from SQLite into items when the activity is
 * created, fed to the suggestion adapter as a cursor, and written back in onPause. mMyId must be
 * set before loadHistory runs, because a zero id turns off both the history load and the save.
 */
package com.jalnotix.android.activity.search;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.main.MainSearchHistoryCursorAdapter;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoFollowUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoUnfollowUserAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.object.SearchHistoryItem;
import com.jalnotix.android.object.SearchType;
import com.jalnotix.android.prepare.fragment.SearchGroupFragment;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.TopSearch;
import com.jalnotix.utils.ScopeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The four async-task callback interfaces are implemented with empty bodies, so the activity does
 * nothing with the results of follow, unfollow and favorite tasks.
 */
public class SearchFragmentActivity extends AsyncAppCompatWithTransitionActivity
        implements PantoFollowUserAsyncTaskCallback,
        PantoUnfollowUserAsyncTaskCallback,
        PantoAddFavoriteScopeAsyncTaskCallback,
        PantoRemoveFavoriteScopeAsyncTaskCallback {

    @Override
    public void onFollowUserAsyncTaskFinished(Boolean obj) {
    }

    @Override
    public void onUnfollowUserAsyncTaskFinished(Boolean obj) {
    }

    @Override
    public void onAddFavoriteScopeAsyncTaskFinished(Scope obj) {
    }

    @Override
    public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean obj) {
    }

    /**
     * Starts an analytics session when the activity becomes visible; onStop ends the same session,
     * so the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private ViewPager mViewPager;

    private SearchGroupFragment searchGroupFragment;

    private SearchScopeFragment mSearchScopeFragment;
    private SearchUserFragment mSearchUserFragment;
    private SearchPhotoFragment mSearchPhotoFragment;

    private SearchView mSearchView;

    private TextView mSearchScopes;
    private TextView mSearchUsers;
    private TextView mSearchText;
    private MenuItem mSearchMenuItem;

    private PantoAsyncTasks pat;

    private ControlPanel mControlPanel;

    public PantoOperations panto;

    /**
     * History strings for the current user. The same list is turned into suggestion-cursor rows,
     * indexed by suggestion position in the suggestion listener, and saved back to SQLite in
     * onPause.
     */
    private List<String> items;
    private Menu optionMenu;
    /**
     * Page size handed to every fragment's newInstance call.
     */
    private int mPageSize = 1000;
    private MainSearchHistoryCursorAdapter mSearchHistoryCursorAdapter;

    /**
     * Current trimmed query. mSearchStringOld receives the previous value just before each new
     * submit, suggestion or search intent replaces it.
     */
    private String mSearchString;
    private String mSearchStringOld;
    /**
     * Starts as PHOTO, but onCreate sets it to SCOPE before any page is shown, to match page 0.
     */
    private SearchType mSearchType = SearchType.PHOTO;

    /**
     * Zero means no user id is known. In that case no history is loaded, no suggestion adapter
     * exists, and nothing is saved in onPause.
     */
    private long mMyId;

    /**
     * Optional preset results from the "topSearch" intent extra. Its SCOPE, GROUP, USER and IMAGE
     * parts seed the matching pages in the pager adapter.
     */
    private TopSearch mTopSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getSerializableExtra("topSearch") != null) {
            mTopSearch = (TopSearch) getIntent().getSerializableExtra("topSearch");
        }

        // If the connection lookup throws, panto and pat stay null. Fragments then receive a null
        // panto, and the follow and favorite methods do nothing because they check pat.
        try {
            panto = getApplicationContext().getConnectionRepository().findPrimaryConnection(
                    PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(panto);
        } catch (Exception ex) {
        }

        // mMyId has to be read here, before loadHistory, because loadHistory skips everything when
        // the id is 0.
        if (null != mScopeUserSharedPreference) {
            mMyId = mScopeUserSharedPreference.getUserId();
        }

        setContentView(R.layout.search_fragment_activity_new_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.scope_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);

        View toolbarCustomView = getLayoutInflater().inflate(R.layout.main_toolbar_custom_layout, null);
        toolbar.addView(toolbarCustomView);

        // The shared custom toolbar layout is reused with its top bar hidden, so only the search
        // view shows.
        toolbarCustomView.findViewById(R.id.ll_top_bar).setVisibility(View.GONE);

        mSearchView = (SearchView) toolbarCustomView.findViewById(R.id.main_searchView);
        // Iconified by default, then de-iconified and focused at once, so the field opens expanded
        // and ready for typing.
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setIconified(false);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.requestFocus();
        mSearchView.setQueryHint(getString(R.string.search_activity_search_hint));

        EditText editTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);


        // Restyle the search plate background and text cursor through private fields
        try {

            // Reaches private fields to restyle the search plate and the text cursor. If either
            // field is missing or not accessible, the exception is printed and the default styling
            // stays.
            Field ownField = mSearchView.getClass().getDeclaredField("mSearchPlate");

            ownField.setAccessible(true);
            View mView = (View) ownField.get(mSearchView);
            mView.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape_search));

            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(editTextView, R.drawable.cursor_red);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Looks the text field up by resource name in the app's own package. If no match is found,
        // findViewById returns null and the threshold step is skipped.
        int autoCompleteTextViewID = getResources().getIdentifier("search_src_text", "id", getPackageName());
        AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(autoCompleteTextViewID);
        if (searchAutoCompleteTextView != null) {
            searchAutoCompleteTextView.setThreshold(0);
        }

        // The adapter exists only for API level HONEYCOMB or higher with a nonzero user id.
        // Otherwise no suggestions adapter is set.
        loadHistory();
        if (null != mSearchHistoryCursorAdapter) {
            mSearchView.setSuggestionsAdapter(mSearchHistoryCursorAdapter);
        }

        // Click and select both search with items.get(i). This works because getSearchCursor adds
        // one row per list entry in list order, so suggestion position i is list index i.
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int i) {
                doSearchFromSuggestion(items.get(i));
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int i) {
                doSearchFromSuggestion(items.get(i));
                return true;
            }
        });

        // The close listener only acts when the query is empty. It then drops focus and goes back,
        // and returns true to consume the close. With text present it returns false and leaves the
        // search view to its default handling.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                boolean isEmpty = mSearchView.getQuery().toString().isEmpty();
                if (isEmpty) {
                    mSearchView.clearFocus();
                    SearchFragmentActivity.this.onBackPressed();
                }
                return isEmpty;
            }
        });

        // Losing focus also hides the soft keyboard, so the keyboard never stays up behind an
        // unfocused field.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    v.clearFocus();
                    ScopeUtils.hideKeyboard(SearchFragmentActivity.this);
                }
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text resets mSearchString and calls cancelLoading. Returning false
                // lets the search view keep its own handling of the text change.
                if (newText.isEmpty()) {
                    mSearchString = "";
                    cancelLoading();
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is trimmed and stored before the delayed run. The Runnable reads
                // mSearchString when it fires, so if the text is cleared within the 200 ms, it
                // sees "" and doSearch does nothing. Returning false leaves the search view's
                // default submit behavior in place.
                mSearchView.clearFocus();
                ScopeUtils.hideKeyboard(SearchFragmentActivity.this);
                mSearchStringOld = mSearchString;
                mSearchString = query.trim();
                mSearchView.postDelayed(new Runnable() {
                    public void run() {
                        doSearch(mSearchString);
                        addSearchHistory(mSearchString);
                    }
                }, 200);
                return false;
            }
        });

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
        // Marks the HOME button as selected in the bottom control panel.
        mControlPanel.updateSelectedButton(ControlButton.HOME);

        mViewPager = (ViewPager) findViewById(R.id.search_scope_user_viewPager);

        // Declared final so the page listener below can ask it for each page's stored query.
        final SearchScopeUserPagerAdapter mAdapter = new SearchScopeUserPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mAdapter);
        // A limit of 2 keeps all three pages alive at once. Their fragments are not destroyed on
        // tab switches, so the adapter's fragment references and their query strings survive.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps each page position to a search type and an analytics tab label. The default
                // branch leaves tabValue empty and falls back to PHOTO.
                String tabValue = "";
                switch (position) {
                    case 0:
                        FlurryAgent.logEvent("Search scope segment");
                        tabValue = "tab_scope";
                        mSearchType = SearchType.SCOPE;
                        break;
                    case 1:
                        FlurryAgent.logEvent("Search photo segment");
                        tabValue = "tab_photo";
                        mSearchType = SearchType.PHOTO;
                        break;
                    case 2:
                        FlurryAgent.logEvent("Search user segment");
                        tabValue = "tab_user";
                        mSearchType = SearchType.USER;
                        break;
                    default:
                        FlurryAgent.logEvent("Search photo segment");
                        mSearchType = SearchType.PHOTO;
                        break;
                }

                // Restores the selected page's own query without submitting it. When
                // getQueryString returns null, the field is left empty.
                mSearchView.setQuery(mAdapter.getQueryString(position), false);
                UmengClickUtils.searchTabClick(SearchFragmentActivity.this,tabValue);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.search_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // The pager starts on page 0, and onPageSelected is not called for the first page, so the
        // state is set here to match the scope page.
        mSearchString = "";
        mSearchStringOld = "";
        mSearchType = SearchType.SCOPE;

        // Runs after the views and pager exist, so a launching ACTION_SEARCH intent can search
        // right away.
        processExtraData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the soft keyboard hidden when the window is shown again. History is rewritten only
        // for a known user with a non-empty list.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (0 != mMyId) {
            if (null != items && !items.isEmpty()) {
                saveSearchHistoryToSqlite(items, mMyId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mSearchView && !mSearchView.hasFocus()) {
            mSearchView.clearFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results also go to the scope fragment while it is visible.
        if ((mSearchScopeFragment != null)
                && mSearchScopeFragment.isVisible()) {
            mSearchScopeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void switchFragment(int target) {
        if (null != mViewPager) {
            mViewPager.setCurrentItem(target);
        }
    }

    /**
     * Empty or null text is ignored, so calling this cannot wipe a query that is already shown.
     */
    public void setSearchViewText(String text) {
        if (!TextUtils.isEmpty(text)) {
            mSearchView.setQuery(text, false);
        }
    }

    /**
     * setIntent comes first so that processExtraData reads the new intent, not the one that
     * started the activity. If expanding the search menu item fails, it is collapsed and, when
     * that succeeds, expanded again with the view de-iconified.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (mSearchMenuItem != null) {
            if (!MenuItemCompat.expandActionView(mSearchMenuItem)) {
                if (MenuItemCompat.collapseActionView(mSearchMenuItem)) {
                    mSearchView.setIconified(false);
                    MenuItemCompat.expandActionView(mSearchMenuItem);
                }
            }
        }

        processExtraData();

    }

    private void processExtraData() {
        Intent intent = getIntent();
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // ACTION_SEARCH stores the trimmed query but passes the raw extra to doSearch. ACTION_VIEW
        // hands the extra data string to getPlace. Any other action, or none, is ignored.
        if ((intent.getAction() != null) && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            mSearchStringOld = mSearchString;
            mSearchString = query.trim();
            doSearch(intent.getStringExtra(SearchManager.QUERY));
        } else if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_VIEW)) {
            String intentExtraDataValueInFull = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            getPlace(intentExtraDataValueInFull);

        }

    }

    /**
     * Sends a non-empty query to one page, chosen by mSearchType. PHOTO goes through the
     * searchGroupFragment reference kept by the pager adapter. SCOPE and USER call instantiateItem
     * on the current page, which returns that page's existing fragment, and pass the query only if
     * it is visible. The casts rely on mSearchType matching the current page. For example, on page
     * 2 the type is USER and instantiateItem(2) yields the user fragment.
     */
    private void doSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            Bundle appData = new Bundle();
            appData.putString(SearchManager.QUERY, query);

            if (mSearchType == SearchType.PHOTO) {
                searchGroupFragment.setSearchInfo(query);
            }
            if (mSearchType == SearchType.SCOPE) {
                SearchScopeFragment fragScope = (SearchScopeFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (fragScope != null && fragScope.isVisible()) {
                    fragScope.setQueryString(query);
                }
            }
            if (mSearchType == SearchType.USER) {
                SearchUserFragment fragUser = (SearchUserFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (fragUser!= null && fragUser.isVisible()) {
                    fragUser.setQueryString(query);
                }
            }
        }
    }

    private void getPlace(String query) {
        Bundle appData = new Bundle();
        appData.putString(SearchManager.QUERY, query);
    }

    /**
     * Opens the profile screen with the media owner's id under "UserId" and the image URL under
     * "MediaUrl".
     */
    public void startMeActivity(long mediaOwnerId, String imageUrl) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MeActivity.class);
        intent.putExtra("UserId", mediaOwnerId);
        intent.putExtra("MediaUrl", imageUrl);
        startActivity(intent);
    }

    /**
     * A null scope is ignored. Any exception thrown while filling the extras or starting the
     * activity is swallowed, and no screen opens. A missing owner is sent as an empty owner name.
     */
    protected void startScopeActivity(Scope scopeItem) {
        if (null != scopeItem) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ScopeMineActivity.class);
            try {
                intent.putExtra("ScopeId", scopeItem.getId());
                intent.putExtra("ScopeName", scopeItem.getCaption());
                intent.putExtra("ScopeDescription", scopeItem.getDescription());
                intent.putExtra("ScopeOwnerName", (null == scopeItem.getOwner()) ? "" : scopeItem.getOwner().getName());
                intent.putExtra("ScopeCoverImage", (null == scopeItem.getCoverImage()) ? null : scopeItem.getCoverImage());

                startActivity(intent);
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Wraps the single item in a one-element list at position 0 and opens it in FEED mode, so the
     * media screen receives the same list form it would get from a feed.
     */
    protected void startTargetMediaActivity(ImageInfo mediaDetails) {
        if (null != mediaDetails) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), SingleMediaActivity.class);
            intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
            intent.putExtra("MediaSearchId", mediaDetails.getId());
            intent.putExtra("Position", 0);

            ArrayList<ImageInfo> media = new ArrayList<ImageInfo>();
            media.add(mediaDetails);

            intent.putExtra("MediaDetailsSerialized", media);

            startActivity(intent);
        }
    }

    // -- ui --
    @Override
    public void followUser(long userId) {
        // pat is null when the connection lookup in onCreate failed, and these four calls then do
        // nothing. Task results come back through the empty callbacks at the top of the class.
        if (pat != null) {
            pat.followUser(this, userId);
        }
    }

    @Override
    public void unfollowUser(long userId) {
        if (pat != null) {
            pat.unfollowUser(this, userId);
        }
    }

    @Override
    public void addFavoriteScope(long scopeId) {
        if (pat != null) {
            pat.addFavoriteScope(this, scopeId);
        }
    }

    @Override
    public void removeFavoriteScope(long scopeId) {
        if (pat != null) {
            pat.removeFavoriteScope(this, scopeId);
        }
    }

    /**
     * Builds a generic pager with scope, photo and user pages, in that order, each titled from
     * string resources.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(SearchScopeFragment.newInstance(panto, mPageSize, "Scope", null), getString(R.string.search_activity_button_scope));
        adapter.addFragment(SearchPhotoFragment.newInstance(panto, mPageSize, "Photo", null), getString(R.string.search_activity_button_photo));
        adapter.addFragment(SearchUserFragment.newInstance(panto, mPageSize, "User", mMyId, null), getString(R.string.search_activity_button_user));
        viewPager.setAdapter(adapter);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadHistory() {
        // Fills items and builds the suggestion adapter in one step, so the two always start from
        // the same list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mMyId != 0) {
            items = getSearchHistory(mMyId, "main_search");

            mSearchHistoryCursorAdapter = new MainSearchHistoryCursorAdapter(getBaseContext(), getSearchCursor(items), items);
        }
    }

    /**
     * Builds the suggestion cursor. It has an "_id" column, which cursor adapters require, and a
     * "text" column. The temp array is reused for every row because addRow copies its values. For
     * example, ["a","b"] gives rows (0,"a") and (1,"b"), and a null list gives an empty cursor.
     */
    private MatrixCursor getSearchCursor(List<String> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        String[] columns = {"_id", "text"};
        Object[] temp = new Object[]{0, "scope"};

        MatrixCursor cursor = new MatrixCursor(columns);

        for (int i = 0; i < items.size(); i++) {

            temp[0] = i;
            temp[1] = items.get(i);

            cursor.addRow(temp);

        }
        return cursor;
    }

    /**
     * Pager adapter backed by two parallel lists. The order of addFragment calls sets the page
     * order, and a position indexes both the fragment and its title.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<Fragment>();
        private final List<String> mFragmentTitles = new ArrayList<String>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }


    /**
     * Fixed three-page adapter. Its own mSearchUserFragment and mSearchPhotoFragment shadow the
     * activity's fields of the same names, so assignments to them here update the adapter's
     * copies. mSearchScopeFragment and searchGroupFragment, by contrast, are the activity's
     * fields.
     */
    private class SearchScopeUserPagerAdapter extends FragmentPagerAdapter {
        private SearchUserFragment mSearchUserFragment;
        private SearchPhotoFragment mSearchPhotoFragment;

        public SearchScopeUserPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment frag = null;

            switch (pos) {
                case 0:
                    mSearchScopeFragment = SearchScopeFragment.newInstance(panto, mPageSize, "Scope",
							mTopSearch != null ? mTopSearch.SCOPE : null);
                    frag = mSearchScopeFragment;
                    break;
                case 1:
                    // Page 1 is a SearchGroupFragment, and the outer searchGroupFragment used by
                    // doSearch is assigned here and in instantiateItem.
                    searchGroupFragment = SearchGroupFragment.newInstance(SearchFragmentActivity.this,
							mTopSearch != null ? mTopSearch.GROUP : null);
                    frag = searchGroupFragment;
                    break;
                case 2:
                    mSearchUserFragment = SearchUserFragment.newInstance(panto, mPageSize, "User", mMyId, mTopSearch == null ? null : mTopSearch.USER);
                    frag = mSearchUserFragment;
                    break;
                default:
                    frag = SearchPhotoFragment.newInstance(panto, mPageSize, "Photo", mTopSearch != null ? mTopSearch.IMAGE : null);
                    break;
            }

            return frag;
        }

        /**
         * Returns the stored query of the fragment at that position, or null when no reference has
         * been captured for it.
         */
        public String getQueryString(int position) {
            switch (position) {
                case 0:
                    if (mSearchScopeFragment != null) {
                        return mSearchScopeFragment.getQueryString();
                    }
                    break;
                case 1:
                    if (mSearchPhotoFragment != null) {
                        return mSearchPhotoFragment.getQueryString();
                    }
                    break;
                case 2:
                    if (mSearchUserFragment != null) {
                        return mSearchUserFragment.getQueryString();
                    }
                    break;
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses a fragment the FragmentManager already holds and calls
            // getItem only when there is none. Capturing references here therefore also covers
            // fragments restored without a call to getItem.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    if (createdFragment instanceof SearchScopeFragment)
                        mSearchScopeFragment = (SearchScopeFragment) createdFragment;
                    break;
                case 1:
                    if (createdFragment instanceof SearchPhotoFragment)
                        mSearchPhotoFragment = (SearchPhotoFragment) createdFragment;
                    if (createdFragment instanceof SearchGroupFragment)
                        searchGroupFragment = (SearchGroupFragment) createdFragment;
                    break;
                case 2:
                    if (createdFragment instanceof SearchUserFragment)
                        mSearchUserFragment = ((SearchUserFragment) createdFragment);
                    break;
            }
            return createdFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.search_activity_button_scope);
                    break;
                case 1:
                    title = getString(R.string.search_activity_button_photo);
                    break;
                case 2:
                    title = getString(R.string.search_activity_button_user);
                    break;
            }
            return title;
        }
    }


    /**
     * Drops focus from the search view as well as hiding the keyboard, so the focus listener does
     * not leave the field active.
     */
    public void hideKeyboard() {
        mSearchView.clearFocus();
        ScopeUtils.hideKeyboard(this);
    }

    /**
     * Works like a submit: it fills the field without submitting, trims the query, and searches
     * after 200 ms. Unlike a submit, it does not add the query to history.
     */
    private void doSearchFromSuggestion(String query) {
        mSearchView.clearFocus();
        ScopeUtils.hideKeyboard(this);

        mSearchView.setQuery(query, false);
        mSearchStringOld = mSearchString;
        mSearchString = query.trim();
        mSearchView.postDelayed(new Runnable() {
            public void run() {
                doSearch(mSearchString);
            }
        }, 200);
    }

    /**
     * Does nothing when there is no suggestion adapter, for example when no user id is known. The
     * new cursor is built from items, so the inserted query shows up only if insertItem changes
     * that list.
     */
    private void addSearchHistory(String query) {

        if (mSearchHistoryCursorAdapter != null) {

            mSearchHistoryCursorAdapter.insertItem(query);

            mSearchHistoryCursorAdapter.changeCursor(getSearchCursor(items));
        }
    }

    /**
     * The database is closed in the finally block even if the read throws. The returned list is
     * the helper's result; the empty list made first is only a starting value.
     */
    private ArrayList<String> getSearchHistory(long id, String type) {
        ArrayList<String> items = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try {
            items = db.getSearchHistory(id, type);
        } finally {
            if (db != null) {
                db.closeDB();
            }
        }
        return items;
    }

    /**
     * Deletes this user's "search_history" rows, then inserts the list from last to first, each
     * tagged "main_search". For example, ["c","b","a"] is inserted as "a", then "b", then "c".
     */
    private void saveSearchHistoryToSqlite(List<String> items, long id) {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.deleteData("search_history", id);
        try {
            for (int i = items.size(); i > 0; i--) {
                String searchStirng = items.get(i - 1);
                db.insertSearchHistory(new SearchHistoryItem(id, "main_search", searchStirng));
            }
        } finally {
            if (db != null) {
                db.closeDB();
            }
        }
    }

    /**
     * Does nothing until the pager and its adapter are set up.
     */
    private void cancelLoading() {
        if (null != mViewPager && null != mViewPager.getAdapter()) {
            switch (mViewPager.getCurrentItem()) {
                case 1:
                    if (null != mSearchPhotoFragment && mViewPager.getCurrentItem() == 0) {
                        mSearchPhotoFragment.cancelLoading();
                    }
                    break;
                case 0:
                default:
                    break;
            }
        }
    }
}
