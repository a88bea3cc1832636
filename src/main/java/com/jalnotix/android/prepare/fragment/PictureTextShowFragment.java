/*
 * Shows one picture-and-text scope as a list with a header and footer, either fetched from the
 * server when the arguments carry a ScopeId or built from a local item list passed in the
 * arguments. onCreate reads the arguments, the current user from shared preferences and the API
 * client; onCreateView then picks the mode from scopeId. In server mode FetchJalnoTixTask fills
 * the header and refills onlineInfo, the list given to the adapter, and sets scope and
 * mScopeImageList, which the click handlers read. Edit results either close the host activity or
 * trigger a new fetch.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeForumActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.dialog.ShareDialog;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.PictureTextEditFragmentActivity;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter;
import com.jalnotix.android.prepare.adapter.PictureTextShowAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureTextShowFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays -1 when no ScopeId argument is given, which selects local preview mode: no operation
     * bar, no fetch, adapter over localInfo.
     */
    private long scopeId = -1;
    private PictureTextShowAdapter mAdapter;
    private TextView mTitleView, mTimeView, mCountView, mUserNameTv;
    private Context mContext;
    private ImageView editView, likeView;
    private String title;
    private ImageLoader mImageLoader;
    /**
     * Created empty up front because the adapter is built over it before the fetch ends; the fetch
     * clears and refills it in place.
     */
    private ArrayList<ImageInfo> onlineInfo = new ArrayList<>();
    /**
     * Null when the fragment has no arguments, in which case the local-mode adapter gets a null
     * list.
     */
    private ArrayList<PictureTextEditAdapter.ItemModel> localInfo;
    /**
     * Set from the server's liked flag after each fetch, then flipped on every like click before
     * the server answers.
     */
    private boolean isLike = false;
    /**
     * Assigned on the background thread by the fetch; stays null until a fetch succeeds.
     */
    private Scope scope;
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Whole fetch response, handed to the edit screen.
     */
    private ScopeImageList mScopeImageList;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    private long mMyUserId;
    private String mMyUserName, mMyAvatar, coverPath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);

        // If the connection lookup throws, pantoOperations and pat stay null; the fetch then fails
        // inside its own try block and returns null, leaving the list empty.
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The preference singleton is initialised only once, by whichever screen reaches it first.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        mMyUserId = mScopeUserSharedPreference.getUserId();
        mMyUserName = mScopeUserSharedPreference.getUserName();
        mMyAvatar = mScopeUserSharedPreference.getUserAvatar();

        Bundle mBundle = getArguments();
        if (mBundle != null) {
            // Missing keys fall back to -1 for the id and null for the other values.
            scopeId = mBundle.getLong("ScopeId", -1);
            title = mBundle.getString("title");
            localInfo = (ArrayList<PictureTextEditAdapter.ItemModel>) mBundle.getSerializable("image_list");
            coverPath = mBundle.getString("cover_path");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_picture_show_layout, null);
        ListView mListView = (ListView) mView.findViewById(R.id.lv_picture_show);

        View headerView = inflater.inflate(R.layout.layout_header_show_picture_text, null);

        mView.findViewById(R.id.iv_back).setOnClickListener(this);

        mTitleView = (TextView) headerView.findViewById(R.id.tv_name);
        mTimeView = (TextView) headerView.findViewById(R.id.tv_time);
        mCountView = (TextView) headerView.findViewById(R.id.tv_view_count);
        mUserNameTv = (TextView) headerView.findViewById(R.id.tv_user_name);

        // Header and footer are added before setAdapter, which older platform versions require for
        // list headers.
        mListView.addHeaderView(headerView);

        View footerView = inflater.inflate(R.layout.layout_footer_show_picture_text, null);
        mListView.addFooterView(footerView);

        if (scopeId != -1) {

            // Only the bar is shown here; the edit and like icons stay hidden until the fetch
            // decides whether the viewer owns the scope.
            mView.findViewById(R.id.ll_operation).setVisibility(View.VISIBLE);

            mView.findViewById(R.id.iv_comment).setOnClickListener(this);
            editView = (ImageView) mView.findViewById(R.id.iv_edit);
            likeView = (ImageView) mView.findViewById(R.id.iv_like);
            mView.findViewById(R.id.iv_share).setOnClickListener(this);
            editView.setOnClickListener(this);
            likeView.setOnClickListener(this);

            mAdapter = new PictureTextShowAdapter(mContext, onlineInfo);

            new FetchJalnoTixTask().execute();
        } else {
            mUserNameTv.setText(mMyUserName);
            mTitleView.setText(title);

            mAdapter = new PictureTextShowAdapter(mContext, localInfo);
        }

        mListView.setAdapter(mAdapter);

        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;

            case R.id.iv_like:
                // Likes only apply to a server scope; in local mode the like icon is never wired
                // up.
                if (scopeId != -1) {
                    // The icon changes before the request finishes, and the callbacks ignore the
                    // result, so the icon shows the user's choice rather than a confirmed server
                    // state.
                    isLike = !isLike;
                    likeView.setImageResource(isLike ? R.drawable.homeview_album_others_ic_star_h : R.drawable.homeview_album_others_ic_star_n);
                    if (isLike) {
                        pat.addFavoriteScope(addCallback, scopeId);
                    } else {
                        pat.removeFavoriteScope(removeCallback, scopeId);
                    }
                }
                break;

            case R.id.iv_edit:
                Intent mEditIntent = new Intent(mContext, PictureTextEditFragmentActivity.class);
                // The edit icon is only made visible by onPostExecute, so by the time it can be
                // tapped mScopeImageList holds the fetched data.
                mEditIntent.putExtra("scope_info", mScopeImageList);
                startActivityForResult(mEditIntent, Code_Request_Edit);
                break;

            case R.id.iv_comment:

                // scope stays null until FetchJalnoTixTask completes, so comment and share do
                // nothing before then.
                if (scope != null) {
                    Intent commentIntent = new Intent(mContext, ScopeForumActivity.class);
                    commentIntent.putExtra("Scope", scope);
                    commentIntent.putExtra("UserId", mMyUserId);
                    commentIntent.putExtra("MyName", mMyUserName);
                    commentIntent.putExtra("MyAvatarUrl", mMyAvatar);
                    startActivity(commentIntent);
                }
                break;
            case R.id.iv_share:
                if (scope != null) {
                    ShareDialog mDialog = new ShareDialog(mContext);
                    // The share link carries the scope id as its id query parameter; caption,
                    // description and cover image come from the fetched scope.
                    String shareUrl = "http://event.sharelink.example/custom-link.html?id=" + scope.getId();
                    mDialog.setShareContent(scope.getCaption(), scope.getDescription(), shareUrl, scope.getCoverImage());
                    mDialog.show();
                }
                break;
        }
    }

    /**
     * Request code that routes the edit screen's result back through onActivityResult.
     */
    private final int Code_Request_Edit = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Code_Request_Edit:
                if (data != null) {
                    // A DeleteScope extra of 0 closes this screen and forwards the same intent as
                    // RESULT_OK to whoever opened the host activity; a missing extra reads as -1
                    // and skips this.
                    if (data.getIntExtra("DeleteScope", -1) == 0) {
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                    // Checked independently of the delete case, so a have_update flag triggers a
                    // fresh fetch that rewrites the header and list.
                    if (data.getBooleanExtra("have_update", false)) {
                        new FetchJalnoTixTask().execute();
                    }
                }
                break;
        }
    }

    /**
     * Loads the scope and its images off the UI thread; any exception or a null response yields a
     * null list, which onPostExecute ignores.
     */
    private class FetchJalnoTixTask extends AsyncTask<Void, Void, List<ImageInfo>> {

        @Override
        protected List<ImageInfo> doInBackground(Void... params) {
            List<ImageInfo> list = null;
            try {
                // Besides returning the images, this stores the response and its scope in fields
                // that the UI thread reads later.
                mScopeImageList = pantoOperations.getJalnoTix(scopeId, new Date(), 0, 100);
                if (mScopeImageList != null) {
                    scope = mScopeImageList.getScope();
                    list = mScopeImageList.getImages();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ImageInfo> jalnoTixItems) {

            // A fragment closed before the fetch ended has no resources to fill the header with.
            if (jalnoTixItems != null && isAdded()) {

                // The header is filled only when the response held a scope, though the image list
                // is still applied when it did not.
                if (scope != null) {

                    mTitleView.setText(scope.getCaption());
                    mUserNameTv.setText(scope.getOwner().getName());
                    if (scope.getCreationTime() != null) {
                        mTimeView.setText(mTimeFormat.format(scope.getCreationTime()));
                    } else {
                        mTimeView.setVisibility(View.GONE);
                    }
                    // The view count is inserted into the format_view_count string resource.
                    mCountView.setText(String.format(getString(R.string.format_view_count), scope.getStats()
                            .getViewCount()));

                    // Owners can edit their scope; others can only like it
                    if (mMyUserId == scope.getOwner().getId()) {
                        editView.setVisibility(View.VISIBLE);
                    } else {
                        isLike = scope.getStats().isLiked();
                        likeView.setVisibility(View.VISIBLE);
                        likeView.setImageResource(isLike ? R.drawable.homeview_album_others_ic_star_h
                                : R.drawable.homeview_album_others_ic_star_n);
                    }

                }

                // Replacing the contents of the same list object, rather than assigning a new one,
                // keeps the adapter pointed at the data it was built with.
                onlineInfo.clear();
                onlineInfo.addAll(jalnoTixItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skips null or empty URIs so the loader is never asked for an image with no address.
     */
    private void displayImage(String imageUri, ImageView imageView) {
        if (!TextUtils.isEmpty(imageUri)) {
            mImageLoader.displayImage(imageUri, imageView);
        }
    }

    private PantoOperations pantoOperations;
    private PantoAsyncTasks pat;

    /**
     * PantoAsyncTasks requires a callback object; both methods have empty bodies, so the outcome
     * of removing a favourite is not acted on.
     */
    private PantoRemoveFavoriteScopeAsyncTaskCallback removeCallback = new PantoRemoveFavoriteScopeAsyncTaskCallback() {

        @Override
        public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
        }

        @Override
        public void removeFavoriteScope(long scopeId) {
        }
    };

    /**
     * Same as removeCallback for adding a favourite: the returned scope is discarded.
     */
    private PantoAddFavoriteScopeAsyncTaskCallback addCallback = new PantoAddFavoriteScopeAsyncTaskCallback() {

        @Override
        public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {
        }

        @Override
        public void addFavoriteScope(long scopeId) {
        }
    };
}
