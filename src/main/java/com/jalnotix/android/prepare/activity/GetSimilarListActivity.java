/*
 * Finds items similar to one picture and shows them as a two-column grid plus a swipeable pager of
 * detail pages. ImageLoader fetches mTargetUrl into mTargetView, and its completion callback keeps
 * the bitmap, starts a search through loadDate and places a centred square crop frame on
 * mCropView. loadDate empties the shared result lists and runs GetSimilarTask, whose onPostExecute
 * appends each result to dataList and adds a matching SimilarDetailShowFragment to
 * mDetailFragments, so a grid position and a pager page line up. Confirming a crop draws the
 * framed region into a new bitmap and searches that instead, while researchClick loads a new URL
 * and restarts the whole chain.
 */
package com.jalnotix.android.prepare.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.widget.SpacesItemDecoration;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.adapter.SimilarRecyclerAdapter;
import com.jalnotix.android.prepare.bean.SearchSimilarBean;
import com.jalnotix.android.prepare.fragment.SimilarDetailShowFragment;
import com.jalnotix.android.prepare.network.NetworkRequest;
import com.jalnotix.android.prepare.utils.QiniuUtils;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.prepare.utils.crop.CropImageView;
import com.jalnotix.android.prepare.utils.crop.HighlightView;
import com.jalnotix.android.prepare.utils.crop.RotateBitmap;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.FileUtils;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Scope APP  找相似
 *
 */

public class GetSimilarListActivity extends FragmentActivity implements View.OnClickListener {

