/*
 * Full-screen preview with three modes chosen in initView from the launching intent. In album
 * mode, a Now_Position other than -1 builds entries and lets the user check pictures before moving
 * to an edit screen. In path-list mode, pic_paths become deletable pages. In single mode,
 * single_path is shown either as one image or, for an .mp4 file, as a video. The page listener and
 * onClick share checkedPosition, selectedPosition and the page lists. onBackPressed returns the
 * changed selection or paths, and onActivityResult passes a finish signal from the edit screens
 * back to this activity's caller.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.jalnotix.android.R;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.prepare.adapter.PagerViewAdapter;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.senab.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于预览多张图片，可以选择删除
 */
public class PreviewActivity extends Activity implements View.OnClickListener {
    private PagerViewAdapter mAdapter;
    private ViewPager mPager;
    private PLVideoTextureView mVideoView;
    /**
     * Pages for path-list and single-image modes; the delete button removes the same index here
     * and in picPaths.
     */
    private ArrayList<View> viewArray = new ArrayList<View>();
    private ArrayList<String> picPaths;
    /**
     * Set when single_path ends in .mp4; it switches the screen from the pager to the video view.
     */
    private boolean isVideo = false;
    /**
     * Tells onBackPressed to return the shortened path list.
     */
    private boolean haveDeleted = false;
    private ArrayList<String> pictureFromAlbum;
    private ImageView back;
    private ImageView delete;
    private TextView mTitleView;
    private RelativeLayout mRlPictureStatus;
    private ImageView pictureChecked;
    private ImageView pictureUnChecked;
    private TextView choosedPhotoNumber;
    private TextView cancel;
    /**
     * Page index last reported by onPageSelected; the check buttons act on it and the back result
     * reports it.
     */
    private int selectedPosition;
    private int nowPosition;
    protected List<LocalMediaItem> entries;
    /**
     * Checked album indices stored as decimal strings, for example page 3 as "3", so contains and
     * remove compare strings; initView replaces this list with the intent's Checked_Picture list.
     */
    private List<String> checkedPosition = new ArrayList<String>();
    private TextView mTvCheckedSave;
    /**
     * Rebuilt on each tap of next, in the order in which the indices were checked.
     */
    private ArrayList<String> mediaToBeUploaded = new ArrayList<String>();
    private boolean isAddPicture = false; // 是否是添加图片
    private boolean finishToText = false; // 直接跳到文本添加界面
    private String activityHeader;
    private ImageLoader mImageLoader;
    private RelativeLayout photoDetail;
    /**
     * Request code for both edit screens; onActivityResult relies on it to detect their finish
     * result.
     */
    private final int Request_Media_Add = 100;     // 添加scope metadata
    private final int Request_To_Album = 101;     // 相册

