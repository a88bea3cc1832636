/*
 * Lets the user pick a local picture from a grid, optionally filtered to one folder, and opens
 * GetSimilarListActivity with the chosen image's path. The grid starts with the thumbnails from
 * ScopeUtils.getAlbumThumbnails. A toggle button slides a folder list in and out, and that list is
 * built once from a MediaStore query grouped by parent directory. Choosing the first row restores
 * the full thumbnail set, while choosing a folder lists that folder's image files on disk and
 * replaces the grid contents. isOtherPicture records whether the folder list is showing, and every
 * path that hides the list also resets the flag and rotates the arrow back.
 */
package com.jalnotix.android.prepare.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnotix.android.R;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.prepare.adapter.AlbumListAdapter;
import com.jalnotix.android.prepare.adapter.MailChoosePictureAdapter;
import com.jalnotix.android.prepare.bean.PhotoAlbumLVItem;
import com.jalnotix.utils.ScopeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MailChoosePictureActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView otherPicture;
    private GridView choosePicture;
    private ListView chooseFromAlbum;
    private MailChoosePictureAdapter mMailChoosePictureAdapter;
    /**
     * Items currently shown in the grid and indexed by grid clicks. It starts empty and is
     * replaced by getData and by folder selection, so each new list must be handed to the adapter
     * through setNewData.
     */
    private List<LocalMediaItem> mLocalMediaItems = new ArrayList<>();
    /**
     * Full thumbnail set, kept apart from mLocalMediaItems so the first folder row can restore it.
     */
    private List<LocalMediaItem> allLocalMediaItems;
    private boolean isOtherPicture = false;
    /**
     * Folders found by the MediaStore query, in the order the folder list shows them after its
     * first row.
     */
    private ArrayList<PhotoAlbumLVItem> mPhotoAlbumLVData;
    private AlbumListAdapter albumListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_choose_picture);
        initView();
        // getData runs after initView because it pushes the loaded list into the adapter that
        // initView creates; its null check covers a call made before that.
        getData();
    }

    private void initView() {
        backButton = (ImageView) findViewById(R.id.iv_mail_choose_picture_back);
        otherPicture = (ImageView) findViewById(R.id.iv_choose_picture_from_album);
        choosePicture = (GridView) findViewById(R.id.gv_mail_choose_picture);
        chooseFromAlbum = (ListView) findViewById(R.id.lv_choose_picture_other);
        mMailChoosePictureAdapter = new MailChoosePictureAdapter(this, mLocalMediaItems);
        choosePicture.setAdapter(mMailChoosePictureAdapter);
        backButton.setOnClickListener(this);
        otherPicture.setOnClickListener(this);
        choosePicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The thumbnail path is sent unless it equals the empty string, in which case the
                // full image path is sent instead.
                Intent intent = new Intent(mContext, GetSimilarListActivity.class);
                intent.putExtra("target_url", mLocalMediaItems.get(position).getThumbnailPath().equals("") ?
                        mLocalMediaItems.get(position).getFullImagePath() : mLocalMediaItems.get(position).getThumbnailPath());
                startActivity(intent);
            }
        });
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_mail_choose_picture_back:
                onBackPressed();
                break;
            case R.id.iv_choose_picture_from_album:
                // Opening slides the list down from one own height above its place and turns the
                // arrow to 180 degrees; closing does the reverse.
                if (!isOtherPicture) {
                    chooseFromAlbum.setVisibility(View.VISIBLE);
                    chooseFromAlbum.setAnimation(moveToViewLocation());
                    otherPicture.startAnimation(toSelfRotate(0, 180));
                    isOtherPicture = true;
                } else {
                    chooseFromAlbum.setVisibility(View.GONE);
                    chooseFromAlbum.setAnimation(moveToViewTop());
                    otherPicture.startAnimation(toSelfRotate(-180, 0));
                    isOtherPicture = false;
                }
                // Album data is queried once, together with the adapter, so item clicks index
                // the same mPhotoAlbumLVData that the adapter shows.
                initListView();
                break;
        }

    }

    public void getData() {
        mLocalMediaItems = ScopeUtils.getAlbumThumbnails(MailChoosePictureActivity.this);
        allLocalMediaItems = ScopeUtils.getAlbumThumbnails(MailChoosePictureActivity.this);
        if (mMailChoosePictureAdapter != null) {
            mMailChoosePictureAdapter.setNewData(mLocalMediaItems);
        }
    }

    private void initListView() {
        // The query and the adapter are built only on the first toggle; later toggles reattach the
        // same adapter and listener.
        if (albumListAdapter == null) {
            mPhotoAlbumLVData = getImagePathsByContentProvider();
            albumListAdapter = new AlbumListAdapter(this, mPhotoAlbumLVData, allLocalMediaItems);
        }
        chooseFromAlbum.setAdapter(albumListAdapter);
        chooseFromAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the all-pictures entry, so folder rows are offset by one: row p maps to
                // mPhotoAlbumLVData index p-1.
                if (position == 0) {
                    // The shown list is emptied and refilled in place from allLocalMediaItems
                    // rather than replaced.
                    mLocalMediaItems.clear();
                    mLocalMediaItems.addAll(allLocalMediaItems);
                    mMailChoosePictureAdapter.setNewData(mLocalMediaItems);
                    chooseFromAlbum.setVisibility(View.GONE);
                    chooseFromAlbum.setAnimation(moveToViewTop());
                    isOtherPicture = false;
                    otherPicture.startAnimation(toSelfRotate(-180, 0));
                } else {
                    ArrayList<String> mImagePaths = getAllImagePathsByFolder(mPhotoAlbumLVData.get(position - 1).pathName);
                    changeStringToLocalMediaItem(mImagePaths);
                }
            }
        });

    }

    private void changeStringToLocalMediaItem(ArrayList<String> mImagePaths) {
        // A null or empty folder listing changes nothing: the grid keeps its items and the folder
        // list stays open.
        if (mImagePaths != null && mImagePaths.size() > 0) {
            ArrayList<LocalMediaItem> localMediaItems = new ArrayList<>();
            LocalMediaItem localMediaItem;
            for (String path : mImagePaths) {
                localMediaItem = new LocalMediaItem("", path);
                localMediaItems.add(localMediaItem);
            }
            mLocalMediaItems.clear();
            // The field is pointed at the new list, which is also handed to the adapter, so grid
            // clicks index the same items the grid shows.
            mLocalMediaItems = localMediaItems;
            mMailChoosePictureAdapter.setNewData(localMediaItems);
            chooseFromAlbum.setVisibility(View.GONE);
            chooseFromAlbum.setAnimation(moveToViewTop());
            isOtherPicture = false;
            otherPicture.startAnimation(toSelfRotate(-180, 0));
        }

    }

    private ArrayList<String> getAllImagePathsByFolder(String path) {
        File folder = new File(path);
        String[] files = folder.list();
        ArrayList<String> titles;
        if (files == null || files.length == 0) {
            return null;
        } else {
            titles = new ArrayList<>();
            for (int i = files.length - 1; i >= 0; i--) {
                if (isImage(files[i])) {
                    titles.add("file://" + path + File.separator + files[i]);
                }
            }
        }
        return titles;
    }

    private ArrayList<PhotoAlbumLVItem> getImagePathsByContentProvider() {
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String key_MIME_TYPE = MediaStore.Images.ImageColumns.MIME_TYPE;
        String key_DATA = MediaStore.Images.ImageColumns.DATA;
        ContentResolver mContentResolver = mContext.getContentResolver();
        // Only the file path column is fetched, for the three listed MIME types, sorted by
        // modification date ascending.
        Cursor mCursor = mContentResolver.query(mImageUri, new String[]{key_DATA}, key_MIME_TYPE + "=? or "
                        + key_MIME_TYPE + "=? or " + key_MIME_TYPE + "=?",
                new String[]{"image/jpg", "image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
        // Stays null when the cursor is null or has no rows.
        ArrayList<PhotoAlbumLVItem> mGroupMap = null;
        if (mCursor != null) {
            // Walking from the last row backwards visits the newest files first, so each folder is
            // placed by its most recently modified image.
            if (mCursor.moveToLast()) {
                HashSet<String> mDirPaths = new HashSet<>();
                mGroupMap = new ArrayList<>();
                do {
                    String path = mCursor.getString(0);
                    File parentFile = new File(path).getParentFile();
                    String dirPath = parentFile.getAbsolutePath();
                    // A folder already seen is skipped, giving one entry per directory.
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    } else {
                        mDirPaths.add(dirPath);
                        // Count and cover image are read from the directory on disk rather than
                        // from the query, so they can differ from the query's rows.
                        PhotoAlbumLVItem photoAlbumLVItem = new PhotoAlbumLVItem(dirPath, getImageCount(parentFile),
                                getFirstImagePath(parentFile));
                        mGroupMap.add(photoAlbumLVItem);
                    }
                } while (mCursor.moveToPrevious());
            }
            mCursor.close();
        }
        return mGroupMap;
    }

    /**
     * Counts by file extension only, ignoring case, so ".JPG" is counted.
     */
    private int getImageCount(File folder) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isImage(file.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Picks the last image in listFiles order, the same reverse scan used for folder contents.
     * Returns null if the folder cannot be listed or holds no image.
     */
    private String getFirstImagePath(File parentFile) {
        File[] files = parentFile.listFiles();
        if (files == null) {
            return null;
        }
        for (int i = files.length - 1; i >= 0; i--) {
            File file = files[i];
            if (isImage(file.getName())) {
                return "file://" + file.getAbsolutePath();
            }
        }
        return null;
    }

    private boolean isImage(String filename) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so the extension
        // test is not changed by rules such as the Turkish dotted I.
        String name = filename.toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /**
     * Slides the view from one own height above down to its place over 500 ms.
     */
    public TranslateAnimation moveToViewLocation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Slides the view from its place up by its own height over 500 ms.
     */
    public TranslateAnimation moveToViewTop() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Rotates about the view's centre. Fill-after keeps the end angle, so the arrow stays turned
     * after the animation finishes.
     */
    public RotateAnimation toSelfRotate(float fromDegrees, float toDegrees) {
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        return rotateAnimation;
    }
}