    private Context mContext;
    //商品列表相关
    private RelativeLayout   similarShow;
    /**
     * One dialog serves both the search and the upload; loadDate and UploadCropImageTask show it
     * with their own message, and the search tasks dismiss it when they finish.
     */
    private ProgressDialog mLoadingDialog;
    private SimilarRecyclerAdapter  mAdapter;
    /**
     * Entry i here and entry i of mDetailFragments come from the same result, because both are
     * filled from one response in the same order; itemClick relies on that to open the matching
     * page.
     */
    private ArrayList<SearchSimilarBean> dataList = new ArrayList<>();
    //商品详情内容相关
    private ViewPager mViewPager;
    private PageFragmentAdapter mPageAdapter;
    private ArrayList<Fragment> mDetailFragments = new ArrayList<>();
    //工具
    private ImageLoader mImageLoader;
    /**
     * Shows the picture being searched; tapping it searches the whole picture again.
     */
    private ImageView mTargetView;
    private Toolbar mToolbar;
    /**
     * Used only when the launching intent carries no non-empty "target_url" extra; researchClick
     * replaces it later.
     */
    private String  mTargetUrl = "http://img.shop.example/goods/2017/02-23/471613923.jpg?ref=gal1%5C";
    /**
     * Stays null when looking up the primary connection throws; it is only handed to QiniuUtils
     * for uploads.
     */
    private PantoOperations pantoOperations;
    //裁剪相关
    private CropImageView mCropView;
    private View mCropContainLayout;
    private ImageView mCropStartView;
    private ImageView mCropCancelView;
    /**
     * Null until the first image load completes, which the click and crop handlers check before
     * using it; each completed load replaces it with rotation 0.
     */
    private RotateBitmap mTargetBitmap;
    /**
     * Recreated on every completed load, so the crop frame always belongs to the current picture.
     */
    private HighlightView mHighlightView;
    //没图相关
    private View mEmptyViewLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_similar_layout);

        mContext = this;
        mImageLoader = ScopeImageUtils.getImageLoader(this);
        // An absent or empty extra keeps the default URL; this must happen before initView, which
        // starts loading mTargetUrl.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("target_url"))) {
            mTargetUrl = getIntent().getStringExtra("target_url");
        }
        //pantoOperations  for qiniu upload
        try {
            // Any failure in this chain is printed and ignored, so the screen still opens and
            // searching still works, since GetSimilarTask does not use this object.
            pantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initView needs mImageLoader and mTargetUrl already set, because it starts the image load
        // that triggers the first search.
        initView();

        UmengClickUtils.recognitionClick(mContext);
    }

    private void initView() {

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_toolbar_back).setOnClickListener(this);
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);

        //商品列表
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rv_similar_show);
        // Two columns; each cell gets 5dp, converted to pixels, of spacing on all four sides.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int x = ScopeUtils.dpToPixel(5.0F, mContext);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(x, x, x, x, null));
        mAdapter = new SimilarRecyclerAdapter(this, dataList);
        // Clicks on a grid item open the detail pager at the same index.
        mAdapter.setItemClickListener(mItemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        //商品详情
        mViewPager = (ViewPager) findViewById(R.id.vp_similar_show);
        mPageAdapter = new PageFragmentAdapter(getSupportFragmentManager(), mDetailFragments);
        mViewPager.setAdapter(mPageAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby detail
        // fragments are not rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);
        // Holds the pager; it is hidden until a grid item is tapped and hidden again by
        // mCloseClickListener.
        similarShow = (RelativeLayout) findViewById(R.id.rl_similar_show);

        //待搜索图片
        mTargetView = (ImageView) findViewById(R.id.iv_search_pic);
        mCropView = (CropImageView) findViewById(R.id.iv_crop_view);
        // Loading the target image drives the first search: onLoadingComplete starts it and sets
        // up the crop view, at once when the picture is cached, so the crop view is found first.
        mImageLoader.displayImage(mTargetUrl, mTargetView, mImageLoadingListener);
        mTargetView.setOnClickListener(this);

        mToolbar = (Toolbar) findViewById(R.id.bar_old_live);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.layout_appbar);
        // Fades the toolbar in as the appbar collapses.
        appBarLayout.addOnOffsetChangedListener(mOffSetChangeListener);

        mCropStartView = (ImageView) findViewById(R.id.iv_crop);
        mCropStartView.setOnClickListener(this);
        mCropCancelView = (ImageView) findViewById(R.id.iv_crop_cancel);
        mCropCancelView.setOnClickListener(this);
        mCropContainLayout = findViewById(R.id.rv_crop);
        mEmptyViewLayout = findViewById(R.id.ll_empty_view);
        findViewById(R.id.iv_crop_ok).setOnClickListener(this);

        //设置canDrag接口，裁剪的时候禁止拖拽
        CoordinatorLayout.LayoutParams params=(CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();
        // The appbar cannot be dragged while the crop panel is visible, so a drag on the crop frame is
        // not taken as a scroll; it can be dragged only while mCropContainLayout is GONE.
        AppBarLayout.Behavior behavior=new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return mCropContainLayout.getVisibility() == View.GONE;
            }
        });
        params.setBehavior(behavior);

    }


    /**
     * Both lists are cleared in place rather than replaced, because the grid and pager adapters
     * hold these same list objects; they are told at once, so that no layout meets the pager's
     * old count. Results are appended when GetSimilarTask finishes.
     */
    private void loadDate(Bitmap target) {
        // Also called by onClick and searchCropImage, so every search path shows the same dialog
        // and starts from empty lists.
        mLoadingDialog.setMessage(getString(R.string.loading_discern));
        mLoadingDialog.show();
        dataList.clear();
        mDetailFragments.clear();
        mAdapter.notifyDataSetChanged();
        mPageAdapter.notifyDataSetChanged();
        // A new task starts on every call, and each task that finishes appends its results to the
        // lists.
        new GetSimilarTask().execute(target);
    }

    /**
     * -----------------------------------友盟统计----------------------------------
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Session tracking for the analytics library; onResume and onPause are kept in pairs.
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }
    //------------------------------------------listener----------------------------------
    private  ImageLoadingListener mImageLoadingListener = new ImageLoadingListener(){

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            // Rotation 0, so getRotateMatrix adds no turn when the crop is drawn.
            mTargetBitmap = new RotateBitmap(loadedImage, 0);
            // The search starts with the whole image before the crop frame exists; a cropped
            // search happens only when the user confirms a frame.
            loadDate(loadedImage);
            mCropView.setImageRotateBitmapResetBase(mTargetBitmap, true);
            mHighlightView = new HighlightView(mCropView);
            int width = loadedImage.getWidth();
            int height = loadedImage.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // The initial crop frame is a square as wide as the image's shorter side, centred. For
            // example, 800x1200 gives x = 0, y = 200 and a frame from (0,200) to (800,1000).
            int cropWidth = Math.min(width, height);
            int cropHeight = cropWidth;
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);

            // imageRect spans the full bitmap in pixels and cropRect lies inside it, so the frame
            // starts within the image bounds.
            mHighlightView.setup(mCropView.getUnrotatedMatrix(), imageRect, cropRect, false);
            mHighlightView.setFocus(true);
            mCropView.cleanAndAdd(mHighlightView);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };



    /**
     * itemClick and researchClick are the two actions a grid item can report.
     */
    private SimilarRecyclerAdapter.OnItemClick mItemClickListener = new SimilarRecyclerAdapter.OnItemClick() {
        @Override
        public void itemClick(int position) {
            similarShow.setVisibility(View.VISIBLE);
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void researchClick(String url) {
            // The new URL goes through the same listener, so its completion clears the results,
            // searches again and resets the crop frame.
            mTargetUrl = url;
            mImageLoader.displayImage(mTargetUrl, mTargetView, mImageLoadingListener);
        }
    };

    private AppBarLayout.OnOffsetChangedListener mOffSetChangeListener = new AppBarLayout.OnOffsetChangedListener() {
        // Read once on the first callback, with -1 meaning not yet known; later changes to the
        // appbar's range are not picked up.
        int scrollRange = -1;
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (scrollRange == -1) {
                scrollRange = appBarLayout.getTotalScrollRange();
            }
            // scrollRange + verticalOffset is the distance left before the appbar is fully
            // collapsed; with a range of 300 and an offset of -250 it is 50, so alpha is (100 -
            // 50) / 100 = 0.5, fully collapsed gives 1, and an offset of -150 leaves 150, which
            // hides the toolbar.
            if (scrollRange + verticalOffset < 100) {
                float alpha = (100 - (scrollRange + verticalOffset)) / (float)100;
                mToolbar.setAlpha(alpha);
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Given to every detail fragment, so closing any page returns to the grid.
     */
    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            similarShow.setVisibility(View.GONE);
        }
    };


    /**
     * -----------------------------------逻辑----------------------------------
     */
    private void searchCropImage() {
        // Nothing to crop until the first image load has completed.
        if (mHighlightView == null || mTargetBitmap == null) {
            return;
        }

        // The rectangle's size at scale 1.0 sets the size of the output bitmap.
        Rect mCropRect = mHighlightView.getScaledCropRect(1.0F);
        try {

            // RGB_565 has no alpha and takes two bytes per pixel.
            Bitmap croppedImage = Bitmap.createBitmap(mCropRect.width(), mCropRect.height(),  Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(croppedImage);
            RectF dstRect = new RectF(0, 0, mCropRect.width(), mCropRect.height());

            Matrix m = new Matrix();
            // With FILL and source and destination of equal size, this is a pure shift of the
            // frame's corner to (0,0); the frame from (0,200) to (800,1000) moves by (0,-200) and
            // fills the 800x800 bitmap.
            m.setRectToRect(new RectF(mCropRect), dstRect, Matrix.ScaleToFit.FILL);
            // preConcat applies the bitmap's rotation before that shift, so the rectangle is taken
            // from the rotated picture.
            m.preConcat(mTargetBitmap.getRotateMatrix());
            canvas.drawBitmap(mTargetBitmap.getBitmap(), m, null);

            // The cropped bitmap is searched, while mTargetBitmap keeps the whole image so the
            // user can crop again.
            loadDate(croppedImage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the same crop as searchCropImage, writes it as a JPEG at quality 90 to the temporary
     * crop file, then uploads that file.
     */
    private void saveCropImage() {
        if (mHighlightView == null || mTargetBitmap == null) {
            return;
        }

        Rect mCropRect = mHighlightView.getScaledCropRect(1.0F);
        try {

            Bitmap croppedImage = Bitmap.createBitmap(mCropRect.width(), mCropRect.height(),  Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(croppedImage);
            RectF dstRect = new RectF(0, 0, mCropRect.width(), mCropRect.height());

            Uri mCropTempUri = Uri.fromFile(FileUtils.getTempCropFile());
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(mCropRect), dstRect, Matrix.ScaleToFit.FILL);
            m.preConcat(mTargetBitmap.getRotateMatrix());
            canvas.drawBitmap(mTargetBitmap.getBitmap(), m, null);

            OutputStream outputStream = getContentResolver().openOutputStream(mCropTempUri);

            // The JPEG is written only when the resolver returns a stream.
            if (outputStream != null) {
                croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }

            // The no-argument constructor leaves isFilePic false, so this upload's result does not
            // replace mTargetUrl.
            new UploadCropImageTask().execute(mCropTempUri.getPath());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -----------------------------------事件----------------------------------
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.iv_toolbar_back: {
                finish();
                break;
            }
            case R.id.iv_search_pic: {
                // the picture may not have finished loading yet
                if (mTargetBitmap != null) {
                    // Searches the whole picture again, not the cropped part.
                    loadDate(mTargetBitmap.getBitmap());
                }
                break;
            }
            case R.id.iv_crop_cancel: {
                // Hiding the crop panel also lets the appbar be dragged again, through the canDrag
                // callback.
                mCropContainLayout.setVisibility(View.GONE);
                mCropStartView.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.iv_crop_ok: {
                // The panel stays open, so the frame can be adjusted and searched again.
                searchCropImage();
                break;
            }
            case R.id.iv_crop: {
                mCropContainLayout.setVisibility(View.VISIBLE);
                mCropStartView.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * -----------------------------------后台----------------------------------
     */
    private class GetSimilarTask extends AsyncTask<Bitmap, Void, ArrayList<SearchSimilarBean>> {

        @Override
        protected ArrayList<SearchSimilarBean> doInBackground(Bitmap... args) {
            return NetworkRequest.getSimilarList(args[0], getAssets());
        }

        @Override
        protected void onPostExecute(ArrayList<SearchSimilarBean> imageList) {
            // The dialog may already be gone if another task finished first.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            // The empty view is shown only for a null or empty result.
            mEmptyViewLayout.setVisibility(imageList == null || imageList.isEmpty() ? View.VISIBLE : View.GONE);

            if (imageList != null) {
                // Appends to the lists emptied by loadDate; the grid is told before the fragments
                // are built.
                dataList.addAll(imageList);
                mAdapter.notifyDataSetChanged();
                for (SearchSimilarBean itemBean:imageList) {
                    // Each fragment gets its result as the "item_bean" argument and the shared
                    // close listener, in the same order as dataList.
                    SimilarDetailShowFragment  itemFragment = new SimilarDetailShowFragment();
                    itemFragment.setCloseClickListener(mCloseClickListener);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item_bean", itemBean);
                    itemFragment.setArguments(bundle);
                    mDetailFragments.add(itemFragment);
                }
                mPageAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Works like GetSimilarTask, except that a null bitmap returns null without a request and the
     * empty view is always hidden, even for no results.
     */
    private class GetSearchResultTask extends AsyncTask<Bitmap, Void, ArrayList<SearchSimilarBean>> {

        @Override
        protected ArrayList<SearchSimilarBean> doInBackground(Bitmap... args) {
            return args[0] == null ? null : NetworkRequest.getSearchResult(args[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchSimilarBean> imageList) {

            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            mEmptyViewLayout.setVisibility(View.GONE);

            if (imageList != null) {
                dataList.addAll(imageList);
                mAdapter.notifyDataSetChanged();
                for (SearchSimilarBean itemBean:imageList) {
                    SimilarDetailShowFragment  itemFragment = new SimilarDetailShowFragment();
                    itemFragment.setCloseClickListener(mCloseClickListener);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item_bean", itemBean);
                    itemFragment.setArguments(bundle);
                    mDetailFragments.add(itemFragment);
                }
                mPageAdapter.notifyDataSetChanged();
            }
        }
    }

    private class UploadCropImageTask extends AsyncTask<String, Void, String> {

        /**
         * Only true when the task is built with the boolean constructor.
         */
        private boolean isFilePic = false;

        public UploadCropImageTask() {
        }

        public UploadCropImageTask(boolean isFilePic) {
            this.isFilePic = isFilePic;
        }

        @Override
        protected void onPreExecute() {
            mLoadingDialog.setMessage(getString(R.string.loading_update));
            mLoadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // pantoOperations may be null here if the connection lookup in onCreate failed.
            return QiniuUtils.getInstance(pantoOperations).uploadImage(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            // mTargetUrl is replaced only when isFilePic is true and the upload returned a
            // non-empty string; this handler does not dismiss the dialog.
            if (!TextUtils.isEmpty(result) && isFilePic) {
                mTargetUrl = result;
            }
        }
    }
}
