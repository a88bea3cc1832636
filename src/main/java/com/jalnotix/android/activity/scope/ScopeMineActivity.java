/*
 * Shows one scope in one of three forms, chosen from the scope's fields: a WebView for a non-empty
 * h5 url, a PictureTextWebShowFragment when contentType is "MIXED", and otherwise a two-column
 * staggered grid of photos. onCreate assembles mScope from the "Scope" extra, fills any missing
 * id, caption, description or cover from the other extras, and then lets showPage pick the form.
 * For the grid, loadAlbum fires two requests: pat.getScope, whose answer arrives in
 * onGetScopeAsyncTaskFinished, and GetScopeImagesTask for the first page of photos. If the fetched
 * scope turns out to be a web page or article, mAdapter is dropped and showPage runs again, and
 * later album callbacks stop when they find mAdapter null. Returning from the edit, forum or
 * photo-picker screens reloads the album.
 */
package com.jalnotix.android.activity.scope;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoGetScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.prepare.activity.ChoosePictureFromAlbumFragmentActivity;
import com.jalnotix.android.prepare.activity.GetSimilarListActivity;
import com.jalnotix.android.prepare.fragment.PictureTextWebShowFragment;
import com.jalnotix.android.prepare.fragment.ScopeMineCommentFragment;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;

import java.util.ArrayList;
import java.util.Date;

/**
 * The scope page: a web page (Scope with an h5 url), a picture-text article (contentType MIXED),
 * or else an album, whose header and photos ScopeStaggeredAdapter shows; opened by id alone, it
 * turns to the article or web page once the fetched scope says so. Reads the extras "Scope",
 * "ScopeId", "ScopeName", "ScopeDescription", "ScopeCoverImage", "is_open_comment", "Is_From_Mail".
 */