    /**
     * Filled from the intent only in album mode and forwarded to the info edit screen.
     */
    private long mMyUserId;
    private long mScopeId;
    private String mScopeNameText;
    private boolean isStartMeActivity = false;
    private boolean isOnlyPictureText = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_layout);
        mImageLoader = ScopeImageUtils.getImageLoader(this);
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_cancel:
                onBackPressed();
                break;
            // Removes the current page from both picPaths and viewArray and marks haveDeleted, so
            // onBackPressed returns the shortened list with result 201.
            case R.id.iv_delete:
                if (viewArray.size() != 0) {
                    haveDeleted = true;
                    int position = mPager.getCurrentItem();
                    picPaths.remove(position);
                    viewArray.remove(position);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            // Adds the current index only once, so repeated taps do not raise the count; the
            // title, badge and next-button colour then show the new count.
            case R.id.iv_photo_detail_unchecke:
                if (!checkedPosition.contains("" + selectedPosition)) {
                    checkedPosition.add("" + selectedPosition);
                }
                mTitleView.setText(String.format(getString(R.string.checked_picture), checkedPosition.size()));
                choosedPhotoNumber.setVisibility(View.VISIBLE);
                choosedPhotoNumber.setText("" + checkedPosition.size());
                pictureUnChecked.setVisibility(View.GONE);
                pictureChecked.setVisibility(View.VISIBLE);
                mTvCheckedSave.setTextColor(getResources().getColor(R.color.choosedphoto));
                break;

            case R.id.iv_photo_detail_checked:
                // Removes the current index; when none remain, the badge is hidden and the next
                // button returns to its inactive colour.
                if (checkedPosition.contains("" + selectedPosition)) {
                    checkedPosition.remove("" + selectedPosition);
                }
                mTitleView.setText(String.format(getString(R.string.checked_picture), checkedPosition.size()));
                if (checkedPosition.size() == 0) {
                    choosedPhotoNumber.setVisibility(View.GONE);
                    mTvCheckedSave.setTextColor(getResources().getColor(R.color.choosephoto));
                } else {
                    choosedPhotoNumber.setVisibility(View.VISIBLE);
                    choosedPhotoNumber.setText("" + checkedPosition.size());
                    mTvCheckedSave.setTextColor(getResources().getColor(R.color.choosedphoto));
                }
                pictureChecked.setVisibility(View.GONE);
                pictureUnChecked.setVisibility(View.VISIBLE);
                break;
            // Maps each checked index to the full image path of the matching entry; for example,
            // checked ["4","1"] yields entry 4's path and then entry 1's path.
            case R.id.tv_next:
                if (checkedPosition != null && entries != null) {
                    mediaToBeUploaded.clear();
                    for (String str : checkedPosition) {
                        String url = entries.get(Integer.parseInt(str)).getFullImagePath();
                        mediaToBeUploaded.add(url);
                    }

                    // In add-picture mode the selection goes back to the caller with result code
                    // 1000, even when it is empty.
                    if (isAddPicture) {
                        Intent addedIntent = new Intent();
                        addedIntent.putExtra("pic_files", mediaToBeUploaded);
                        setResult(1000, addedIntent);
                        finish();
                    } else {
                        // Outside add mode an empty selection only shows a toast, and no screen is
                        // opened.
                        if (mediaToBeUploaded.size() == 0) {
                            Toast.makeText(this, R.string.please_choose_picture, Toast.LENGTH_SHORT).show();
                        } else {
                            // Goes directly to the text edit screen when finish_to_text was set;
                            // otherwise it opens the info screen with the user and scope values.
                            if (finishToText) {
                                Intent toTextIntent = new Intent(this, PictureTextEditFragmentActivity.class);
                                toTextIntent.putExtra("pic_files", mediaToBeUploaded);
                                toTextIntent.putExtra("activity_header", activityHeader);
                                startActivityForResult(toTextIntent, Request_Media_Add);
                            } else {
                                Intent uploadIntent = new Intent(this, PictureEditInfoFragmentActivity.class)
                                        .putExtra("UserId", mMyUserId)
                                        .putExtra("ScopeId", mScopeId)
                                        .putExtra("ScopeName", mScopeNameText);
                                uploadIntent.putExtra("pic_files", mediaToBeUploaded);
                                uploadIntent.putExtra("is_start_me_activity", isStartMeActivity);
                                uploadIntent.putExtra("only_picture_text", isOnlyPictureText);
                                startActivityForResult(uploadIntent, Request_Media_Add);
                            }
                        }
                    }


                }
                break;
        }
    }

    /**
     * Order matters: entries and the mode flags must be settled before the visibility block and
     * the adapter choice below read them.
     */
    private void initView() {
        mPager = (ViewPager) findViewById(R.id.view_vp);
        mVideoView = (PLVideoTextureView) findViewById(R.id.view_video);
        back = (ImageView) findViewById(R.id.iv_back);
        delete = (ImageView) findViewById(R.id.iv_delete);
        mTvCheckedSave = (TextView) findViewById(R.id.tv_next);
        mRlPictureStatus = (RelativeLayout) findViewById(R.id.rl_to_check_picture);
        pictureChecked = (ImageView) findViewById(R.id.iv_photo_detail_checked);
        pictureUnChecked = (ImageView) findViewById(R.id.iv_photo_detail_unchecke);
        choosedPhotoNumber = (TextView) findViewById(R.id.tv_choosed_photo_number);
        photoDetail = (RelativeLayout) findViewById(R.id.rl_photo_detail);
        cancel = (TextView) findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(this);
        mTvCheckedSave.setOnClickListener(this);
        pictureChecked.setOnClickListener(this);
        pictureUnChecked.setOnClickListener(this);
        // Keeps two pages on each side of the current one alive, so nearby images are not reloaded
        // on each swipe.
        mPager.setOffscreenPageLimit(2);

        Intent intent = getIntent();
        if (intent != null) {
            nowPosition = intent.getIntExtra("Now_Position", -1);
            checkedPosition = intent.getStringArrayListExtra("Checked_Picture");
            pictureFromAlbum = intent.getStringArrayListExtra("pathUriArray");
            if (nowPosition != -1) {
                // Paths passed from the album become entries with an empty first argument; without
                // them, ScopeUtils supplies the device album thumbnails.
                if (pictureFromAlbum != null && pictureFromAlbum.size() > 0) {
                    entries = new ArrayList<LocalMediaItem>();

                    for (String path : pictureFromAlbum) {
                        LocalMediaItem item = new LocalMediaItem("", path);
                        entries.add(item);
                    }

                } else {
                    entries = ScopeUtils.getAlbumThumbnails(this);
                }
                if (checkedPosition.size() > 0) {
                    choosedPhotoNumber.setVisibility(View.VISIBLE);
                    choosedPhotoNumber.setText("" + checkedPosition.size());
                    mTvCheckedSave.setTextColor(getResources().getColor(R.color.choosedphoto));
                } else {
                    choosedPhotoNumber.setVisibility(View.GONE);
                    mTvCheckedSave.setTextColor(getResources().getColor(R.color.choosephoto));
                }
            }
        }


        // The mode flags and the user and scope values are read only when entries exist; otherwise
        // they keep their defaults.
        if (entries != null) {
            isAddPicture = intent.getBooleanExtra("is_add", false);
            finishToText = intent.getBooleanExtra("finish_to_text", false);
            activityHeader = intent.getStringExtra("activity_header");
            isStartMeActivity = intent.getBooleanExtra("is_start_me_activity", false);
            isOnlyPictureText = intent.getBooleanExtra("only_picture_text", false);
            mMyUserId = intent.getLongExtra("my_user_id", 0);
            mScopeId = intent.getLongExtra("my_scope_id", 0);
            mScopeNameText = intent.getStringExtra("my_scope_name_text");
        }

        // Album mode with items shows the check controls and hides delete; every other case shows
        // delete, though single-path mode hides it again below.
        if (entries != null && entries.size() > 0) {
            delete.setVisibility(View.GONE);
            photoDetail.setVisibility(View.VISIBLE);
            mRlPictureStatus.setVisibility(View.VISIBLE);

        } else {
            delete.setVisibility(View.VISIBLE);
            photoDetail.setVisibility(View.GONE);
            mRlPictureStatus.setVisibility(View.GONE);
        }


        // Each non-empty path becomes a PhotoView page; an empty path yields null and adds no
        // page.
        picPaths = getIntent().getStringArrayListExtra("pic_paths");
        String singlePath = getIntent().getStringExtra("single_path");
        int position = getIntent().getIntExtra("current_position", 0);

        if (picPaths != null && picPaths.size() > 0) {
            for (String itemPath : picPaths) {
                View itemPic = generateImageView(itemPath);
                if (itemPic != null) {
                    viewArray.add(itemPic);
                }
            }
        }

        // 如果单张图片路径不为空，隐藏删除按钮
        if (!TextUtils.isEmpty(singlePath)) {
            findViewById(R.id.iv_delete).setVisibility(View.GONE);

            //判断是否是视频
            if (singlePath.endsWith(".mp4")) {
                isVideo = true;
            } else {
                // A single image is appended after any pages already built from pic_paths.
                viewArray.add(generateImageView(singlePath));
            }
        }


        // For a video the pager is hidden, and the file plays in the texture view rotated 270
        // degrees.
        if (isVideo) {
            mPager.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoPath(singlePath);
            mVideoView.setDisplayOrientation(270);
            mVideoView.start();
        } else {

            mTitleView = (TextView) findViewById(R.id.tv_title);
            // With a checked list, the title shows the checked count or a prompt. Without one, it
            // shows the page position, for example current_position 2 with 5 pages gives "3" of
            // "5".
            if (checkedPosition != null) {
                if (checkedPosition.size() > 0) {
                    mTitleView.setText(String.format(getString(R.string.checked_picture), checkedPosition.size()));
                } else {
                    mTitleView.setText(R.string.to_choose_picture);
                }
            } else {
                mTitleView.setText(String.format(getString(R.string.format_preview), position + 1, viewArray.size()));
            }

            // Album mode pages through the entries themselves; other modes page through the
            // prebuilt views.
            if (entries != null && entries.size() > 0) {
                mAdapter = new PagerViewAdapter(entries, this);
            } else {
                mAdapter = new PagerViewAdapter(viewArray);
            }

            mPager.addOnPageChangeListener(mPageChangeListener);
            mPager.setAdapter(mAdapter);
            // Album mode opens at the tapped album index, and other modes open at
            // current_position.
            if (nowPosition != -1) {
                mPager.setCurrentItem(nowPosition);
            } else {
                mPager.setCurrentItem(position);
            }


        }

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
    }

    /**
     * Title and check-icon refresh runs on every scroll callback with the scrolled position. In
     * album mode the icon shows whether that index is in checkedPosition; otherwise the title
     * shows the page number against the adapter count.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (entries != null && entries.size() > 0) {
                if (checkedPosition.size() > 0) {
                    mTitleView.setText(String.format(getString(R.string.checked_picture), checkedPosition.size()));
                } else {
                    mTitleView.setText(R.string.to_choose_picture);
                }

                if (checkedPosition.contains("" + position)) {
                    pictureChecked.setVisibility(View.VISIBLE);
                    pictureUnChecked.setVisibility(View.GONE);
                } else {
                    pictureChecked.setVisibility(View.GONE);
                    pictureUnChecked.setVisibility(View.VISIBLE);
                }
            } else {
                mTitleView.setText(String.format(getString(R.string.format_preview), position + 1, mAdapter.getCount()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only this callback moves selectedPosition, so the check buttons always follow the
            // last settled page.
            selectedPosition = position;
        }
    };

    /**
     * Result 201 carries pic_paths only after a delete. In album mode, result 200 with the current
     * index and the checked list is set afterwards, and it wins because the last setResult call
     * replaces earlier ones.
     */
    @Override
    public void onBackPressed() {
        if (picPaths != null) {
            if (haveDeleted) {
                Intent mIntent = new Intent();
                mIntent.putExtra("pic_paths", picPaths);
                setResult(201, mIntent);
            }
        }
        if (entries != null) {
            Intent update = new Intent();
            update.putExtra("now_picture_position", selectedPosition);
            update.putStringArrayListExtra("update_checked_position", (ArrayList<String>) checkedPosition);
            setResult(200, update);
        }
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Returns null for an empty path; otherwise it returns a zoomable PhotoView whose image the
     * loader fills in asynchronously.
     */
    private ImageView generateImageView(String path) {
        PhotoView itemPhotoView = null;
        if (TextUtils.isEmpty(path)) {
            return itemPhotoView;
        } else {

            itemPhotoView = new PhotoView(this);
            mImageLoader.displayImage(path, itemPhotoView);
        }
        return itemPhotoView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Request_Media_Add:
                // When an edit screen reports finish, this activity returns RESULT_OK with
                // finish=true and closes, so the whole chain of screens unwinds. A created Scope,
                // if present, goes back under "Scope" with CreateScope set to 0.
                if (data != null && data.getBooleanExtra("finish", false)) {
                    Scope returnScope = (Scope) data.getSerializableExtra("create_scope");
                    Intent resultIntent = new Intent();
                    if (returnScope != null) {
                        resultIntent.putExtra("CreateScope", 0);
                        resultIntent.putExtra("Scope", returnScope);
                    }
                    resultIntent.putExtra("finish", true);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
            case Request_To_Album:
                // An album result marked finish is passed on to the caller unchanged.
                if (data != null && data.getBooleanExtra("finish", false)) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
