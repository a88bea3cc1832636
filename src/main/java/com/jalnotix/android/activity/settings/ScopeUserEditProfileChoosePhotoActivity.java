/*
 * Shows the device's album images in a paged staggered grid so the user can pick one as their
 * avatar. init() loads the full local list once, and scroll events feed it into the adapter 50
 * items at a time. Tapping a tile previews it full size and opens a bottom confirm dialog.
 * Confirming appends the path to the list shared with the adapter, starts UploadMediaService with
 * that list, and leaves through onBackPressed. onBackPressed returns the first chosen path to the
 * caller. The static helpers query MediaStore for file URIs in the DCIM Camera or Scope folders.
 */
package com.jalnotix.android.activity.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.upload.SelectMediaToUploadImageAdapter;
import com.jalnotix.android.customview.ImageView.SquareImageView;
import com.jalnotix.android.customview.StaggeredGridView.StaggeredGridView;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeUserEditProfileChoosePhotoActivity extends AsyncAppCompatWithTransitionActivity
{

    /**
     * Absolute path of the DCIM/Scope folder on external storage, evaluated once when the class
     * loads; getBucketId turns it into SCOPE_IMAGE_BUCKET_ID.
     */
    public static final String SCOPE_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/"
                    + Environment.DIRECTORY_DCIM + "/Scope";

    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/"
                    + Environment.DIRECTORY_DCIM + "/Camera";

    /**
     * Declared after the path constants so those strings are already set when this static
     * initializer hashes them.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID =
            getBucketId(CAMERA_IMAGE_BUCKET_NAME);

    public static final String SCOPE_IMAGE_BUCKET_ID =
            getBucketId(SCOPE_IMAGE_BUCKET_NAME);

    /**
     * Adapter built in onCreate over imagesToShow and mediaToBeUploaded; onLoadMoreItems appends
     * pages to it.
     */
    protected SelectMediaToUploadImageAdapter mImageAdapter;

    protected Intent mServiceIntent;

    protected Intent mIntent;

    private ImageLoader mImageLoader;


    /**
     * Stays 0 when mScopeUserSharedPreference is null, and that 0 is what goes to the upload
     * service as "UserId".
     */
    private long mMyUserId;


    private static final String TAG = "ChoosePhoto";

    private long mMediaScopeId = 0;

    private long mScopeId = 0;

    private long mLikeCount = 0;

    private String mScopeNameText;

    private String mScopeDescriptionText;

    // Set once the last local entry has been handed to the adapter
    private boolean mLastPage = false;

    // To prevent trigger twice when scroll view reach end
    private boolean mHasRequestedMore = false;

    // Store current loaded page (0 based),
    // increased every time when reach end of
    // list and request more pages
    private int mLoadedPage = 0;

    // Page size, controls how many items per page
    private int mPageSize = 50;

    protected TextView mSelectMedia;

    protected ImageView mSelectMediaCancel;

    protected ImageView mSelectMediaUpload;

    protected StaggeredGridView mSelectMediaGridView;

    protected SquareImageView mSelectedMedia;

    /**
     * Shared by reference with the adapter. Its element 0 is the path sent as the service's data
     * URI and returned to the caller as "new_avatar".
     */
    protected List<String> mediaToBeUploaded = new ArrayList<String>();

    protected DisplayImageOptions mDisplayOptions;

    protected DisplayImageOptions mDisplayOptionsAvatar;


    /**
     * Full list from ScopeUtils.getAlbumThumbnails, read once in init(); onLoadMoreItems slices it
     * into pages and never changes it.
     */
    protected List<LocalMediaItem> entries;

    /**
     * Starts empty and is given to the adapter at construction, so the grid shows nothing until
     * the first onLoadMoreItems call.
     */
    protected ArrayList<LocalMediaItem> imagesToShow = new ArrayList<LocalMediaItem>();

    private PantoOperations pantoOperations;

    private User mCurrentUser;

    private ShareType mCurrentShareType = ShareType.PUBLIC;

    private boolean mHasUpdate = false;

    private ArrayList<Long> mInviteList = new ArrayList<Long>();



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the full thumbnail list is ready before the scroll
        // listener can ask for a page.
        init();

        if (mScopeUserSharedPreference != null)
            mMyUserId = mScopeUserSharedPreference.getUserId();

        setContentView(R.layout.select_media_to_choose_photo_layout);

        try
        {
            // If the connection lookup throws, the exception is swallowed and pantoOperations
            // stays null; choosing a photo does not depend on it.
            pantoOperations = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        }
        catch (Exception e)
        {

        }

        mIntent = getIntent();

        mImageLoader = ScopeImageUtils.getImageLoader(this.getBaseContext());

        // Avatar style: rounded corners with a 95dp radius converted to pixels, a default avatar
        // for loading, empty and failed states, and disk caching only.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail (R.drawable.avatar_default)
                .bitmapConfig (Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer (new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel((float) 95, getBaseContext())))
                .handler (new Handler ())
                .build();

        // Grid and preview style: a transparent placeholder, a 300 ms fade-in, RGB_565 bitmaps to
        // halve memory per pixel, and disk caching only.
        this.mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading (R.drawable.transparent64)
                .showImageForEmptyUri (R.drawable.transparent64)
                .showImageOnFail (R.drawable.transparent64)
                .resetViewBeforeLoading (false)
                .delayBeforeLoading (0)
                .bitmapConfig (Bitmap.Config.RGB_565)
                .cacheInMemory (false)
                .cacheOnDisk (true)
                .considerExifParams (true)
                .displayer(new FadeInBitmapDisplayer(300))
                .handler(new Handler ())
                .build();

        mSelectMediaCancel = (ImageView) findViewById(R.id.upload_media_cancel);

        mSelectMedia = (TextView) findViewById(R.id.upload_media_select_photo);

        mSelectMediaUpload = (ImageView) findViewById(R.id.upload_media);

        mSelectMediaGridView = (StaggeredGridView) findViewById(R.id.upload_media_staggeredGridView);

        mSelectedMedia = (SquareImageView) findViewById(R.id.upload_media_selected);

        // Upload and select controls stay hidden because a tap on a tile drives the whole choice
        // through the dialog.
        mSelectMediaUpload.setVisibility(View.INVISIBLE);

        mSelectMedia.setVisibility(View.INVISIBLE);

        mImageAdapter = new SelectMediaToUploadImageAdapter(getBaseContext(), imagesToShow, mediaToBeUploaded);

        // Puts the shared adapter into avatar mode for this screen.
        mImageAdapter.isChangeAvatar(true);

        mSelectMediaGridView.setAdapter(mImageAdapter);


        mSelectMediaGridView.setOnItemClickListener (new AdapterView.OnItemClickListener () {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id)
            {
                if (mImageAdapter != null)
                {
                    LocalMediaItem mediaItem = mImageAdapter.getItem(position);
                    if (mediaItem != null)
                    {
                        if  (mImageLoader != null)
                        {
                            // Loads the tapped image's full path into the overlay view. The
                            // overlay is shown right away, so the transparent placeholder appears
                            // until the fade-in starts.
                            mImageLoader.displayImage(mediaItem.getFullImagePath (), mSelectedMedia, mDisplayOptions);

                            // Set visibility
                            mSelectedMedia.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The dialog opens even when no item was found, so its buttons fetch the item
                // again by the captured position.
                final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View view = getLayoutInflater().inflate(R.layout.dialog_confirm_use_avatar_or_cover, null);

                TextView use = (TextView) view.findViewById(R.id.dialog_common_postive_action);

                TextView cancel = (TextView) view.findViewById(R.id.dialog_common_negative_action);

                LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_common_positive_negative_holder);

                dialog.setContentView(view);

                dialog.setCanceledOnTouchOutside(true);

                dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Any way of closing the dialog, including a tap outside, hides the
                        // preview again.
                        if (mSelectedMedia.getVisibility() == View.VISIBLE)
                        {
                            mSelectedMedia.setVisibility(View.GONE);
                        }
                    }
                });

                use.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mImageAdapter != null)
                        {
                            LocalMediaItem mediaItem = mImageAdapter.getItem(position);
                            if (mediaItem != null)
                            {
                                if  (mediaToBeUploaded != null)
                                {
                                    FlurryAgent.logEvent("change avatar");

                                    // Appends the path, so the service gets the whole list and the
                                    // URI of element 0. On the first choice, element 0 is this
                                    // path.
                                    mediaToBeUploaded.add(mediaItem.getFullImagePath());

                                    // Start the upload service for the chosen avatar
                                    mServiceIntent = new Intent(v.getContext(), UploadMediaService.class)
                                            .setData(Uri.parse(mediaToBeUploaded.get (0)))
                                            .putExtra("UserId", mMyUserId)
                                            .putStringArrayListExtra ("AvatarUploadList", (ArrayList)mediaToBeUploaded);
                                    // The upload runs in the service, independently of this
                                    // activity, so leaving the screen right afterwards does not
                                    // stop it.
                                    v.getContext().startService(mServiceIntent);
                                }
                            }
                        }


                        // Called before dismiss so onBackPressed sees the new path and sets the
                        // result before the activity finishes.
                        onBackPressed();

                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                // Full width, sized to its content and pinned to the bottom. The attributes are
                // applied after show() because the window is not fully set up before that.
                WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();

                mWindowParams.copyFrom(dialog.getWindow().getAttributes());
                mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mWindowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                dialog.show();

                dialog.getWindow().setAttributes(mWindowParams);

                // The transparent window background lets the inflated layout's own shape and
                // margins show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });

        mSelectMediaCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });


        mSelectMediaGridView.setOnScrollListener (new AbsListView.OnScrollListener ()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Pause image loading while flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    // Skipped when the shared loader has not been initialised, because pause and
                    // resume have nothing to act on then.
                    if (mImageLoader != null && mImageLoader.isInited())
                    {
                        mImageLoader.pause();
                    }
                }
                else
                {
                    if (mImageLoader != null && mImageLoader.isInited())
                    {
                        mImageLoader.resume();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view , int firstVisibleItem ,
                                 int visibleItemCount , int totalItemCount )
            {
                if (mHasRequestedMore == false)
                {
                    if (entries != null)
                    {
                        // With an empty grid this is 0 + 0 >= 0, so the first scroll callback
                        // loads page 0. That is how the grid gets its first items.
                        int lastInScreen = firstVisibleItem + visibleItemCount;

                        if( (lastInScreen >= totalItemCount))
                        {
                            if (mLastPage == false)
                            {
                                // Set before the load so callbacks that arrive during it do not
                                // ask again; onLoadMoreItems clears it at the end.
                                mHasRequestedMore = true;

                                // Post-increment passes the current page and then advances it. The
                                // first call covers indices 0 to 49 and the next covers 50 to 99.
                                onLoadMoreItems (mLoadedPage++, mPageSize);
                            }
                        }
                        else
                        {
                            // Clears the end-of-data flag whenever the last item is off screen. A
                            // later scroll to the end then asks for the next page, which adds
                            // nothing and sets the flag again.
                            mLastPage = false;
                        }
                    }
                }
            }
        });
    }

    protected void init()
    {
        entries = ScopeUtils.getAlbumThumbnails(this);

        IntentFilter intentFilter = new IntentFilter("com.jalnotix.android.uploadmediaservice.BROADCAST");
    }

    @Override
    public void onBackPressed()
    {

        if (mediaToBeUploaded != null)
            if (mediaToBeUploaded.size() > 0)
            {
                Intent resultIntent = new Intent ();
                resultIntent.putExtra("new_avatar", mediaToBeUploaded.get(0));
                // Result code 100 with the first chosen path is set only after a choice. Otherwise
                // no result is set and the caller gets the platform default.
                setResult(100, resultIntent);
            }

        super.onBackPressed();
    }

    /**
     * Lowercases the folder path and takes its String hash as decimal text. MediaStore's bucket_id
     * column holds the same hash, so it matches images directly inside that folder.
     */
    public static String getBucketId (String bucketName)
    {
        return String.valueOf(bucketName.toLowerCase().hashCode());
    }

    public static List<String> getCameraImages (Context context)
    {
        final String[] projection = { MediaStore.Images.Media.DATA };
        final String selection = "bucket_id = ?";
        final String[] selectionArgs = { CAMERA_IMAGE_BUCKET_ID };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // A null cursor from the resolver would make this throw; an empty one yields an empty
        // list.
        ArrayList<String> result = new ArrayList<String> (cursor.getCount());

        if (cursor.moveToFirst())
        {
            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            do
            {
                final String data = "file://" + cursor.getString(dataColumn);
                // Inserting at index 0 reverses the cursor order, so rows A, B, C become C, B, A.
                result.add (0, data);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public static List<String> getScopeImages(Context context)
    {
        final String[] projection = { MediaStore.Images.Media.DATA };
        final String selection = "bucket_id = ?";
        final String[] selectionArgs = { SCOPE_IMAGE_BUCKET_ID };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        ArrayList<String> result = new ArrayList<String> (cursor.getCount());

        if (cursor.moveToFirst())
        {
            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            do
            {
                final String data = "file://" + cursor.getString(dataColumn);
                result.add (0, data);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Camera bucket sorted by DATE_ADDED ascending, then reversed by the index-0 inserts, so the
     * newest image comes first. Items added at times 1, 2 and 3 return as 3, 2, 1.
     */
    public static List<String> getImages(Context context)
    {
        final String[] projection = { MediaStore.Images.Media.DATA };
        final String selection = "bucket_id = ?";
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                new String[] { CAMERA_IMAGE_BUCKET_ID },
                MediaStore.Images.Media.DATE_ADDED + " ASC");

        ArrayList<String> result = new ArrayList<String> (cursor.getCount());

        if (cursor.moveToFirst())
        {
            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            do
            {
                final String data = "file://" + cursor.getString(dataColumn);
                result.add (0, data);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Copies the slice [pageLoaded*pageSize, (pageLoaded+1)*pageSize) of entries into the adapter.
     * With 120 entries, page 2 starts at 100, sets mLastPage at 120 and adds 20 items. With
     * exactly 100 entries, page 1 fills a full page; the next call starts at 100, sets mLastPage
     * and adds nothing.
     */
    private void onLoadMoreItems(int pageLoaded, int pageSize)
    {
        ArrayList<LocalMediaItem> newEntries = new ArrayList<LocalMediaItem>();

        if (entries != null)
            for (int i = pageLoaded * pageSize; i < (pageLoaded + 1) * pageSize; i++)
            {
                if (i >= entries.size()) {
                    mLastPage = true;
                    break;
                }
                newEntries.add(entries.get(i));
            }

        // An empty slice is not passed to the adapter, so a past-the-end page leaves the grid
        // unchanged.
        if (newEntries.isEmpty() == false)
        {
            if (mImageAdapter != null)
            {
                mImageAdapter.addEntries(newEntries);
            }
        }

        // Always cleared, even when nothing was added, so the scroll listener can ask again after
        // mLastPage is reset.
        mHasRequestedMore = false;
    }

    private class ChangeAvatarTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

        }
    }

}
