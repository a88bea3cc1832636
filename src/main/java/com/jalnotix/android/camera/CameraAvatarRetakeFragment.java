/*
 * Shows a photo that was just captured, read from a file path given in the fragment arguments, and
 * offers to retake or use it. The hosting activity must implement OnRetakeFragmentListener, and
 * onAttach stores it as the callback before any click can reach it. onCreateView reads the file
 * name, camera facing and device orientation, then loads the file asynchronously. When loading
 * completes it rotates or mirrors the bitmap and shows one of two bottom button bars, chosen by
 * the screen's aspect ratio. The buttons in the alternate bar call performClick on the main ones,
 * so both bars share one code path. onResume sets the window brightness from a preference.
 */
package com.jalnotix.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.customview.ImageView.PortraitImageView;
import com.jalnotix.android.customview.ImageView.SquareImageView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.File;

public class CameraAvatarRetakeFragment extends Fragment {

    public static String TAG = CameraAvatarRetakeFragment.class.getSimpleName();
    private LinearLayout mCameraUpperSpaceHolder;
    private LinearLayout mCameraLowerSpaceHolder;
    private SquareImageView mCameraCenterCircle;
    private RelativeLayout mCameraScopeNameHolder;
    private RelativeLayout mCameraShotHolder;
    private RelativeLayout mCameraLowerHolder;
    private RelativeLayout mCameraLowerHolderDot75AspectRatio;
    private PortraitImageView mCameraSnapshot;
    private ImageView mCameraRoll;
    private ImageView mCameraPhotoRetake;
    private TextView mCameraPhotoUpload;
    private ImageView mCameraPhotoRetakeDot75AspectRatio;
    private TextView mCameraPhotoUploadDot75AspectRatio;
    private TextView mAvatarName;
    private String mPicFileName;
    private PantoOperations pantoOperations;
    private long mUserId, mScopeId;
    private Context mContext;
    /**
     * Width of a child view in dp; onCreateView converts it to pixels and stores the result in
     * childWidth.
     */
    private final float childWidthInDp = 70;
    private int childWidth;
    private DisplayMetrics metrics;
    /**
     * Static, so it is shared by every instance; onResume sets it to false.
     */
    public static Boolean inBackground = true;
    private boolean isForAvatar = false;
    public Bitmap gallery_bitmap = null;
    /**
     * Argument key for the camera facing; the value is compared against
     * Camera.CameraInfo.CAMERA_FACING_FRONT.
     */
    public static final String CAMERA_FACING = "CameraFacing";
    private int mCameraFacing = 0;
    /**
     * Argument key for the device rotation in degrees; only 0, 90, 180 and 270 change the EXIF
     * mapping in the load callback.
     */
    public static final String CURRENT_ORIENTATION = "CurrentOrientation";
    private int mCurrentOrientation = 0;
    /**
     * Argument key for the captured file path; it is handed unchanged to the retake and use
     * callbacks.
     */
    public static final String PICTURE_FILE_NAME = "PictureFileName";
    private static final int MAXIMUM_COLOR_EFFECT_NOTIFICATION_COUNT = 3;
    /**
     * Always RETAKE here; it is passed through to onUseClick.
     */
    private SelectUploadDestinationFragment.ActionType mActionType = SelectUploadDestinationFragment.ActionType.RETAKE;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base context is kept for the image loader here and for the preference lookup in
        // onResume.
        mContext = getActivity().getBaseContext();
        Bundle mArguments = getArguments();
        // With no arguments, mPicFileName stays null and facing and orientation stay 0, which the
        // load callback maps to ORIENTATION_NORMAL for a back camera.
        if (mArguments != null) {
            mPicFileName = mArguments.getString(PICTURE_FILE_NAME);
            mCameraFacing = mArguments.getInt(CAMERA_FACING);
            mCurrentOrientation = mArguments.getInt(CURRENT_ORIENTATION);
        }

        // Any exception during the connection lookup is discarded, which leaves pantoOperations
        // unset.
        try {
            pantoOperations = ((AbstractAsyncFragmentActivity)getActivity()).getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }

        View v = inflater.inflate(R.layout.camera_avatar_retake_fragment, container, false);
        metrics = new DisplayMetrics();
        // The display size is captured once and kept in metrics, where the load callback later
        // reads it for the aspect-ratio check.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float having_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childWidthInDp, getResources().getDisplayMetrics());
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 70dp at density
        // 2.0 gives 140.0, which becomes 140.
        childWidth = (int) (having_px + 0.5f);
        mCameraScopeNameHolder = (RelativeLayout) v.findViewById(R.id.camera_scope_name_holder);
        mCameraShotHolder = (RelativeLayout) v.findViewById(R.id.camera_take_photo_holder);
        mCameraLowerHolder = (RelativeLayout) v.findViewById(R.id.camera_lower_holder);
        mCameraUpperSpaceHolder = (LinearLayout) v.findViewById(R.id.camera_upper_space_holder);
        mCameraLowerSpaceHolder = (LinearLayout) v.findViewById(R.id.camera_lower_space_holder);
        mCameraCenterCircle = (SquareImageView) v.findViewById(R.id.camera_center_circle);
        mCameraLowerHolder = (RelativeLayout) v.findViewById(R.id.camera_lower_holder);
        mCameraSnapshot = (PortraitImageView) v.findViewById(R.id.camera_snapshot);
        mCameraRoll = (ImageView) v.findViewById(R.id.camera_roll);
        mCameraPhotoRetake = (ImageView) v.findViewById(R.id.camera_photo_retake);
        mCameraPhotoUpload = (TextView) v.findViewById(R.id.camera_photo_upload);
        mCameraLowerHolderDot75AspectRatio = (RelativeLayout) v.findViewById(R.id.camera_lower_holder_dot75_aspect_ratio);
        mCameraPhotoRetakeDot75AspectRatio = (ImageView) v.findViewById(R.id.camera_photo_retake_dot75_aspect_ratio);
        mCameraPhotoUploadDot75AspectRatio = (TextView) v.findViewById(R.id.camera_photo_upload_dot75_aspect_ratio);

