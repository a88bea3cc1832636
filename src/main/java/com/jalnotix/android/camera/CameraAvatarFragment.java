/*
 * Runs a camera screen for taking an avatar photo around a Preview view that owns the camera
 * itself. onCreate builds the image display options, reads screen metrics and memory class,
 * applies preference defaults, and sets up sensors and an orientation listener. onCreateView
 * inflates the controls, wires the buttons to the Preview, and picks the front camera if no camera
 * id is set yet. onResume applies the brightness preference, registers the sensors, recomputes UI
 * rotation and resumes the Preview, while onPause reverses the sensor and orientation registration
 * and pauses it. Sensor events and snapped orientation changes all flow into the Preview, and
 * every shutter control ends in takePicture with the stored user and scope ids.
 */
package com.jalnotix.android.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.customview.ImageView.SquareImageView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraAvatarFragment extends Fragment {
	public static String TAG = CameraAvatarFragment.class.getSimpleName();

	private ScopeBase mCenterScopeItem;
	private PantoOperations pantoOperations;
	private long mUserId;
	/**
	 * Static, so it is shared by every instance; onResume sets it to false.
	 */
	public static Boolean inBackground = true;


	private Context mContext;
	/**
	 * A value of -1 means no camera has been chosen; onCreateView then asks the Preview for the
	 * front camera id, and updateCameraId can replace it later.
	 */
	private int mCameraId = -1;
	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;
	private Sensor mSensorMagnetic = null;

	private Preview preview = null;
	/**
	 * Holds the last device orientation snapped to 0, 90, 180 or 270; layoutCamera combines it
	 * with the display rotation.
	 */
	private int current_orientation = 0;
	private OrientationEventListener orientationEventListener = null;
	/**
	 * Both flags are set in onCreate from the large memory class, which is in megabytes: 128 or
	 * more enables stabilise, and 512 or more enables forced 4K video.
	 */
	private boolean supports_auto_stabilise = false;
	private boolean supports_force_video_4k = false;
	private static final int MAXIMUM_COLOR_EFFECT_NOTIFICATION_COUNT = 3;
	private List<ScopeBase> entries = new ArrayList<ScopeBase>();

	private ImageView mCameraSwitch;
	private TextView mCameraPhotoUpload;
	private TextView mCameraPhotoRetake;
	private ImageView mCameraExit;
	private TextView mCameraEffectName;
	private ImageView mCameraFlash;
	private ImageView mCameraShutter;
	private RoundedImageView mCameraShot;
	private RoundedImageView mCameraShotBackground;
	private SquareImageView mCameraCenterCircle;
	private RelativeLayout mCameraShotHolder;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsShot;
	private DisplayImageOptions mDisplayOptionsShotBackground;
	private TextView mAvatarName;

	private RelativeLayout mCameraOverlayHolder;
	private LinearLayout mCameraUpperSpaceHolder;
	private LinearLayout mCameraLowerSpaceHolder;
	private RelativeLayout mCameraBottomHolder;
	private RelativeLayout mCameraBottomHolderDot75AspectRatio;
	private ImageView mCameraShutterDot75AspectRatio;
	private DisplayMetrics metrics;

	private long mScopeId;
	private int mScopeChildWidth = 0;
	private RelativeLayout mCameraScopeNameHolder;
	private CameraScopeListAdapter mImageAdapter;
	private HListView mScopeHListView;
	/**
	 * Converted once in onCreate into childWidth in pixels.
	 */
	private final float childWidthInDp = 70;
	private int childWidth;
	private long mLastUploadScopeId = -1;
	private long mCurrerntScopeId = -1;

	private Location mCurrentLocation;


	private int mCenterScopePosition = 0;
	private int mCenterIndex = 0;
	private ImageView mCameraSnapshot;
	
	private TextView mScopeName;
	private ImageView mScopePrivateIndicator;
	private Button mUploadCount;
	
	private boolean isForAvatar = false;
	private boolean hasUploadedPhoto = false;
	
	private int flash_icon_visiblity = 0;
	private int switch_camera_icon_visiblity = 0;
	private LinkedList<ImageUploadItem> imageUploadQueue;
	public Bitmap gallery_bitmap = null;
	private boolean scrolling = false;
	
	public CameraAvatarFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This base context is what the image loader and the shared preferences read in onResume
		// use.
		mContext = getActivity().getBaseContext();

		// If any step of this lookup throws, pantoOperations stays null.
		try {
			pantoOperations = ((AbstractAsyncFragmentActivity) getActivity())
					.getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception e) {

		}
		mImageLoader = ScopeImageUtils.getImageLoader(mContext);
		// The three option sets differ only in their displayer: a 100 ms fade-in here, rounded 30
		// dp corners for the shot and 40 dp for its background. All of them decode to RGB_565 and
		// cache on disk but not in memory.
		mDisplayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.transparent64)
			.showImageForEmptyUri(R.drawable.transparent64)
			.showImageOnFail(R.drawable.transparent64)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(true)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(100))
			.handler(new Handler())
			.build();
		mDisplayOptionsShot = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.transparent64)
		.showImageForEmptyUri(R.drawable.transparent64)
		.showImageOnFail(R.drawable.transparent64)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(30, mContext)))
		.handler(new Handler())
		.build();
		mDisplayOptionsShotBackground = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.transparent64)
		.showImageForEmptyUri(R.drawable.transparent64)
		.showImageOnFail(R.drawable.transparent64)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(40, mContext)))
		.handler(new Handler())
		.build();
		
		// Captured once at creation and later passed to isScreenDot75AspectRatio in onCreateView
		// to choose the bottom bar.
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Convert dp to pixels
		float widthInPixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, childWidthInDp, getResources()
						.getDisplayMetrics());
		// Rounds to the nearest pixel; for example, 70 dp at density 2.625 gives 183.75, plus 0.5
		// gives 184.25, which truncates to 184.
		childWidth = (int) (widthInPixels + 0.5f);

		// With readAgain false, the XML defaults are only written the first time, so values the
		// user has already stored are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences,
				false);

		ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Large memory class is reported in megabytes.
		if (activityManager.getLargeMemoryClass() >= 128) {
			supports_auto_stabilise = true;
		}
		if (activityManager.getLargeMemoryClass() >= 512) {
			supports_force_video_4k = true;
		}
		// Keeps the display awake while this window is shown.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mSensorManager = (SensorManager) getActivity()
				.getSystemService(Context.SENSOR_SERVICE);
		// A sensor the device lacks leaves its field null.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			mSensorAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			mSensorMagnetic = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		// Forwards every raw angle to the fragment's own onOrientationChanged, so the snapping
		// logic lives in one place.
		orientationEventListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int orientation) {
				CameraAvatarFragment.this.onOrientationChanged(orientation);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.camera_avatar_fragment, container, false);
		
		mCameraSwitch = (ImageView) v.findViewById(R.id.switch_camera);

		mCameraExit = (ImageView) v.findViewById(R.id.camera_exit);

		mCameraFlash = (ImageView) v.findViewById(R.id.flash);

		mCameraEffectName = (TextView) v.findViewById(R.id.camera_effect_name);

		mCameraShotHolder = (RelativeLayout) v.findViewById(R.id.camera_take_photo_holder);
		mCameraShot = (RoundedImageView) v.findViewById(R.id.take_photo);
		mCameraShotBackground = (RoundedImageView) v.findViewById(R.id.take_photo_center_background);
		mCameraShutter = (ImageView) v.findViewById(R.id.camera_shutter);
		mAvatarName = (TextView) v.findViewById(R.id.camera_avatar_name);


		mCameraOverlayHolder = (RelativeLayout) v.findViewById(R.id.camera_avatar_overlay_holder);
		mCameraUpperSpaceHolder = (LinearLayout) v.findViewById(R.id.camera_upper_space_holder);
		mCameraLowerSpaceHolder = (LinearLayout) v.findViewById(R.id.camera_lower_space_holder);
		mCameraBottomHolder = (RelativeLayout) v.findViewById(R.id.camera_bottom_holder);
		mCameraBottomHolderDot75AspectRatio = (RelativeLayout) v.findViewById(R.id.camera_bottom_holder_dot75_aspect_ratio);
		mCameraShutterDot75AspectRatio = (ImageView) v.findViewById(R.id.camera_shutter_dot75_aspect_ratio);
		
		// Exactly one of the two bottom bars is visible, chosen by the same aspect test on the
		// metrics captured in onCreate.
		mCameraBottomHolderDot75AspectRatio.setVisibility(isScreenDot75AspectRatio(metrics) ? View.VISIBLE : View.GONE);
		mCameraBottomHolder.setVisibility(isScreenDot75AspectRatio(metrics) ? View.GONE : View.VISIBLE);

		mCameraExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Avatar camera roll close button");
				// Closing delegates to the activity's normal back handling.
				getActivity().onBackPressed();
			}
		});

		mCameraFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Toggle flash mode");
				// The Preview is only created further down this method, so each handler checks it
				// before use.
				if (preview != null)
					preview.cycleFlash(true);
			}
		});
		mCameraSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Toggle camera position");
				if (preview != null)
					preview.switchCamera();
			}
		});
		
		mCameraShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Capture photo");
				// Passes whatever user and scope ids the fields hold at the moment of the click.
				takePicture(mUserId, mScopeId);
			}
		});
		
		mCameraShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Capture photo");
				takePicture(mUserId, mScopeId);
			}
		});
		mCameraShutterDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes through the normal shutter so both layouts share one capture path and one
				// analytics event.
				mCameraShutter.performClick();
			}
		});
		
		if(mCameraShot != null) {
			// Corner radii match the 30 dp and 40 dp used by the matching display options.
			mCameraShot.setCornerRadius((float) ScopeUtils.convertDpToPixel(30, getActivity().getBaseContext()));
		}
		
		if(mCameraShotBackground != null) {
			mCameraShotBackground.setCornerRadius((float) ScopeUtils.convertDpToPixel(40, getActivity().getBaseContext()));
			mCameraShotBackground.setBorderColor(Color.WHITE);
			mCameraShotBackground.setBorderWidth(6);
			// Loading a null URI makes the loader show the empty-URI drawable, the transparent
			// placeholder, drawn through the 40 dp rounded displayer.
			mImageLoader.displayImage(null, mCameraShotBackground, mDisplayOptionsShotBackground);
		}
		
		// A new Preview is built for each created view and placed inside the preview container.
		preview = new Preview(getActivity(), savedInstanceState);
		
		((ViewGroup)v.findViewById(R.id.preview)).addView(preview);
		
		// The front camera is only chosen when no id is set yet, so an id kept from earlier or set
		// through updateCameraId is preserved.
		if( mCameraId == -1 )
			mCameraId = preview.setToFrontCameraId();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		inBackground = false;

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
		// Maximum brightness is on by default; 1.0 means full brightness, while a negative value
		// hands brightness back to the system setting.
		if (sharedPreferences.getBoolean("preference_max_brightness", true)) {
			layout.screenBrightness = 1.0f;
		} else {
			layout.screenBrightness = -1.0f;
		}
		getActivity().getWindow().setAttributes(layout);

		// Registered on every resume and unregistered in onPause, so the listeners only run while
		// the fragment is in the foreground.
		mSensorManager.registerListener(accelerometerListener,
				mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(magneticListener, mSensorMagnetic,
				SensorManager.SENSOR_DELAY_NORMAL);
		orientationEventListener.enable();

		// UI rotation is recomputed from the current orientation before the Preview resumes with
		// the selected camera id.
		layoutCamera();
	
		if( preview != null )
		{
			preview.onResume( mCameraId );
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(accelerometerListener);
		mSensorManager.unregisterListener(magneticListener);

		orientationEventListener.disable();
		if( preview != null )
			preview.onPause();
	}

	/**
	 * Only accepts a new orientation once the raw angle is more than 60 degrees from the stored
	 * one; this margin keeps small wobbles near a 45-degree boundary from flipping the UI back and
	 * forth.
	 */
	public void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;
		// Measures the distance around the circle: with current 0 and raw 350, the diff of 350
		// becomes 10, so nothing changes.
		int diff = Math.abs(orientation - current_orientation);
		if (diff > 180)
			diff = 360 - diff;
		if (diff > 60) {
			// Snap to the nearest multiple of 90 degrees
			orientation = (orientation + 45) / 90 * 90;
			orientation = orientation % 360;
			// Relayout happens only when the snapped value actually differs.
			if (orientation != current_orientation) {
				this.current_orientation = orientation;

				layoutCamera();
			}
		}
	}

	/**
	 * Works out how far the on-screen controls must turn so they stay upright, given both the
	 * physical orientation and the display's current rotation, and hands that angle to the
	 * Preview.
	 */
	public void layoutCamera() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean ui_placement_right = sharedPreferences.getString(
				"preference_ui_placement", "ui_right").equals("ui_right");

		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// For example, orientation 90 on a display at ROTATION_90 gives 180 and a UI rotation of
		// 180; orientation 270 at ROTATION_0 gives 270 and a UI rotation of 90.
		int relative_orientation = (current_orientation + degrees) % 360;
		int ui_rotation = (360 - relative_orientation) % 360;

		if (preview != null)
			preview.setUIRotation(ui_rotation);
	}

	/**
	 * Passes raw accelerometer events straight to the Preview whenever it exists.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (preview != null)
				preview.onAccelerometerSensorChanged(event);
		}
	};

	/**
	 * Passes raw magnetic-field events straight to the Preview whenever it exists.
	 */
	private SensorEventListener magneticListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (preview != null)
				preview.onMagneticSensorChanged(event);
		}
	};

	protected ScopeBase getCenterScopeItem() {
		return mCenterScopeItem;
	}

	protected int getScopeChildWidth() {
		return 70;
	}

	@SuppressLint("NewApi")
	private void takePicture(long userId, long scopeId) {
		if (preview != null) {
			preview.takePicturePressed(userId, scopeId, null);
		}
	}

	/**
	 * The stored id is what the next onResume hands to the Preview.
	 */
	public void updateCameraId(int cameraId) {
		mCameraId = cameraId;
	}
	
	/**
	 * Compares the short side to the long side in either orientation. For example, 1536x2048 gives
	 * 0.75 and returns true, while 1080x1920 gives 0.5625 and returns false.
	 */
	private boolean isScreenDot75AspectRatio(DisplayMetrics metrics) {
		int screenWidth, screenHeight;
		boolean isAspectRatio75 = false;
		if(metrics != null) {
			if(metrics.widthPixels < metrics.heightPixels) {
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
			}
			else {
				screenWidth = metrics.heightPixels;
				screenHeight = metrics.widthPixels;
			}
			// Null metrics or any zero dimension return false, which also avoids dividing by zero.
			if(screenWidth != 0 && screenHeight != 0 && ((float)screenWidth)/(float)screenHeight >= (float)0.74) {
				isAspectRatio75 = true;
			}
		}
		return isAspectRatio75;
	}
}
