/*
 * Shows the photo that was just taken or picked and lets the user retake or re-pick it, go back,
 * or use it for upload. onCreateView reads the launch arguments, inflates and wires the views, and
 * starts an upload-scope request; onGetMyUploadScopesAsyncTaskFinished passes that result to the
 * host activity. Every button forwards the current file name to the host's
 * OnRetakeFragmentListener, which onAttach binds, so clicks do nothing until it is set. In
 * RECHOOSE mode a ViewPager pages through the local media items and keeps the current file name,
 * index and "n/total" title in step. onResume sets the window brightness from a preference.
 */
package com.jalnotix.android.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetMyUploadScopesAsyncTaskCallback;
import com.jalnotix.android.camera.SelectUploadDestinationFragment.ActionType;
import com.jalnotix.android.customview.ImageView.PortraitImageView;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Also acts as the callback for the upload-scope async task.
 */
public class CameraRetakeFragment extends Fragment implements
  PantoGetMyUploadScopesAsyncTaskCallback {
 /**
  * Simple class name, usable as a log or fragment tag.
  */
 public static String TAG = CameraRetakeFragment.class.getSimpleName();

 private Context mContext;
 private ImageView mBack;
 private ImageView mPhotoShare;
 private TextView mTitle;
 private RelativeLayout mCameraBottomHolder;
 private PortraitImageView mCameraSnapshot;
 private ImageView mCameraPhotoSelected;
 private ImageView mCameraRoll;
 private ImageView mCameraPhotoRetake;
 private TextView mCameraPhotoUpload;

 private RelativeLayout mCameraBottomHolderDot75AspectRatio;
 private ImageView mCameraRollDot75AspectRatio;
 private ImageView mCameraPhotoRetakeDot75AspectRatio;
 private TextView mCameraPhotoUploadDot75AspectRatio;

 /**
  * Path of the photo being shown; page changes overwrite it, and every button ignores clicks while
  * it is null.
  */
 private String mPicFileName;
 /**
  * Zero-based position in mLocalMediaItems; the title shows it one-based.
  */
 private int mPicFileIndex;
 /**
  * Size of the media list; 0 makes updateTitle leave the title unchanged.
  */
 private int mPicFileCount = 0;
 private ViewPager mViewPager;
 private CameraChoosePhotoSlideShowPagerAdapter mSlideShowPagerAdapter;
 private DisplayMetrics metrics;
 public Bitmap gallery_bitmap = null;
 /**
  * Set in onAttach from the host activity; null until then, so listeners check it before calling.
  */
 OnRetakeFragmentListener mRetakeFramgnetCallback;

 private OrientationEventListener orientationEventListener = null;
 /**
  * Set in onCreateView from the device's large memory class; no other code here reads them.
  */
 private boolean supports_auto_stabilise = false;
 private boolean supports_force_video_4k = false;

 private PantoAsyncTasks pat;
 private long mUserId;

 private long mScopeId;
 private String mCurrentScopeName;
 private List<ScopeBase> mMyUploadScopes;

 private ImageLoader mImageLoader;
 private DisplayImageOptions mDisplayOptions;
 private DisplayImageOptions mDisplayOptionsShot;
 private DisplayImageOptions mDisplayOptionsShotBackground;

 /**
  * Width in dp; onCreateView converts it to pixels in childWidth.
  */
 private final float childWidthInDp = 70.0f;

 private int childWidth;

 public final static String CAMERA_FACING = "CameraFacing";
 private int mCameraFacing = 0;
 public final static String CURRENT_ORIENTATION = "CurrentOrientation";
 private int mCurrentOrientation = 0;
 public final static String PICTURE_FILE_NAME = "PictureFileName";
 public final static String PICTURE_FILE_INDEX = "PictureFileIndex";
 public final static String LOCAL_MEDIA = "CameraLocalMedia";
 private boolean useViewPager = true;
 public final static String IS_MEDIA_SELECTED = "IsMediaSelected";
 /**
  * Defaults to true, but when arguments exist Bundle.getBoolean yields false for a missing key.
  */
 private boolean mIsMediaSelected = true;

 public final static String SCOPE_ID = "ScopeId";
 public final static String SCOPE_NAME = "ScopeName";
 private LinkedList<ImageUploadItem> imageUploadQueue;
 private List<LocalMediaItem> mLocalMediaItems = new ArrayList<LocalMediaItem>();
 /**
  * Bundle.getLong returns 0 for a missing key, so -1 remains only when there are no arguments.
  */
 private long mCurrentScopeId = -1;
 private ActionType mActionType = ActionType.RETAKE;

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

  // This base context feeds the image loader, the pager adapter and the preference lookups.
  mContext = getActivity().getBaseContext();

  // With no arguments every field keeps its default: the media list stays empty and the count
  // stays 0.
  Bundle arguments = getArguments();
  if (arguments != null) {
   mPicFileName = arguments.getString(CameraRetakeFragment.PICTURE_FILE_NAME);
   mPicFileIndex = arguments.getInt(CameraRetakeFragment.PICTURE_FILE_INDEX);
   mCameraFacing = arguments.getInt(CAMERA_FACING);
   mCurrentOrientation = arguments.getInt(CURRENT_ORIENTATION);
   mCurrentScopeId = arguments.getLong(CameraRetakeFragment.SCOPE_ID);
   mCurrentScopeName = arguments.getString(CameraRetakeFragment.SCOPE_NAME);
   mIsMediaSelected = arguments.getBoolean(CameraRetakeFragment.IS_MEDIA_SELECTED);
   // Read under the literal key "ActionType", which has no constant here.
   mActionType = (ActionType) arguments.getSerializable("ActionType");
   mLocalMediaItems = (List<LocalMediaItem>) arguments.getSerializable(CameraRetakeFragment.LOCAL_MEDIA);
   // A missing list gives a count of 0, so the "n/total" title is never written.
   if (mLocalMediaItems == null) {
    mPicFileCount = 0;
   } else {
    mPicFileCount = mLocalMediaItems.size();
   }
  }

  View v = inflater.inflate(R.layout.camera_retake_fragment, container, false);

  mBack = (ImageView) v.findViewById(R.id.camera_retake_cancel);
  mPhotoShare = (ImageView) v.findViewById(R.id.camera_retake_share);
  mTitle = (TextView) v.findViewById(R.id.camera_retake_title);
  mCameraBottomHolder = (RelativeLayout) v.findViewById(R.id.camera_lower_holder);
  mCameraSnapshot = (PortraitImageView) v.findViewById(R.id.camera_snapshot);
  mCameraPhotoSelected = (ImageView) v.findViewById(R.id.camera_photo_selected);
  mCameraRoll = (ImageView) v.findViewById(R.id.camera_roll);
  mCameraPhotoRetake = (ImageView) v.findViewById(R.id.camera_photo_retake);
  mCameraPhotoUpload = (TextView) v.findViewById(R.id.camera_photo_upload);

  mCameraBottomHolderDot75AspectRatio = (RelativeLayout) v.findViewById(R.id.camera_bottom_holder_dot75_aspect_ratio);
  mCameraRollDot75AspectRatio = (ImageView) v.findViewById(R.id.camera_roll_dot75_aspect_ratio);
  mCameraPhotoRetakeDot75AspectRatio = (ImageView) v.findViewById(R.id.camera_photo_retake_dot75_aspect_ratio);
  mCameraPhotoUploadDot75AspectRatio = (TextView) v.findViewById(R.id.camera_photo_upload_dot75_aspect_ratio);

  mViewPager = (ViewPager) v.findViewById(R.id.camera_choose_photo_pager);

  // The pager is set up only in RECHOOSE mode; setCurrentItem comes after setAdapter so the
  // starting index refers to the adapter's items.
  if (useViewPager && (mActionType == ActionType.RECHOOSE)) {
   mSlideShowPagerAdapter = new CameraChoosePhotoSlideShowPagerAdapter(mContext, mLocalMediaItems);
   mViewPager.setAdapter(mSlideShowPagerAdapter);
   mViewPager.setPageMargin(20);
   mViewPager.setCurrentItem(mPicFileIndex);
   mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
     // Keeping mPicFileName in step with the page makes back, use and camera-roll act on the photo
     // now visible.
     if (mSlideShowPagerAdapter != null) {
      mPicFileName = mSlideShowPagerAdapter.getFilePath(position);
     }
     mPicFileIndex = position;
     updateTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
   });
  }

  // For example, index 2 with 5 items shows "3/5".
  updateTitle();

  mCameraPhotoRetake.setVisibility(mActionType == ActionType.RETAKE ? View.VISIBLE : View.GONE);
  mCameraRoll.setVisibility(mActionType == ActionType.RECHOOSE ? View.VISIBLE : View.GONE);

  mViewPager.setVisibility(mActionType == ActionType.RECHOOSE ? View.VISIBLE : View.GONE);

  metrics = new DisplayMetrics();
  getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

  // Converts 70 dp to pixels and rounds to nearest: at density 2.0 this is 140 + 0.5, truncated to
  // 140.
  float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    childWidthInDp, getResources().getDisplayMetrics());
  childWidth = (int) (dip + 0.5f);

  // With readAgain false, the XML defaults are written only if they were never applied before, so
  // onResume finds a value for preference_max_brightness.
  PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

  ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
  // getLargeMemoryClass is in megabytes: 128 or more enables stabilise, 512 or more also enables
  // 4K.
  if (activityManager.getLargeMemoryClass() >= 128) {
   supports_auto_stabilise = true;
  }
  if (activityManager.getLargeMemoryClass() >= 512) {
   supports_force_video_4k = true;
  }

  // The 0.75-ratio holder and the normal holder are mutually exclusive.
  mCameraBottomHolderDot75AspectRatio.setVisibility(isScreenDot75AspectRatio(metrics) ? View.VISIBLE : View.GONE);
  mCameraBottomHolder.setVisibility(isScreenDot75AspectRatio(metrics) ? View.GONE : View.VISIBLE);

  mCameraPhotoRetakeDot75AspectRatio.setVisibility(mActionType == ActionType.RETAKE ? View.VISIBLE : View.GONE);
  mCameraRollDot75AspectRatio.setVisibility(mActionType == ActionType.RECHOOSE ? View.VISIBLE : View.GONE);

  mCameraBottomHolderDot75AspectRatio.setVisibility(View.GONE);
  mCameraBottomHolder.setVisibility(View.GONE);

  // File loading happens only when mIsMediaSelected is false, the camera-snapshot case.
  if (!mIsMediaSelected) {
   ImageLoader mImageLoader = ScopeImageUtils.getImageLoader(mContext);

   // RGB_565 uses 2 bytes per pixel instead of 4; the decoded bitmap is cached on disk, not in
   // memory, and EXIF orientation is honoured while decoding.
   DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
     .showImageOnLoading(R.drawable.transparent64)
     .showImageForEmptyUri(R.drawable.transparent64)
     .showImageOnFail(R.drawable.transparent64)
     .bitmapConfig(Bitmap.Config.RGB_565)
     .resetViewBeforeLoading(true)
     .cacheInMemory(false)
     .cacheOnDisk(true)
     .considerExifParams(true)
     .displayer(new SimpleBitmapDisplayer())
     .handler(new Handler())
     .build();

   mImageLoader.displayImage(Uri.fromFile(new File(mPicFileName)).toString(),
     mIsMediaSelected ? mCameraPhotoSelected : mCameraSnapshot,
     mDisplayOptions, new ImageLoadingListener() {
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
     // EXIF-style orientation value; front camera variants are mirrored
     int rotation = 1;
     boolean is_front_facing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
     // Maps the stored device orientation and facing to a value on the EXIF 1–8 scale, e.g. 90
     // gives 8 for the back camera and 5 for the front. Any orientation other than 0, 90, 180 and
     // 270 keeps 1.
     switch (mCurrentOrientation) {
      case 0:
       rotation = is_front_facing ? 2 : 1;
       break;
      case 90:
       rotation = is_front_facing ? 5 : 8;
       break;
      case 180:
       rotation = is_front_facing ? 4 : 3;
       break;
      case 270:
       rotation = is_front_facing ? 7 : 6;
       break;
      default:
       break;
     }
     if (mIsMediaSelected) {
      if (!useViewPager) {
       mCameraPhotoSelected.setImageBitmap(ScopeImageUtils.rotateBitmap(loadedImage, rotation));
       mCameraPhotoSelected.setVisibility(View.VISIBLE);
      }
     } else {
      mCameraSnapshot.setImageBitmap(ScopeImageUtils.rotateBitmap(loadedImage, rotation));
      mCameraSnapshot.setVisibility(View.VISIBLE);
     }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
   });
  }

  // Back and retake both report onRetakeClick with false for the same file.
  mBack.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    if ((mRetakeFramgnetCallback != null) && (mPicFileName != null)) {
     mRetakeFramgnetCallback.onRetakeClick(mPicFileName, false);
    }
   }
  });

  mPhotoShare.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    if ((mRetakeFramgnetCallback != null) && (mPicFileName != null)) {
     mRetakeFramgnetCallback.onUseClick(mPicFileName, mCurrentScopeId, mCurrentScopeName, mActionType);
    }
   }
  });

  mCameraPhotoRetake.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    if ((mRetakeFramgnetCallback != null) && (mPicFileName != null)) {
     mRetakeFramgnetCallback.onRetakeClick(mPicFileName, false);
    }
   }
  });

  // The 0.75-ratio buttons delegate through performClick, so each action's logic lives only in the
  // main button's listener.
  mCameraPhotoRetakeDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    mCameraPhotoRetake.performClick();
   }
  });

  // Same call as the share button: the file, target scope and action type go to onUseClick.
  mCameraPhotoUpload.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    if ((mRetakeFramgnetCallback != null) && (mPicFileName != null)) {
     mRetakeFramgnetCallback.onUseClick(mPicFileName, mCurrentScopeId, mCurrentScopeName, mActionType);
    }

   }
  });

  mCameraPhotoUploadDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    mCameraPhotoUpload.performClick();
   }
  });

  mCameraRoll.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    if ((mRetakeFramgnetCallback != null) && (mPicFileName != null)) {
     // The second argument is the inverse of mIsMediaSelected: true for a camera snapshot.
     mRetakeFramgnetCallback.onCameraRollClick(mPicFileName, !mIsMediaSelected);
    }
   }
  });

  mCameraRollDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    mCameraRoll.performClick();
   }
  });

  // Any other host leaves pat null, so no scope request is made and mUserId stays 0.
  if (getActivity() instanceof AbstractAsyncFragmentActivity) {
   pat = ((AbstractAsyncFragmentActivity) getActivity()).getPantoAsyncTasks();
   ScopeUserSharedPreference userSharedPreference = ((AbstractAsyncFragmentActivity) getActivity()).getScopeUserSharedPreference();
   if (userSharedPreference != null) {
    mUserId = userSharedPreference.getUserId();
   }
  }

  // mMyUploadScopes lives on the fragment instance, so a recreated view skips the request once
  // scopes have arrived; 0 and 1000 are passed as the paging arguments.
  if ((pat != null) && (mMyUploadScopes == null)) {
   pat.getMyUploadScopes(this,
     mContext,
     mUserId,
     0, 1000);
  }

  return v;
 }

 @Override
 public void onAttach(Activity activity) {
  super.onAttach(activity);

  // This makes sure that the container activity has implemented
  // the callback interface. If not, it throws an exception
  try {
   // The cast fails unless the host implements the listener; the exception is rethrown with a
   // readable message.
   mRetakeFramgnetCallback = (OnRetakeFragmentListener) activity;
  } catch (ClassCastException e) {
   throw new ClassCastException(activity.toString()
     + " must implement OnRetakeFragmentListener");
  }
 }

 @Override
 public void onResume() {
  super.onResume();

  SharedPreferences sharedPreferences = PreferenceManager
    .getDefaultSharedPreferences(mContext);
  WindowManager.LayoutParams layout = getActivity().getWindow()
    .getAttributes();
  // The preference defaults to true, i.e. full brightness 1.0; -1.0 tells the window to use the
  // user's brightness setting.
  if (sharedPreferences.getBoolean("preference_max_brightness", true)) {
   layout.screenBrightness = 1.0f;
  } else {
   layout.screenBrightness = -1.0f;
  }
  getActivity().getWindow().setAttributes(layout);
 }

 @Override
 public void onGetMyUploadScopesAsyncTaskFinished(List<ScopeBase> scopes) {
  // A null or empty result keeps the previous list, yet the listener is still called and may
  // receive null.
  if ((scopes != null) && (!scopes.isEmpty())) {
   mMyUploadScopes = scopes;
  }
  if (mRetakeFramgnetCallback != null) {
   mRetakeFramgnetCallback.onGetMyUploadScopes(mMyUploadScopes);
  }
 }

 /**
  * Compares the short side to the long side so rotation doesn't matter. For example, 768x1024
  * gives 0.75, which is true, while 1080x1920 gives 0.5625, which is false; a zero side or null
  * metrics gives false.
  */
 private boolean isScreenDot75AspectRatio(DisplayMetrics metrics) {
  boolean result = false;
  if (metrics != null) {
   int w = 0;
   int h = 0;
   if (metrics.widthPixels < metrics.heightPixels) {
    w = metrics.widthPixels;
    h = metrics.heightPixels;
   } else {
    w = metrics.heightPixels;
    h = metrics.widthPixels;
   }

   if ((w != 0) && (h != 0)) {
    float aspectRatio = (float) w / h;
    if (aspectRatio >= 0.74) {
     result = true;
    }
   }
  }
  return result;
 }

 /**
  * mTitle is null before the view is inflated, and a zero count leaves any existing text alone.
  */
 private void updateTitle() {
  if (mTitle != null) {
   if (mPicFileCount != 0) {
    mTitle.setText((mPicFileIndex + 1) + "/" + mPicFileCount);
   }
  }
 }
}
