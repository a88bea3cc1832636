/*
 * Lets the user pick a destination scope for captured or chosen media and share the same media to
 * other apps. onCreate fills mediaToBeUploaded from the arguments, reads the stored user from the
 * shared preference singleton and takes the async task helpers from the host activity.
 * onCreateView binds the views and fills the scope list, either from scopes passed in or page by
 * page through an endless scroll listener, and wires the share and upload buttons. Selecting a row
 * sets mUploadScope, which uploadMedia and rescopeMedia need before they hand off to the host
 * listener. mScopeId is saved in onPause so a later run can reselect that scope.
 */
package com.jalnotix.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.rescope.ScopesListViewAdapter;
import com.jalnotix.android.activity.scope.ScopeMineCreateFragmentActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetMyUploadScopesAsyncTaskCallback;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.dialog.ShareDialog;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeShareContentType;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.object.SocialMediaShareParam;
import com.jalnotix.android.object.SocialMediaType;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectUploadDestinationFragment extends Fragment {
    public static final String TAG = SelectUploadDestinationFragment.class.getSimpleName();

    /**
     * Argument key for a single media path; when present it wins over FILE_LIST, IMAGE_UPLOAD_ITEM
     * and UPLOAD_ITEM_LIST in onCreate.
     */
    public static final String PICTURE_FILE_NAME = "PictureFileName";
    /**
     * Argument key for a list of media paths, each turned into one upload item; read only when
     * PICTURE_FILE_NAME is absent.
     */
    public static final String FILE_LIST = "PictureFileList";
    public static final String SHARE_LOCAL_MEDIA_ITEM_TYPE = "ShareLocalMediaItemType";
    public static final String IMAGE_UPLOAD_ITEM = "Image_upload_item";
    public static final String ACTION_TYPE = "ActionType";
    public static final String SCOPE_ID = "ScopeId";
    public static final String SCOPE_NAME = "ScopeName";
    public static final String LAT = "Lat";
    public static final String LNG = "Lng";
    public static final String MY_UPLOAD_SCOPES = "MyUploadScopes";
    public static final String SHARE_CONTENT_TYPE = "ShareContentType";
    public static final String SHARE_CONTENT_URL = "ShareContentUrl";
    /**
     * Target package names passed to the four-argument createShareIntent, which checks that the
     * package is installed and limits the send intent to it.
     */
    public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";

    public static final String UPLOAD_ITEM_LIST = "upload_item_list";

    /**
     * Request code for the in-scope media picker; request code 9 is used for scope creation, and
     * onActivityResult dispatches on both.
     */
    private final int Code_Request_Select_Picture = 100;

    protected LinearLayout mToastLayout;
    protected ListView mScopeListView;
    protected ScopesListViewAdapter mScopeImageAdapter;
    protected RelativeLayout mUploadActionBar;
    protected ImageView mSelectMediaCancel;
    protected TextView mSelectMedia;
    protected ImageView mSelectMediaUpload;
    protected TextView mUploadSelectMedia;
    protected ImageView mFeedFacebook;
    protected ImageView mFeedTwitter;
    protected ImageView mFeedInstgram;
    protected ImageView mFeedWhatsapp;
    protected RoundedImageView mFeedWechat;
    protected ImageView mFeedMore;
    protected TextView mShareTo;


    private ImageLoader mImageLoader;
    /**
     * ImageLoader display options
     */
    protected DisplayImageOptions mDisplayOptionsScope;
    protected DisplayImageOptions mDisplayOptionsAvatar;

    private ImageUploadItem mImageItem;
    private ArrayList<String> mFileList;
    private String mPicFileName;
    private String mScopeNameText;
    private String mScopeDescriptionText;
    private long mMediaScopeId = 0;
    /**
     * Id of the chosen scope, -1 meaning none; onPause writes it to preferences, and it is used to
     * reselect the scope as list pages arrive.
     */
    private long mScopeId = -1;
    private long mLikeCount = 0;
    private long mMyUserId;
    private User mCurrentUser;
    private double mLat;
    private double mLng;

    private boolean mLastPage = false;
    private boolean mHasRequestedMore = false;
    private int mLoadedPage = 0;
    /**
     * Number of scopes requested per page from getMyUploadScopes; static, so every instance shares
     * the same value.
     */
    public static int mPageSize = 50;

    /**
     * Watermarked copy of the picture; when set, the share buttons send it instead of
     * mPicFileName. Only AddWaterMarkTask assigns it.
     */
    private File mTempMarkedFile;

    /**
     * Backing list handed to ScopesListViewAdapter in onCreateView; rows are added through the
     * adapter.
     */
    protected ArrayList<ScopeBase> scopeEntries = new ArrayList<ScopeBase>();
    protected List<LocalMediaItem> entries;
    private PantoOperations pantoOperations;
    private PantoAsyncTasks pat;

    private ArrayList<ScopeBase> passedInUploadScopes;

    private Context mContext;
    private ScopeBase mScopeItem;
    protected Intent mIntent;
    protected Intent mServiceIntent;
    /**
     * Items to upload, filled once in onCreate from the arguments and sent whole to
     * UploadMediaService; uploadMedia and rescopeMedia do nothing while it is empty.
     */
    protected List<ImageUploadItem> mediaToBeUploaded = new ArrayList<ImageUploadItem>();
    /**
     * Scope chosen in the list, created through request 9, or matched from mScopeId; while null,
     * the upload and rescope actions do nothing.
     */
    protected ScopeBase mUploadScope;

    private SocialMediaShareParam mSocialMediaShareParam;
    private boolean mHasUpdate = false;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mCurrentOrientation = 0;
    private ScopeShareContentType mShareContentType = ScopeShareContentType.LOCAL_URI;
    private String mShareContentUrl;
    private String mLocalMediaType;
    /**
     * List position selected last, -1 for none; tapping the same row again clears the selection.
     */
    private int mPreviousItemPosition = -1;

    /**
     * Defaults to RETAKE, but onCreate overwrites it whenever a bundle exists, so a bundle without
     * ACTION_TYPE leaves it null, which every RESCOPE check treats as a non-rescope action.
     */
    private ActionType mActionType = ActionType.RETAKE;

    /**
     * Handed back through onBackFromShare; RESCOPE routes the upload buttons to rescopeMedia and
     * switches captions to the rescope text.
     */
    public enum ActionType {
        RETAKE,
        RECHOOSE,
        RESCOPE
    }

    // Container Activity must implement this interface
    OnSelectUploadDestinationFragmentListener mCallback;

    /**
     * Callbacks to the host activity, assigned in onAttach.
     */
    public interface OnSelectUploadDestinationFragmentListener {
        /**
         * Called by both uploadMedia and rescopeMedia once a scope is chosen and media exists.
         */
        public void onUploadMedia(ScopeBase scopeBase);

        public void onTwitterShare(SocialMediaShareParam shareParam);

        /**
         * Called from the cancel button and from onKeyDown with the current action type.
         */
        public void onBackFromShare(ActionType actionType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context used for the image loader, adapter, network checks and toasts throughout the
        // fragment.
        mContext = getActivity().getBaseContext();

        // Failures reading the stored user are ignored, leaving mMyUserId at 0 and mCurrentUser
        // null, so onCreateView skips the avatar load.
        try {
            ScopeUserSharedPreference sp = ScopeUserSharedPreference.getInstance();
            // The singleton is initialised with the activity on first use, before the user is
            // read.
            if (!ScopeUserSharedPreference.isInitialized()) {
                sp.init(getActivity());
            }

            if (sp != null) {
                mMyUserId = sp.getUserId();
                mCurrentUser = sp.getUser();
            }
        } catch (Exception e) {
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            mPicFileName = bundle.getString(PICTURE_FILE_NAME);
            mFileList = bundle.getStringArrayList(FILE_LIST);
            mImageItem = (ImageUploadItem) bundle.getSerializable(IMAGE_UPLOAD_ITEM);
            // Bundle.getLong would return 0 when SCOPE_ID is absent, so -1 is given as the
            // default to keep "no scope chosen".
            mScopeId = bundle.getLong(SCOPE_ID, -1);
            mScopeNameText = bundle.getString(SCOPE_NAME);
            // getDouble gives 0.0 when a coordinate is missing.
            mLat = bundle.getDouble(LAT);
            mLng = bundle.getDouble(LNG);

            mActionType = (ActionType) bundle.getSerializable(ACTION_TYPE);
            // Non-null scopes here turn off paging in onCreateView; the list shows just these.
            passedInUploadScopes = (ArrayList<ScopeBase>) bundle.getSerializable(MY_UPLOAD_SCOPES);
            mShareContentType = (ScopeShareContentType) bundle.getSerializable(SHARE_CONTENT_TYPE);
            mShareContentUrl = bundle.getString(SHARE_CONTENT_URL);
            mLocalMediaType = bundle.getString(SHARE_LOCAL_MEDIA_ITEM_TYPE);

            // Only one source fills mediaToBeUploaded: the first non-null of single path, path
            // list, single item and item list, in that order. For example, a bundle with both
            // PICTURE_FILE_NAME and UPLOAD_ITEM_LIST yields just one item, built from the path.
            ArrayList<ImageUploadItem> itemList = (ArrayList<ImageUploadItem>) bundle.getSerializable(UPLOAD_ITEM_LIST);
            if (mPicFileName != null) {
                addItemFile(mPicFileName);
            } else if (mFileList != null) {
                for (String itemFile : mFileList) {
                    addItemFile(itemFile);
                }
            } else if (mImageItem != null) {
                mediaToBeUploaded.add(mImageItem);
            } else if (itemList != null) {
                mediaToBeUploaded.addAll(itemList);
            }
        }

        // The operations client and task helper come from whichever of the two base activity types
        // hosts the fragment; with any other host both stay null and no scope pages are fetched.
        try {
            if (getActivity() instanceof AbstractAsyncFragmentActivity) {
                pantoOperations = ((AbstractAsyncFragmentActivity) getActivity()).getPantoOperations();
                pat = ((AbstractAsyncFragmentActivity) getActivity()).getPantoAsyncTasks();
            } else if (getActivity() instanceof AsyncAppCompatActivity) {
                pantoOperations = ((AsyncAppCompatActivity) getActivity()).getPantoOperations();
                pat = ((AsyncAppCompatActivity) getActivity()).getPantoAsyncTasks();
            }
        } catch (Exception e) {
        }

        // Get the ImageLoader
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);

        // Create display options for Scope images
        mDisplayOptionsScope = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // Create display options for avatar
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // Share parameters start with the picture path and caption; onCreateView later adds the
        // user's name, avatar URL and circular avatar bitmap.
        mSocialMediaShareParam = new SocialMediaShareParam();
        mSocialMediaShareParam.pictureFileName = mPicFileName;
        mSocialMediaShareParam.watermarkText = "www.photoapp.example";
        // RESCOPE picks the rescope caption; every other action, including null, gets the common
        // share text.
        mSocialMediaShareParam.message = (mActionType == ActionType.RESCOPE) ?
                getString(R.string.social_media_common_rescope_text) : getString(R.string.social_media_common_share_text);
    }

    private void addItemFile(String fileName) {
        ImageUploadItem imageUploadItem = new ImageUploadItem();
        // Strip the "file://" scheme prefix
        imageUploadItem.setFilePath(
                fileName.startsWith("file://") ?
                        fileName.substring(7) :
                        fileName);
        if (mShareContentUrl != null) {
            imageUploadItem.setMediaDescription(mShareContentUrl);
        }
        if (mLocalMediaType != null) {
            imageUploadItem.setMediaContentType(mLocalMediaType);
        }
        mediaToBeUploaded.add(imageUploadItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_upload_destination_fragment, container, false);

        // Bind views
        mUploadActionBar = (RelativeLayout) v.findViewById(R.id.upload_media_actionbar);
        mSelectMediaCancel = (ImageView) v.findViewById(R.id.upload_media_cancel);
        mSelectMedia = (TextView) v.findViewById(R.id.upload_media_select_photo);
        mSelectMediaUpload = (ImageView) v.findViewById(R.id.upload_media);
        mUploadSelectMedia = (TextView) v.findViewById(R.id.upload_media_upload);
        mFeedFacebook = (ImageView) v.findViewById(R.id.upload_feed_facebook);
        mFeedTwitter = (ImageView) v.findViewById(R.id.upload_feed_twitter);
        mFeedInstgram = (ImageView) v.findViewById(R.id.upload_feed_instagram);
        mFeedWhatsapp = (ImageView) v.findViewById(R.id.upload_feed_whatsapp);
        mFeedWechat = (RoundedImageView) v.findViewById(R.id.upload_feed_wechat);
        mFeedMore = (ImageView) v.findViewById(R.id.upload_feed_more);
        mShareTo = (TextView) v.findViewById(R.id.upload_share_to_social_media);
        mScopeListView = (ListView) v.findViewById(R.id.upload_scope_list);
        mToastLayout = (LinearLayout) v.findViewById(R.id.toast_layout_root);

        // The toast layout's icon and text are set here for the no-connection message started at
        // the end of this method.
        ImageView image = (ImageView) v.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_error_outline_black_24dp);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(getString(R.string.connection));

        // Opens scope creation with request code 9; onActivityResult adds the new scope to the
        // list and makes it the upload target.
        v.findViewById(R.id.tv_new_scope).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ScopeMineCreateFragmentActivity.class);
                intent.putExtra("UserId", mMyUserId);
                intent.putExtra("ScopeShareType", ShareType.PUBLIC);

                startActivityForResult(intent, 9);
            }
        });

        // A 5dp radius converted to pixels for the current screen density.
        mFeedWechat.setCornerRadius(ScopeUtils.convertDpToPixel(5f, mContext));

        // Without a stored user the share params keep no name, avatar URL or avatar bitmap.
        if (mCurrentUser != null) {
            mSocialMediaShareParam.userName = mCurrentUser.getName();
            mSocialMediaShareParam.avatarUrl = mCurrentUser.getAvatar();

            // keep the avatar as a bitmap for quick access later
            ImageSize targetSize = new ImageSize(40, 40);
            // Loads the avatar at 40x40 asynchronously; the circular clip is stored only if a
            // bitmap arrived and the share params still exist.
            mImageLoader.loadImage(mSocialMediaShareParam.avatarUrl, targetSize, mDisplayOptionsAvatar, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if(loadedImage != null && mSocialMediaShareParam != null) {
                        mSocialMediaShareParam.avatar = ScopeImageUtils.getBitmapClippedCircle(loadedImage);
                    }
                }
            });
        }

        // The adapter wraps scopeEntries; rows arrive later through addItemsToCameraScopeList.
        mScopeImageAdapter = new ScopesListViewAdapter(mContext, scopeEntries, mDisplayOptionsScope);
        mScopeListView.setAdapter(mScopeImageAdapter);

        // Does nothing unless the host listener and a watermarked file exist; the file is decoded
        // and rotated by its stored orientation, and the event is logged only when decoding
        // succeeded.
        mFeedFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mCallback != null && mTempMarkedFile != null) {
                    Bitmap bitmap = null;
                    if (mTempMarkedFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(mTempMarkedFile.getAbsolutePath());
                        int orientation = ScopeImageUtils.getOrientationFromFile(mTempMarkedFile.getAbsolutePath());
                        bitmap = ScopeImageUtils.rotateBitmap(bitmap, orientation);
                    }
                    if (bitmap != null) {
                        FlurryAgent.logEvent("Share to Facebook");
                    }
                }
            }
        });

        // Shares the watermarked file if present, else the original path, to
        // PACKAGE_NAME_INSTAGRAM with a caption chosen by action type; the event is logged even
        // when no path was available.
        mFeedInstgram.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View btn) {
                String PACKAGE_NAME = SelectUploadDestinationFragment.PACKAGE_NAME_INSTAGRAM;
                String contentType = "image/*";
                String contentSource;
                if (mTempMarkedFile != null) {
                    contentSource = mTempMarkedFile.getAbsolutePath();
                } else {
                    contentSource = mPicFileName;
                }

                String caption = "";
                caption = getString(R.string.social_media_common_share_text);
                if (mActionType == ActionType.RESCOPE) {
                    caption = getString(R.string.social_media_common_rescope_text);
                }

                if (contentSource != null) {
                    createShareIntent(contentType, contentSource, caption, PACKAGE_NAME);
                }

                FlurryAgent.logEvent("Share to Instgram");
            }
        });

        // Same flow as the Instagram button, aimed at PACKAGE_NAME_WHATSAPP.
        mFeedWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                String PACKAGE_NAME = SelectUploadDestinationFragment.PACKAGE_NAME_WHATSAPP;
                String contentType = "image/*";
                String contentSource;
                if (mTempMarkedFile != null) {
                    contentSource = mTempMarkedFile.getAbsolutePath();
                } else {
                    contentSource = mPicFileName;
                }
                String caption = "";
                caption = getString(R.string.social_media_common_share_text);
                if (mActionType == ActionType.RESCOPE) {
                    caption = getString(R.string.social_media_common_rescope_text);
                }

                if (contentSource != null) {
                    createShareIntent(contentType, contentSource, caption, PACKAGE_NAME);
                }

                FlurryAgent.logEvent("Share to Whatsapp");
            }
        });

        // Same flow as the Instagram button, aimed at PACKAGE_NAME_WECHAT.
        mFeedWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                String PACKAGE_NAME = SelectUploadDestinationFragment.PACKAGE_NAME_WECHAT;
                String contentType = "image/*";
                String contentSource;
                if (mTempMarkedFile != null) {
                    contentSource = mTempMarkedFile.getAbsolutePath();
                } else {
                    contentSource = mPicFileName;
                }
                String caption = "";
                caption = getString(R.string.social_media_common_share_text);
                if (mActionType == ActionType.RESCOPE) {
                    caption = getString(R.string.social_media_common_rescope_text);
                }

                if (contentSource != null) {
                    createShareIntent(contentType, contentSource, caption, PACKAGE_NAME);
                }

                FlurryAgent.logEvent("Share to Wechat");
            }
        });

        // Uses the three-argument overload, which opens ShareDialog with the content path rather
        // than a send intent limited to one package.
        mFeedMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                String contentType = "image/*";
                String contentSource;
                if (mTempMarkedFile != null) {
                    contentSource = mTempMarkedFile.getAbsolutePath();
                } else {
                    contentSource = mPicFileName;
                }
                String caption = "";
                caption = getString(R.string.social_media_common_share_text);
                if (mActionType == ActionType.RESCOPE) {
                    caption = getString(R.string.social_media_common_rescope_text);
                }

                if (contentSource != null) {
                    createShareIntent(contentType, contentSource, caption);
                }
            }
        });

        // Same as the more button: opens the share dialog with the watermarked file or original
        // path.
        mShareTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                String contentType = "image/*";
                String contentSource;
                if (mTempMarkedFile != null) {
                    contentSource = mTempMarkedFile.getAbsolutePath();
                } else {
                    contentSource = mPicFileName;
                }
                String caption = "";
                caption = getString(R.string.social_media_common_share_text);
                if (mActionType == ActionType.RESCOPE) {
                    caption = getString(R.string.social_media_common_rescope_text);
                }

                if (contentSource != null) {
                    createShareIntent(contentType, contentSource, caption);
                }
            }
        });

        // Tapping the selected row again clears the target, mScopeId and highlight and disables
        // upload; tapping another row selects it. For example, tapping row 3 twice moves
        // mPreviousItemPosition from -1 to 3 and back to -1.
        mScopeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, final long id) {
                if (mPreviousItemPosition == position) {
                    disableUploadToScopeButton();
                    mPreviousItemPosition = -1;
                    mUploadScope = null;
                    // Resetting mScopeId as well means onPause stores -1, so no scope is
                    // preselected next time.
                    mScopeId = -1;
                    mScopeImageAdapter.setSelectPosition(-1);
                } else {
                    // Show the scope is selected
                    mScopeImageAdapter.setSelectPosition(position);

                    mUploadScope = (mScopeImageAdapter != null) ? mScopeImageAdapter.getItem(position) : null;
                    mPreviousItemPosition = position;

                    // Offline, the row is still highlighted and targeted, but the upload text
                    // stays disabled.
                    if (ScopeUtils.isNetworkAvailable(mContext)) {
                        enableUploadToScopeButton();
                    }
                }
            }
        });


        // The upload icon runs rescope or upload by action type; both need mUploadScope and at
        // least one media item.
        mSelectMediaUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mActionType == ActionType.RESCOPE) {
                    rescopeMedia();
                    FlurryAgent.logEvent("Rescope media");
                } else {
                    uploadMedia();
                    FlurryAgent.logEvent("Upload media");
                }
            }
        });

        // For non-rescope actions this text opens the in-scope media picker for the chosen scope
        // instead of uploading directly; the result returns under Code_Request_Select_Picture.
        mUploadSelectMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Rescope, or pick media to upload into the selected scope
                if (mActionType == ActionType.RESCOPE) {
                    rescopeMedia();
                } else if (mUploadScope != null) {
                    Intent mIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
                    mIntent.putExtra("Scope", mUploadScope);
                    mIntent.putExtra("is_start_me_activity", true);

                    startActivityForResult(mIntent, Code_Request_Select_Picture);
                }
            }
        });

        mSelectMediaCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mCallback != null) {
                    mCallback.onBackFromShare(mActionType);
                }
            }
        });

        // With no scopes passed in, pages are fetched as the list scrolls; each page is filtered,
        // appended, and the saved scope is reselected if it has just appeared.
        if(passedInUploadScopes == null) {
            mScopeListView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMoreAppend(final int page, int totalItemsCount) {
                    if (pat != null) {
                        // Results are dropped when empty or when getActivity() is null by the time
                        // the task finishes.
                        pat.getMyUploadScopes(new PantoGetMyUploadScopesAsyncTaskCallback() {
                            @Override
                            public void onGetMyUploadScopesAsyncTaskFinished(List<ScopeBase> scopes) {
                                if (scopes != null && (!scopes.isEmpty()) && getActivity() != null) {
                                    addItemsToCameraScopeList(scopes);

                                    scrollToLastUploadScope();
                                }
                            }
                        }, mContext, mMyUserId, page, mPageSize);
                    }
                }

                @Override
                public void onLoadMoreInsert(int page, int totalItemsCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

            });
        } else {
            // Passed-in scopes are shown at once and no scroll listener is installed.
            addItemsToCameraScopeList(passedInUploadScopes);

            scrollToLastUploadScope();
        }

        // Show the no-connection toast when offline
        if (!ScopeUtils.isNetworkAvailable(mContext)) {
            // The slide animation plays once; at its end fill-after is cleared and the toast is
            // hidden again.
            final Animation slide = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_and_up);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    slide.setFillAfter(false);
                    mToastLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
            });

            mToastLayout.startAnimation(slide);
            // Made visible right after the animation starts so the slide is seen.
            mToastLayout.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Saves mScopeId, -1 when nothing is chosen, under CameraLastUploadId; any exception, such as
     * from a null activity, is swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("CameraLastUploadId", mScopeId);
            // commit writes synchronously on the calling thread before onPause returns.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Runs before onCreate, so mCallback is set before any view listener can fire.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnSelectUploadDestinationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectUploadDestinationFragmentListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first forwarded to UMShareAPI so its own share flows can finish,
        // whatever the request code.
        UMShareAPI.get(mContext).onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 9:
                if (resultCode == Activity.RESULT_OK) {
                    // Only CreateScope equal to 0 counts as a created scope; a missing extra
                    // yields -1 and is ignored.
                    int intent_key_value = data.getIntExtra("CreateScope", -1);
                    if (intent_key_value == 0) {
                        Scope scope = (Scope) data.getSerializableExtra("Scope");

                        if (scope != null) {
                            // The new scope becomes the upload target without changing the list
                            // highlight, mPreviousItemPosition or mScopeId.
                            mUploadScope = scope;
                            enableUploadToScopeButton();

                            // Add item to list for display right away
                            mScopeImageAdapter.addEntry(scope);
                        }
                    }
                }
                break;
            case Code_Request_Select_Picture:
                // Back from the Upload to Scope selection
                if (data != null) {
                    // A true finish extra closes the host activity; false or absent stays on this
                    // screen.
                    boolean stayHere = data.getBooleanExtra("finish", false);
                    if (stayHere) {
                        SelectUploadDestinationFragment.this.getActivity().finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Not a framework override, so the host must call it. It always returns true, so the key is
     * reported handled even for non-back keys or with no callback.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCallback != null) {
                mCallback.onBackFromShare(mActionType);
            }
        }

        return true;
    }

    /**
     * Needs a chosen scope and at least one item. It records the scope id and caption, then,
     * unless the content is a web share, runs linked-account sharing and starts UploadMediaService
     * with the whole list; the host is notified either way.
     */
    private void uploadMedia() {
        if (mUploadScope != null) {
            if (!mediaToBeUploaded.isEmpty()) {

                mScopeId = mUploadScope.getId();
                mScopeNameText = mUploadScope.getCaption();

                if (mShareContentType != ScopeShareContentType.WEB) {
                    // Upload the media images
                    autoCopyToLinkedSocialMedia();

                    // The cast holds because mediaToBeUploaded is created as an ArrayList in its
                    // field initialiser and never reassigned.
                    mServiceIntent = new Intent(mContext, UploadMediaService.class)
                            .putExtra("UserId", mMyUserId)
                            .putExtra("ScopeId", mUploadScope.getId())
                            .putExtra("ScopeName", mUploadScope.getCaption())
                            .putExtra("MediaUploadShareList", (ArrayList<ImageUploadItem>) mediaToBeUploaded);
                    getActivity().startService(mServiceIntent);
                }

                if (mCallback != null) {
                    mCallback.onUploadMedia(mUploadScope);
                }
            }
        }
    }

    /**
     * Records the target scope id and notifies the host; unlike uploadMedia it starts no service
     * and leaves mScopeNameText unchanged.
     */
    private void rescopeMedia() {
        if (mUploadScope != null) {
            if (!mediaToBeUploaded.isEmpty()) {
                mScopeId = mUploadScope.getId();

                if (mCallback != null) {
                    mCallback.onUploadMedia(mUploadScope);
                }
            }
        }
    }

    /**
     * When the package is installed, sends one file URI and caption through ACTION_SEND limited to
     * that package; otherwise it toasts a not-installed message whose app name falls back to a
     * generic phrase for packages other than the two matched.
     */
    private void createShareIntent(String type, String contentSource, String caption, String PACKAGE_NAME) {
        // Check whether target Package is installed
        if (ScopeUtils.isAppInstalled(PACKAGE_NAME, mContext)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(type);

            File image = new File(contentSource);
            // Uri.fromFile gives a file URI for the path as given.
            Uri uri = Uri.fromFile(image);

            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, caption);

            // Set the Target Package, if don't set, it will open chooser for all share
            share.setPackage(PACKAGE_NAME);

            // With the package set, the chooser lists only that app's matching activities.
            startActivity(Intent.createChooser(share, "Share to"));
        } else {
            String appName = "proper App";
            if (PACKAGE_NAME.contains(SelectUploadDestinationFragment.PACKAGE_NAME_WHATSAPP)) {
                appName = "WhatsApp";
            } else if (PACKAGE_NAME.contains(SelectUploadDestinationFragment.PACKAGE_NAME_WECHAT)) {
                appName = "Wechat";
            }
            ScopeUtils.toast(getString(R.string.social_media_share_app_not_installed_message1) + appName + getString(R.string.social_media_share_app_not_installed_message2), mContext);
        }
    }

    /**
     * Ignores type and caption; the dialog receives only the content path.
     */
    private void createShareIntent(String type, String contentSource, String caption) {
        ShareDialog mShareDialog = new ShareDialog(getActivity());
        mShareDialog.setShareContent(contentSource);
        mShareDialog.show();
    }

    /**
     * Keeps only scopes whose contentType equals "PHOTO" exactly, so null never matches, and
     * appends them. When a saved id exists and no target is set yet, it looks the id up among
     * loaded rows, so the target can turn up on a later page.
     */
    private void addItemsToCameraScopeList(List<ScopeBase> scopes) {
        if (mScopeImageAdapter != null && scopes != null) {
            ArrayList<ScopeBase> photoList = new ArrayList<ScopeBase>();
            for (ScopeBase scope : scopes) {
                if ("PHOTO".equals(scope.contentType)) {
                    photoList.add(scope);
                }
            }

            mScopeImageAdapter.addEntries(photoList);

            if (mScopeId > -1 && mUploadScope == null) {
                mUploadScope = mScopeImageAdapter.getScope(mScopeId);
            }
        }
    }

    /**
     * Highlights the saved scope only when mUploadScope matches mScopeId and the adapter finds a
     * position; e.g. id 42 at position 5 highlights row 5 and enables upload when online.
     * mPreviousItemPosition stays as it was.
     */
    private void scrollToLastUploadScope() {
        if (mScopeId > -1
                && mScopeListView != null
                && mScopeImageAdapter != null
                && mUploadScope != null
                && (mUploadScope.getId() == mScopeId)) {
            int pos = mScopeImageAdapter.getScopePosition(mScopeId);
            if (pos > -1) {
                mScopeImageAdapter.setSelectPosition(pos);

                if (ScopeUtils.isNetworkAvailable(mContext)) {
                    enableUploadToScopeButton();
                }
            }
        }
    }

    /**
     * Public toggles for the host; each checks the current state first and does nothing before
     * onCreateView has bound the view.
     */
    public void enableFacebookShareButton() {
        if (mFeedFacebook != null && !mFeedFacebook.isEnabled()) {
            mFeedFacebook.setEnabled(true);
        }
    }

    public void disableFacebookShareButton() {
        if (mFeedFacebook != null && mFeedFacebook.isEnabled()) {
            mFeedFacebook.setEnabled(false);
        }
    }

    public void enableTwitterShareButton() {
        if (mFeedTwitter != null && !mFeedTwitter.isEnabled()) {
            mFeedTwitter.setEnabled(true);
        }
    }

    public void disableTwitterShareButton() {
        if (mFeedTwitter != null && mFeedTwitter.isEnabled()) {
            mFeedTwitter.setEnabled(false);
        }
    }

    /*
     * For mUploadSelectMedia: TextView for selecting upload media, its color will change and enable or disable
     */
    private void enableUploadToScopeButton() {
        // Guards calls made before onCreateView has bound the view.
        if (mUploadSelectMedia != null) {

            mUploadSelectMedia.setEnabled(true);
            mUploadSelectMedia.setTextColor(Color.WHITE);
        }
    }

    private void disableUploadToScopeButton() {
        if (mUploadSelectMedia != null) {

            mUploadSelectMedia.setEnabled(false);
            // The disabled state uses the disabled_text_dark_bg color resource instead of white.
            mUploadSelectMedia.setTextColor(ContextCompat.getColor(mContext, R.color.disabled_text_dark_bg));
        }
    }

    /**
     * Works only with an AbstractAsyncFragmentActivity host; for each linked account it calls
     * performClick on that network's button, which runs its click handling synchronously before
     * the upload service is started.
     */
    private void autoCopyToLinkedSocialMedia() {
        if (getActivity() instanceof AbstractAsyncFragmentActivity) {
            ScopeUserSharedPreference sp = ((AbstractAsyncFragmentActivity) getActivity()).getScopeUserSharedPreference();
            if (sp != null) {
                if (mFeedTwitter != null && sp.isSocialMediaAccountLinked(SocialMediaType.TWITTER)) {
                    mFeedTwitter.performClick();
                }

                if (mFeedFacebook != null && sp.isSocialMediaAccountLinked(SocialMediaType.FACEBOOK)) {
                    mFeedFacebook.performClick();
                }
            }
        }
    }

    /**
     * Replaces the user and id used for later scope paging and scope creation; a null user is
     * ignored, and the share params keep their earlier name and avatar.
     */
    public void updateCurrentUser(User user) {
        if (user != null) {
            mCurrentUser = user;
            mMyUserId = mCurrentUser.getId();
        }
    }

    /**
     * Creates the watermarked file off the main thread and stores it in mTempMarkedFile, which the
     * share buttons then prefer over the original path.
     */
    private class AddWaterMarkTask extends AsyncTask<SocialMediaShareParam, Void, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(SocialMediaShareParam... args) {

            // args[0] must be supplied; the field is written from the background thread.
            mTempMarkedFile = ScopeImageUtils.mark(args[0], mContext);

            // True when a marked file was produced, false when mark returned null.
            return (mTempMarkedFile == null) ? false : true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }
    }
}