        ImageLoader mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        // The bitmap is decoded as RGB_565, so it has no alpha and uses two bytes per pixel. It is
        // cached on disk but not in memory, and the view is reset to the transparent placeholder
        // before each load.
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
        // The snapshot becomes visible only in onLoadingComplete, and the other three callbacks do
        // nothing.
        mImageLoader.displayImage(Uri.fromFile(new File(mPicFileName)).toString(), mCameraSnapshot, mDisplayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                boolean isForFrontCamera = (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT);

                // Map the device orientation and camera facing to an EXIF orientation for the snapshot
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                // Front-camera images are mirrored, so each front case uses a flip-based EXIF
                // constant instead of a pure rotation. For example, at 90 degrees the back camera
                // gets ROTATE_270 and the front camera gets TRANSPOSE. Any other angle keeps
                // ORIENTATION_NORMAL.
                switch (mCurrentOrientation) {
                    case 0:
                        orientation = isForFrontCamera ? ExifInterface.ORIENTATION_FLIP_HORIZONTAL : ExifInterface.ORIENTATION_NORMAL;
                        break;
                    case 90:
                        orientation = isForFrontCamera ? ExifInterface.ORIENTATION_TRANSPOSE : ExifInterface.ORIENTATION_ROTATE_270;
                        break;
                    case 180:
                        orientation = isForFrontCamera ? ExifInterface.ORIENTATION_FLIP_VERTICAL : ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                    case 270:
                        orientation = isForFrontCamera ? ExifInterface.ORIENTATION_TRANSVERSE : ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                }
                // The corrected bitmap replaces the image that the loader just displayed.
                mCameraSnapshot.setImageBitmap(ScopeImageUtils.rotateBitmap(loadedImage, orientation));
                mCameraSnapshot.setVisibility(View.VISIBLE);
                // These two lines keep exactly one of the two lower bars visible. For example, a
                // 1536x2048 screen gives 0.75 and shows the alternate bar, while 1080x1920 gives
                // 0.5625 and shows the normal one.
                mCameraLowerHolder.setVisibility(isScreenDot75AspectRatio(metrics) ? View.GONE : View.VISIBLE);
                mCameraLowerHolderDot75AspectRatio.setVisibility(!isScreenDot75AspectRatio(metrics) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        mCameraPhotoRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retake callback runs only when both the callback and the file name are
                // non-null, and it always passes isAvatar as false.
                if(mRetakeFramgnetCallback != null) {
                    if (mPicFileName != null) {
                        mRetakeFramgnetCallback.onRetakeClick(mPicFileName, false);
                    }
                }
            }
        });

        mCameraPhotoRetakeDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegating through performClick reuses the main button's null checks.
                mCameraPhotoRetake.performClick();
            }
        });

        mCameraPhotoUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRetakeFramgnetCallback != null) {
                    if (mPicFileName != null) {
                        // The scope is not chosen here, so the callback gets -1 for scopeId and
                        // null for scopeName.
                        mRetakeFramgnetCallback.onUseClick(mPicFileName, -1, null, mActionType);
                    }
                }
            }
        });

        mCameraPhotoUploadDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through the main upload button, the same way the alternate retake button
                // does.
                mCameraPhotoUpload.performClick();
            }
        });

        return v;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host activity that does not implement OnRetakeFragmentListener fails here with a
        // descriptive ClassCastException.
        try {
            mRetakeFramgnetCallback = (OnRetakeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRetakeFragmentListener");
        }
    }

    public void onResume(){
        super.onResume();
        inBackground =  false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // The preference defaults to true. A value of 1F forces full brightness, and -1F lets the
        // window follow the system brightness again.
        if (prefs.getBoolean("preference_max_brightness", true))
            layout.screenBrightness = 1F;
        else
            layout.screenBrightness = -1F;
        getActivity().getWindow().setAttributes(layout);

    }

    /**
     * Set in onAttach; both click handlers check it for null before use.
     */
    public OnRetakeFragmentListener mRetakeFramgnetCallback;

    /**
     * Compares the short side with the long side, so the result is the same in portrait and
     * landscape. A null metrics object or a zero dimension returns false, and any ratio of 0.74 or
     * more returns true.
     */
    private boolean isScreenDot75AspectRatio(DisplayMetrics displayMetrics) {
        if(displayMetrics == null)
            return false;
        int maxResolution = 0, minResolution = 0;

         if(displayMetrics.widthPixels > displayMetrics.heightPixels) {
             minResolution = displayMetrics.heightPixels;
             maxResolution = displayMetrics.widthPixels;
         } else {
             minResolution = displayMetrics.widthPixels;
             maxResolution = displayMetrics.heightPixels;
         }
        if(maxResolution == 0 || minResolution == 0)
            return false;
        if((float)minResolution/(float)maxResolution >= 0.74)
            return true;
        else
            return false;
    }

}