public class ScopeMineActivity extends AsyncAppCompatActivity implements PantoGetScopeAsyncTaskCallback,
        PantoAddFavoriteScopeAsyncTaskCallback, PantoRemoveFavoriteScopeAsyncTaskCallback {

    /**
     * Static, so it is shared by every instance: false from onResume until the next onStop, true
     * otherwise.
     */
    public static boolean inBackground = true;

    /**
     * Photos per request; also passed to SingleMediaActivity as its page size.
     */
    private static final int PAGE_SIZE = 100;
    private static final int REQUEST_EDIT = 10;
    /**
     * Shared by the forum and by the camera and album pickers, so returning from any of them
     * reloads the album.
     */
    private static final int REQUEST_FORUM = 11;

    private Scope mScope;
    private long mMyUserId;
    private ScopeStaggeredAdapter mAdapter;
    /**
     * Holds the same photos as the adapter; used for the click bounds check and handed to
     * SingleMediaActivity.
     */
    private ArrayList<ImageInfo> mImages = new ArrayList<ImageInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mScope = (Scope) intent.getSerializableExtra("Scope");
        // -1 stands for no id; loadAlbum skips fetching when the id is null or -1.
        long scopeId = intent.getLongExtra("ScopeId", -1);
        if (mScope == null) {
            mScope = new Scope();
            mScope.setId(scopeId);
        } else if (mScope.getId() == null && scopeId != -1) {
            // An id from "ScopeId" only fills a missing one and never overrides the id inside
            // "Scope".
            mScope.setId(scopeId);
        }
        if (mScope.getCaption() == null)
            mScope.setCaption(intent.getStringExtra("ScopeName"));
        if (mScope.getDescription() == null)
            mScope.setDescription(intent.getStringExtra("ScopeDescription"));
        if (mScope.getCoverImage() == null)
            mScope.setCoverImage(intent.getStringExtra("ScopeCoverImage"));
        // Read before showPage, which hands it to the adapter.
        mMyUserId = mScopeUserSharedPreference.getUserId();

        setContentView(R.layout.scope_mine_activity_layout);
        // A restored article fragment comes back by itself.
        if (savedInstanceState == null || !"MIXED".equals(mScope.contentType))
            showPage();
    }

    private static boolean isPageOf(Scope scope) {
        // Uses the same tests as the first two branches of showPage, so a true result means
        // showPage will not build the album.
        return !TextUtils.isEmpty(scope.getH5Url()) || "MIXED".equals(scope.contentType);
    }

    // A web page or an article for a scope that is one, otherwise the album.
    private void showPage() {
        // The h5 url is checked first, so a scope that has both a url and contentType "MIXED"
        // shows as a web page.
        if (!TextUtils.isEmpty(mScope.getH5Url())) {
            WebView webView = (WebView) findViewById(R.id.scope_mine_web);
            webView.getSettings().setJavaScriptEnabled(true);
            // With a WebViewClient set, links load inside this WebView instead of being handed to
            // a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(mScope.getH5Url());
            webView.setVisibility(View.VISIBLE);
        } else if ("MIXED".equals(mScope.contentType)) {
            Fragment fragment = new PictureTextWebShowFragment();
            Bundle args = new Bundle();
            args.putSerializable("Scope", mScope);
            args.putBoolean("is_open_comment", getIntent().getBooleanExtra("is_open_comment", false));
            fragment.setArguments(args);
            // Allowing state loss lets this run from the async scope callback even after the
            // activity state has been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        } else {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.scope_mine_grid);
            // Two columns that scroll vertically.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            mAdapter = new ScopeStaggeredAdapter(this, mImages, mScope, mMyUserId, getSupportFragmentManager());
            mAdapter.isFromMail(getIntent().getBooleanExtra("Is_From_Mail", false));
            mAdapter.setOnItemClickListener(new ScopeStaggeredAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Ignores positions that fall outside the loaded photos.
                    if (position < 0 || position >= mImages.size())
                        return;
                    Intent media = new Intent(ScopeMineActivity.this, SingleMediaActivity.class);
                    media.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.SCOPE);
                    media.putExtra("MediaSearchId", mScope.getId());
                    media.putExtra("UserId", mMyUserId);
                    media.putExtra("Scope", mScope);
                    media.putExtra("Position", position);
                    // The whole loaded list goes along with the tapped index, so the media screen
                    // can page through the photos.
                    media.putExtra("MediaDetailsSerialized", mImages);
                    media.putExtra("MediaDetailsPageSize", PAGE_SIZE);
                    startActivity(media);
                }

                @Override
                public void onMailRecognizeClick(String url) {
                    startActivity(new Intent(ScopeMineActivity.this, GetSimilarListActivity.class).putExtra("target_url", url));
                }
            });
            recyclerView.setAdapter(mAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            loadAlbum();
        }
    }

    private void loadAlbum() {
        // Needs both the request helper and a real id; if either is missing, the grid stays empty.
        if (pat != null && mScope.getId() != null && mScope.getId() != -1) {
            // The two requests run in parallel and may finish in either order; both the scope
            // callback and the images task check mAdapter.
            pat.getScope(this, mScope.getId());
            new GetScopeImagesTask().execute(mScope.getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only while the album is showing, and does so for any result code.
        if (mAdapter != null && (requestCode == REQUEST_EDIT || requestCode == REQUEST_FORUM)) {
            // Both lists are cleared before reloading so photos are not listed twice.
            mImages.clear();
            mAdapter.clear();
            loadAlbum();
        }
    }

    @Override
    public void onGetScopeAsyncTaskFinished(Scope result) {
        // A null mAdapter means a web page or article is showing, so the fetched scope is not
        // applied.
        if (result == null || mAdapter == null)
            return;
        mScope = result;
        // Opened by id alone, the scope may turn out to be an article or a web page.
        if (isPageOf(result)) {
            // Dropping the adapter makes a pending GetScopeImagesTask discard its photos.
            mAdapter = null;
            findViewById(R.id.scope_mine_grid).setVisibility(View.GONE);
            showPage();
            return;
        }
        mAdapter.showCounts(result);
        mAdapter.showActionButtons();
        mAdapter.notifyDataSetChanged();
        // Comment data is set only once the adapter has created its tab layout.
        if (mAdapter.getTabLayout() != null)
            mAdapter.setCommentData(result);
    }

    public void addCommentFragment(Scope scope) {
        ScopeMineCommentFragment fragment = new ScopeMineCommentFragment();
        Bundle args = new Bundle();
        args.putSerializable("Scope", scope);
        fragment.setArguments(args);
        // Added to the back stack, so Back or removeCommentFragment pops it off.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment)
                .addToBackStack(ScopeMineCommentFragment.class.getSimpleName()).commit();
    }

    public void removeCommentFragment() {
        // Pops the top back-stack entry, whatever fragment it holds.
        getSupportFragmentManager().popBackStack();
    }

    public void favoriteScope(Scope scope) {
        // Without the request helper, the call does nothing.
        if (pat != null)
            pat.addFavoriteScope(this, scope.getId());
    }

    public void unfavoriteScope(Scope scope) {
        if (pat != null)
            pat.removeFavoriteScope(this, scope.getId());
    }

    @Override
    public void addFavoriteScope(long scopeId) {
        // Acts on the page's current scope, mScope.
        favoriteScope(mScope);
    }

    @Override
    public void removeFavoriteScope(long scopeId) {
        unfavoriteScope(mScope);
    }

    @Override
    public void onAddFavoriteScopeAsyncTaskFinished(Scope scope) {
    }

    @Override
    public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
    }

    // Adds photos to this scope, from the camera or from the album.
    public void showSelectMediaSourceDialog(View view) {
        new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.scope_add_from_camera), getString(R.string.scope_add_from_album)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the camera and item 1 the album; either returns under
                // REQUEST_FORUM, so coming back reloads the photos.
                Intent intent = new Intent(ScopeMineActivity.this,
                        which == 0 ? CameraFragmentActivity.class : ChoosePictureFromAlbumFragmentActivity.class);
                intent.putExtra("Scope", mScope);
                intent.putExtra("ScopeId", mScope.getId());
                intent.putExtra("ScopeName", mScope.getCaption());
                startActivityForResult(intent, REQUEST_FORUM);
            }
        }).show();
    }

    public void startForumActivity(View view, int position, boolean showSoftKeyboard) {
        Intent intent = new Intent(this, ScopeForumActivity.class);
        intent.putExtra("Scope", mScope);
        intent.putExtra("UserId", mMyUserId);
        intent.putExtra("MyName", mScopeUserSharedPreference.getUserName());
        intent.putExtra("MyAvatarUrl", mScopeUserSharedPreference.getUserAvatar());
        // Tells the forum whether to open the soft keyboard straight away.
        intent.putExtra("showSoftKeyboard", showSoftKeyboard);
        startActivityForResult(intent, REQUEST_FORUM);
    }

    public void startInfoActivity(View view) {
        // Returns under REQUEST_EDIT, so any edits are reloaded.
        startActivityForResult(new Intent(this, ScopeInfoActivity.class).putExtra("Scope", mScope)
                .putExtra("UserId", mMyUserId), REQUEST_EDIT);
    }

    public void startMeActivity(long userId, String avatarUrl) {
        startActivity(new Intent(this, MeActivity.class).putExtra("UserId", userId).putExtra("MediaUrl", avatarUrl));
    }

    private class GetScopeImagesTask extends AsyncTask<Long, Void, ScopeImageList> {

        @Override
        protected ScopeImageList doInBackground(Long... params) {
            try {
                // Called with the scope id, the current time, 0 and PAGE_SIZE, and only this one
                // page is loaded; an exception gives null and leaves the grid as it is.
                return pantoOperations.getJalnoTix(params[0], new Date(), 0, PAGE_SIZE);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ScopeImageList result) {
            // Photos that arrive after a switch to web page or article are dropped, because
            // mAdapter is null by then.
            if (result != null && result.getImages() != null && mAdapter != null) {
                mImages.addAll(result.getImages());
                mAdapter.addEntries(result.getImages());
            }
        }
    }
}
