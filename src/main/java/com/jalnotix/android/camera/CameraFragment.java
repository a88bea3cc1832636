/*
 * Runs a camera screen as a support-library Fragment and drives a Preview view that does the
 * actual capturing. onCreateView builds the overlay and wires the shutter, flash, switch, exit,
 * roll and filter controls to Preview or to the host activity. onResume and onPause register and
 * release the accelerometer, magnetic and orientation listeners, which forward events to Preview,
 * and save or restore the last centered scope id in default SharedPreferences. A background task
 * fetches nearby scopes into a horizontal list; if none arrive, a single round shutter is shown
 * instead. Device tilt is snapped to multiples of 90 degrees and turned into a UI rotation for
 * Preview.
 */
package com.jalnotix.android.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.Toast;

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
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.UploadScope;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The host activity must implement OnCameraFragmentListener; onAttach throws a ClassCastException
 * otherwise.
 */
public class CameraFragment extends Fragment {

	public static String TAG = CameraFragment.class.getSimpleName();

	private static final int MAXIMUM_COLOR_EFFECT_NOTIFICATION_COUNT = 3;

	/**
	 * Static, so every instance shares it; it starts true and onResume sets it to false.
	 */
	public static Boolean inBackground = true;

	/**
	 * Stays null if the connection lookup in onCreateView throws.
	 */
	private PantoOperations pantoOperations;
	private Context mContext;

    /**
     * Read from the "is_open_after_create" argument, default true, and passed to the Preview
     * constructor.
     */
    private boolean openAfterCreate = true;

	/**
	 * The three option sets differ only in their displayer: a 100 ms fade-in, rounded corners of
	 * 30dp and rounded corners of 40dp.
	 */
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsShot;
	private DisplayImageOptions mDisplayOptionsShotBackground;

	private ImageLoader mImageLoader;

	private HListView mScopeHListView;
	/**
	 * Pixel width of one scope list child, derived from childWidthInDp; used to compute the
	 * snap-to-center scroll.
	 */
	private int childWidth;

	/**
	 * Restored from "CameraLastUploadId" in onResume (default -1); the second choice when
	 * onPostExecute picks the selected scope.
	 */
	private long mLastUploadScopeId = -1;
	/**
	 * Tried first when onPostExecute picks the selected scope, but only when it is greater than
	 * -1.
	 */
	private long mCurrerntScopeId = -1;

	private SquareImageView mCameraCenterCircle;
	/**
	 * Set only by updateScopeListView; while it is null, onPause's save throws and is swallowed,
	 * so nothing is written.
	 */
	private ScopeBase mCenterScopeItem;

	private ImageView mCameraShutter;
	private ImageView mCameraRoll;
	private ImageView mCameraFilter;

    private ImageView mCameraShutterDot75AspectRatio;
    private ImageView mCameraRollDot75AspectRatio;

	private RoundedImageView mCameraShot;
	private RoundedImageView mCameraShotBackground;
	private RelativeLayout mCameraShotHolder;

	private ImageView mCameraSwitch;
	private ImageView mCameraExit;
	private ImageView mCameraFlash;
	private ImageView mCameraSnapshot;
	private RelativeLayout mCameraScopeNameHolder;
	private TextView mScopeName;
	private TextView mAvatarName;
	private ImageView mScopePrivateIndicator;

    private RelativeLayout mCameraBottomHolder;
    private RelativeLayout mCameraBottomHolderDot75AspectRatio;

	private int mScopeChildWidth = 0;

	private DisplayMetrics metrics;

	/**
	 * Picks which analytics event the exit button logs, and stops onResume from restoring the
	 * centered scope.
	 */
	private boolean isForAvatar = false;

	private CameraScopeListAdapter mImageAdapter;
	private List<ScopeBase> entries = new ArrayList<ScopeBase>();
	/**
	 * Index among the currently visible children, not an adapter position.
	 */
	private int mCenterIndex = 0;
	private long mUserId;
	/**
	 * getScopeChildWidth returns this value truncated to 70, and onPause saves that dp figure, not
	 * the pixel width.
	 */
	private final float childWidthInDp = 70;


	private TextView mCameraPhotoRetake;
	private TextView mCameraPhotoUpload;

	private LinkedList<ImageUploadItem> imageUploadQueue;

	private HListView mCameraColorEffectHListView;
	private TextView mCameraEffectName;

	private CameraColorEffectListAdapter mCameraColorEffectImageAdapter;
	private List<String> availableColorEffects = new ArrayList<String>();

	/**
	 * Assigned in onAttach from the host activity.
	 */
	OnCameraFragmentListener mCallback;

	// Container Activity must implement this interface
	public interface OnCameraFragmentListener {
		/**
		 * The roll button always passes a null path and false.
		 */
		public void onCameraRollClick(String imagePath, boolean isForAvatar);
	}

	/**
	 * Called by the iv_change_movie button, only when a listener has been set.
	 */
	public interface OnChangeToMovieListener {
	    public void changeToMovie();
    }

    private OnChangeToMovieListener mChangeToMovieListener;

	public void setChangeToMovieListener(OnChangeToMovieListener listener) { mChangeToMovieListener = listener; }


	private Button mUploadCount;
	private boolean hasUploadedPhoto = false;
	private int flash_icon_visiblity = View.VISIBLE;
	private int switch_camera_icon_visiblity = View.VISIBLE;

    private LinearLayout mCameraUpperSpaceHolder;
    private LinearLayout mCameraLowerSpaceHolder;

	public Bitmap gallery_bitmap = null;
	
	private boolean scrolling = false;

	/**
	 * Adapter position of the centered child: first visible position plus the child index.
	 */
	private int mCenterScopePosition = 0;

	private Location mCurrentLocation;
	/**
	 * Passed to getNearbyScopes with longitude first, then latitude.
	 */
	private double mLat;
	private double mLng;

    /**
     * Created in onCreateView; every camera action is null-guarded on it.
     */
    private Preview preview = null;
	private boolean mGPSEnabled = false;
	private boolean mStoreLocation = false;
	/**
	 * Each sensor stays null when the device has none of that type.
	 */
	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;
	private Sensor mSensorMagnetic = null;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public CameraFragment(){}

	private Scope mScope = null;
	private String mScopeNameText = null;

	private int mCameraId = 0;

	/**
	 * Inflates the layout, looks up the views, chooses the bottom bar by aspect ratio, wires the
	 * listeners, adds the Preview and sets up the sensors; the views and Preview must exist before
	 * onResume, which uses them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this.getActivity().getBaseContext();
		// The scope arrives as a Serializable intent extra keyed by the Scope class's simple name;
		// null means no fixed target scope.
		mScope = (Scope) getActivity().getIntent().getSerializableExtra(Scope.class.getSimpleName());

        if(getArguments() != null) {
            openAfterCreate = getArguments().getBoolean("is_open_after_create", true);
        }

		// If this throws, pantoOperations stays null; the scope fetch then fails inside its own
		// try, returns null, and the single shutter layout is shown.
		try {
			pantoOperations = ((AbstractAsyncFragmentActivity) getActivity()).getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception notLoggedInEx) {
		}

		mImageLoader = ScopeImageUtils.getImageLoader(mContext);

		// Every option set uses RGB_565, a disk-only cache, EXIF orientation and the same
		// transparent placeholder for loading, empty and failed images.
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

        // attachToRoot is false because the Fragment machinery attaches the returned view itself.
        View v = inflater.inflate(R.layout.camera_fragment, container, false);

        v.findViewById(R.id.iv_change_movie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mChangeToMovieListener != null) {
                    mChangeToMovieListener.changeToMovie();
                }
            }
        });

		// Default display metrics, later used for the aspect-ratio check and the screen center in
		// updateScopeListView.
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Resources r = getResources();
		// Converts 70dp to pixels; at density 2.0 this is 140.0, and adding 0.5 before the int
		// cast rounds to 140; at density 1.5 it gives 105.
		float widthInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childWidthInDp, r.getDisplayMetrics());

		childWidth = (int) (widthInPixels + 0.5f);

		mCameraSwitch = (ImageView) v.findViewById(R.id.switch_camera);
		mCameraExit = (ImageView) v.findViewById(R.id.camera_exit);
		mCameraFlash = (ImageView) v.findViewById(R.id.flash);

		mCameraColorEffectHListView = (HListView) v.findViewById(R.id.camera_color_effect_list);
		mCameraEffectName = (TextView) v.findViewById(R.id.camera_effect_name);

		mCameraScopeNameHolder = (RelativeLayout) v.findViewById(R.id.camera_scope_name_holder);
		mCameraShotHolder = (RelativeLayout) v.findViewById(R.id.camera_take_photo_holder);

		mCameraRoll = (ImageView) v.findViewById(R.id.camera_roll);
		mCameraFilter = (ImageView) v.findViewById(R.id.camera_filter);

		mCameraShot = (RoundedImageView) v.findViewById(R.id.take_photo);
		mCameraShotBackground = (RoundedImageView) v.findViewById(R.id.take_photo_center_background);

		mCameraShutter = (ImageView) v.findViewById(R.id.camera_shutter);
		mScopeName = (TextView) v.findViewById(R.id.camera_scope_name);
		mAvatarName = (TextView) v.findViewById(R.id.camera_avatar_name);
		mScopePrivateIndicator = (ImageView) v.findViewById(R.id.camera_scope_private);

		mScopeHListView = (HListView) v.findViewById(R.id.camera_scope_list);
		mImageAdapter = new CameraScopeListAdapter(mContext, null);
		mScopeHListView.setAdapter(mImageAdapter);

        mCameraUpperSpaceHolder = (LinearLayout) v.findViewById(R.id.camera_upper_space_holder);
        mCameraLowerSpaceHolder = (LinearLayout) v.findViewById(R.id.camera_lower_space_holder);

		mCameraCenterCircle = (SquareImageView) v.findViewById(R.id.camera_center_circle);

		mCameraSnapshot = (ImageView) v.findViewById(R.id.camera_snapshot);

		mCameraPhotoRetake = (TextView) v.findViewById(R.id.camera_photo_retake);
		mCameraPhotoUpload = (TextView) v.findViewById(R.id.camera_photo_upload);

        mCameraBottomHolder = (RelativeLayout) v.findViewById(R.id.camera_bottom_holder);
        mCameraBottomHolderDot75AspectRatio = (RelativeLayout) v.findViewById(R.id.camera_bottom_holder_dot75_aspect_ratio);

        mCameraRollDot75AspectRatio = (ImageView) v.findViewById(R.id.camera_roll_dot75_aspect_ratio);
        mCameraShutterDot75AspectRatio = (ImageView) v.findViewById(R.id.camera_shutter_dot75_aspect_ratio);

        // Exactly one of the two bottom bars is visible; the 0.75-ratio bar's buttons forward to
        // the main shutter and roll via performClick, so those handlers run in one place.
        mCameraBottomHolderDot75AspectRatio.setVisibility(isScreenDot75AspectRatio(metrics) ? View.VISIBLE : View.GONE);
        mCameraBottomHolder.setVisibility(isScreenDot75AspectRatio(metrics) ? View.GONE : View.VISIBLE);

		// With a fixed scope, the roll and filter buttons are hidden and the scope caption is
		// shown.
		if (mScope != null) {
			mCameraRoll.setVisibility(View.GONE);
			mCameraFilter.setVisibility(View.GONE);
            mScopeNameText = mScope.getCaption();
			mScopeName.setText(mScopeNameText);
			mCameraScopeNameHolder.setVisibility(View.VISIBLE);
		}

		// Spacing between color effect items, in pixels.
		mCameraColorEffectHListView.setDividerWidth(20);

		// A 30dp radius matches the RoundedBitmapDisplayer in mDisplayOptionsShot.
		mCameraShot.setCornerRadius(ScopeUtils.convertDpToPixel(30, getActivity().getBaseContext()));
		mCameraShot.setBorderColor(Color.WHITE);
		mCameraShot.setBorderWidth(2.0f);

		mCameraExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isForAvatar) {
                    FlurryAgent.logEvent("Avatar camera roll close button");
				} else {
                    FlurryAgent.logEvent("camera view exited");
				}

				// Exit is delegated to the activity's back handling.
				getActivity().onBackPressed();
			}
		});

		mCameraFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("Toggle flash mode");

				if(preview != null) {
					preview.cycleFlash(true);
				}
			}
		});

		mCameraSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("Toggle camera position");

				if(preview != null) {
					preview.switchCamera();
				}
			}
		});

		mCameraShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("Capture photo");

				// Passes -1 as the scope id when no scope came with the intent.
				takePicture(mUserId, (mScope == null) ? -1 : mScope.getId(), mScopeNameText);
			}
		});

		mCameraShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("Capture photo");

				takePicture(mUserId, (mScope == null) ? -1 : mScope.getId(), mScopeNameText);
			}
		});

        mCameraShutterDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding the click reuses the main shutter's analytics event and capture call.
                mCameraShutter.performClick();
            }
        });

		mCameraRoll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("camera roll");

				if (mCallback != null) {
					mCallback.onCameraRollClick(null, false);
				}
			}
		});

        mCameraRollDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraRoll.performClick();
            }
        });

		mCameraFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("camera filter");

				if (mCameraColorEffectHListView != null) {
					// Toggles the effect list between VISIBLE and GONE.
					mCameraColorEffectHListView.setVisibility((mCameraColorEffectHListView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
				}
			}
		});

		if (mCameraShot != null) {
			mCameraShot.setCornerRadius(ScopeUtils.convertDpToPixel(30, getActivity().getBaseContext()));
		}

		if (mCameraShotBackground != null) {
			// A 40dp radius with a 6px white border forms the ring behind the 30dp shot button.
			mCameraShotBackground.setCornerRadius(ScopeUtils.convertDpToPixel(40, getActivity().getBaseContext()));
			mCameraShotBackground.setBorderColor(Color.WHITE);
			mCameraShotBackground.setBorderWidth(6.0f);

			// A null URI makes the loader show the empty-URI placeholder with the rounded
			// background displayer.
			mImageLoader.displayImage(null, mCameraShotBackground, mDisplayOptionsShotBackground);
		}

        // The saved state and the open-after-create flag go straight to Preview, which is added
        // into the R.id.preview container.
        preview = new Preview(getActivity(), savedInstanceState, openAfterCreate);
        ((ViewGroup) v.findViewById(R.id.preview)).addView(preview);

        // Single-touch events are copied to the effect list so swiping over the preview scrolls
        // the effects; returning false lets Preview handle the same event too.
        preview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (null != mCameraColorEffectHListView && !preview.isMultiTouch()) {
					mCameraColorEffectHListView.dispatchTouchEvent(event);
				}
				return false;
			}
		});

		// Set default values from preference xml file
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

		final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);

		// getLargeMemoryClass is in megabytes: 128 or more enables auto-stabilise, 512 or more
		// enables forced 4K video.
		if(activityManager.getLargeMemoryClass() >= 128) {
            supports_auto_stabilise = true;
        }

        if(activityManager.getLargeMemoryClass() >= 512) {
            supports_force_video_4k = true;
        }

		// Keeps the screen on while this window is shown.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Accelerometer
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Magnetic
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

		// Created here but enabled only in onResume and disabled in onPause.
		orientationEventListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int orientation) {
                CameraFragment.this.onOrientationChanged(orientation);
			}
		};

        // Tapping an effect applies it through Preview and briefly shows its name.
        mCameraColorEffectHListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if((preview != null) && (mCameraColorEffectImageAdapter != null)) {
                    String effct = mCameraColorEffectImageAdapter.getItem(position);
                    preview.setColorEffect(effct);
                    toastEffectName(effct);
                }
            }
        });

		return v;
	}

	/**
	 * Registered in onResume and unregistered in onPause; events go to Preview only once it
	 * exists.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Nothing to do here
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(CameraFragment.this.preview != null) {
                CameraFragment.this.preview.onAccelerometerSensorChanged(event);
            }
		}
	};

	private SensorEventListener magneticListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Nothing to do here
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(CameraFragment.this.preview != null) {
                CameraFragment.this.preview.onMagneticSensorChanged(event);
            }
		}
	};

	/**
	 * Restores the saved scope state, forces location storage on, applies brightness, registers
	 * the sensors and orientation listener, then calls layoutCamera so the UI rotation matches the
	 * device.
	 */
	public void onResume() {
		Log.i("mylog", "camera resume");
        super.onResume();

        inBackground = false;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		mLastUploadScopeId = sharedPreferences.getLong("CameraLastUploadId", -1);
		mScopeChildWidth = sharedPreferences.getInt("CameraScopeChildWidth", 0);

		if(!isForAvatar && mImageAdapter != null) {
			// Re-highlights the last centered scope unless in avatar mode.
			mImageAdapter.setCenterScopeId(mLastUploadScopeId);
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();

		if(editor != null) {
			// Stores true for "preference_location" on every resume; commit writes synchronously.
			editor.putBoolean("preference_location", true);
			editor.commit();
		}

        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();

        // The default true sets full brightness 1.0; otherwise BRIGHTNESS_OVERRIDE_NONE returns
        // control to the system setting.
        if(sharedPreferences.getBoolean("preference_max_brightness", true)) {
            layout.screenBrightness = 1.0f;
        } else {
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }

        getActivity().getWindow().setAttributes(layout);

        // Accelerometer
		mSensorManager.registerListener(accelerometerListener, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Magnetic
		mSensorManager.registerListener(magneticListener, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);

        // Orientation listener
		orientationEventListener.enable();

		layoutCamera();
	}

	/**
	 * May run before onCreateView, hence the Preview null checks. When shown, Preview is paused
	 * and then resumed to restart it; when hidden, it is only paused. Exceptions are printed, not
	 * thrown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i("mylog", "visible " + isVisibleToUser);
		try {
			if (isVisibleToUser) {
				if(preview != null) {
					preview.onPause();
					preview.onResume();
				}
			} else {
				if(preview != null) {
					preview.onPause();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the centered scope id and the dp child width; if there is no centered item yet, getId
	 * throws and the catch skips the whole write. Sensors and the orientation listener are
	 * released afterwards either way.
	 */
	public void onPause() {
		Log.i("mylog", "camera pause");
		super.onPause();

		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.putLong("CameraLastUploadId", getCenterScopeItem().getId());
			editor.putInt("CameraScopeChildWidth", getScopeChildWidth());
			editor.commit();
		} catch(Exception ee) {
		}

		// Accelerometer
		mSensorManager.unregisterListener(accelerometerListener);

        // Magnetic
		mSensorManager.unregisterListener(magneticListener);

        // Orientation handler
		orientationEventListener.disable();
	}

    /**
     * Pauses Preview without touching sensors or saved state.
     */
    public void closeCamera() {
        if (preview != null) {
            preview.onPause();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnCameraFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCameraFragmentListener");
        }
    }

	private boolean supports_force_video_4k = false;
	private boolean supports_auto_stabilise = false;

	private OrientationEventListener orientationEventListener = null;
	/**
	 * Last snapped UI orientation in degrees, always 0, 90, 180 or 270 once it has been set.
	 */
	private int current_orientation = 0;


	/**
	 * Applies hysteresis: the orientation only changes when the raw angle is more than 60 degrees
	 * from the current one, measured the short way around the circle. Example with current 0: raw
	 * 50 gives no change; raw 70 snaps to (70+45)/90*90 = 90; raw 290 gives a diff of 70 and snaps
	 * to 335/90*90 = 270.
	 */
	public void onOrientationChanged(int orientation) {
		if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

		// Example: current 0 and raw 340 gives a diff of 340, folded to 20, so nothing changes.
		int diff = Math.abs(orientation - current_orientation);

        // use the smaller angle between the two orientations
		if(diff > 180) {
            diff = 360 - diff;
        }

		// only change orientation when sufficiently changed
		if(diff > 60) {
			// from 315 or -45 to 45 degrees, UI orientation should be 0
			orientation = (orientation + 45) / 90 * 90;

			// Raw angles of 315 or more snap to 360, which wraps to 0.
			orientation = orientation % 360;

			if(orientation != current_orientation) {
				this.current_orientation = orientation;

				// layoutCamera runs only when the snapped value actually changes.
				layoutCamera();
			}
		}
	}

	/**
	 * Adds the display rotation to the snapped device orientation and gives Preview the opposite
	 * angle. Example: current 90 with ROTATION_0 gives relative 90 and ui_rotation 270; current 0
	 * gives (360-0)%360 = 0.
	 */
	public void layoutCamera() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String ui_placement = sharedPreferences.getString("preference_ui_placement", "ui_right");

		boolean ui_placement_right = ui_placement.equals("ui_right");

		// above UI is arranged for portrait mode, so need to offset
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
		// An unrecognised rotation leaves degrees at 0.
		default:
			break;
		}

		int relative_orientation = (current_orientation + degrees) % 360;

		int ui_rotation = (360 - relative_orientation) % 360;

		if(preview != null) {
            preview.setUIRotation(ui_rotation);
        }
	}

	/**
	 * Scans the visible children for the one spanning the screen's horizontal center, makes it the
	 * centered scope with a visible background and a 30dp radius, and gives the others a hidden
	 * background and a 10dp radius. Each child must be a ViewGroup with RoundedImageViews at
	 * indexes 0 and 1.
	 */
	private void updateScopeListView(final AbsHListView view, boolean snapToCenter) {
		if (view != null && mImageAdapter != null) {
			int scrollDistance = 0;

			final int centerOfScreen = metrics.widthPixels / 2;

			int firstVisiblePosition = view.getFirstVisiblePosition();

			for (int i = 0; i < view.getChildCount(); i++) {
				int thisImageLeft = view.getChildAt(i).getLeft();
				int thisImageRight = view.getChildAt(i).getRight();

				// A child whose edge sits exactly on the center also matches, so a later child in
				// the loop overwrites the fields set for an earlier one.
				if (thisImageLeft <= centerOfScreen && thisImageRight >= centerOfScreen) {
					mCenterIndex = i;
					mCenterScopePosition = firstVisiblePosition + i;
					mCenterScopeItem = mImageAdapter.getItem(mCenterScopePosition);
					mImageAdapter.setCenterScopeId(mCenterScopeItem.getId());

					final RoundedImageView rivBg = (RoundedImageView) ((ViewGroup) view.getChildAt(i)).getChildAt(0);
					final RoundedImageView riv = (RoundedImageView) ((ViewGroup) view.getChildAt(i)).getChildAt(1);

					rivBg.setVisibility(View.VISIBLE);

					riv.setCornerRadius(ScopeUtils.convertDpToPixel(30, mContext));
					riv.invalidate();

					mScopeName.setText(mImageAdapter.getItem(mCenterScopePosition).getCaption());
					mScopePrivateIndicator.setVisibility((mImageAdapter.getItem(mCenterScopePosition).getShareType() == ShareType.PRIVATE) ? View.VISIBLE : View.GONE);

					if (snapToCenter) {
						// Scrolls so the child's left edge lands at (width - childWidth) / 2; with
						// width 1080 and childWidth 140 the target is 470, so a child at 500
						// scrolls by 30 px over 500 ms.
						scrollDistance = thisImageLeft - ((metrics.widthPixels - childWidth) / 2);

						view.smoothScrollBy(scrollDistance, 500);
					}
				} else {
					final RoundedImageView rivBg = (RoundedImageView) ((ViewGroup) view.getChildAt(i)).getChildAt(0);
					final RoundedImageView riv = (RoundedImageView) ((ViewGroup) view.getChildAt(i)).getChildAt(1);

					rivBg.setVisibility(View.INVISIBLE);

					riv.setCornerRadius(ScopeUtils.convertDpToPixel(10, mContext));
					riv.invalidate();
				}
			}
		}
	}

    /**
     * From Honeycomb on, the thread pool executor is used so the task does not queue behind other
     * AsyncTasks on the default serial executor.
     */
    public void getUploadScopes() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetUploadScopesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetUploadScopesTask().execute();
		}
	}

	/**
	 * A null list or a missing adapter is ignored.
	 */
	private void addItemsToCameraScopeList(List<ScopeBase> scopeItems) {
		if (mImageAdapter != null && scopeItems != null) {
			mImageAdapter.addEntries(scopeItems);
		}
	}

	/**
	 * Returns false while there is no adapter.
	 */
	public boolean hasScopeList() {
		return (mImageAdapter == null) ? false : mImageAdapter.hasData();
	}

	protected int getScopeChildWidth() {
		return (int) childWidthInDp;
	}

	protected ScopeBase getCenterScopeItem() {
		return mCenterScopeItem;
	}

	/**
	 * Plain holder for a user id, share type, page number and page size.
	 */
	class MeGetScopeParam {
		public MeGetScopeParam(long userId, ShareType shareType, int pageNo, int pageSize) {
			super();
			this.userId = userId;
			this.shareType = shareType;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		public ShareType getShareType() {
			return shareType;
		}

		public void setShareType(ShareType shareType) {
			this.shareType = shareType;
		}

		public int getPageNo() {
			return pageNo;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		long userId;
		ShareType shareType;
		int pageNo;
		int pageSize;
	}

	/**
	 * Fetches nearby scopes on a background thread; onPostExecute applies the result on the main
	 * thread.
	 */
	private class GetUploadScopesTask extends AsyncTask<Void, Void, List<ScopeBase>> {

		@Override
		protected void onPreExecute() {
		}

		protected List<ScopeBase> doInBackground(Void... unused) {

			List<ScopeBase> scopeBases;

			try {
				scopeBases = new ArrayList<ScopeBase>();
				// The response holds two lists, at indexes 0 and 1.
				List<List<UploadScope>> nearbyScopes = pantoOperations.getNearbyScopes(mLng, mLat);

				if (nearbyScopes != null) {

					// Inserting at index 0 reverses the first list; [A, B, C] becomes C, B, A.
					for(UploadScope uploadScope : nearbyScopes.get(0)) {
						ScopeBase sb = new ScopeBase(uploadScope.getId(), uploadScope.getCaption(), uploadScope.getCoverImage());
						sb.setShareType(uploadScope.getShareType());
						scopeBases.add(0, sb);
					}

					// An id of -1 with the share-button caption marks the local entry, placed
					// between the two groups; first [A, B] and second [X] give [B, A, local, X].
					ScopeBase localScope = new ScopeBase();
					localScope.setId(-1L);
					localScope.setCaption(getResources().getString(R.string.camera_activity_share_button));
					scopeBases.add(localScope);

					// A response with fewer than two lists throws here, and the catch turns the
					// whole result into null.
					for(UploadScope uploadScope : nearbyScopes.get(1)) {
						ScopeBase sb = new ScopeBase(uploadScope.getId(), uploadScope.getCaption(), uploadScope.getCoverImage());
						sb.setShareType(uploadScope.getShareType());
						scopeBases.add(sb);
					}
				}
			} catch (Exception ee) {
				// Any failure, including a null pantoOperations, yields null, which selects the
				// fallback layout.
				scopeBases = null;
			}

			return (scopeBases);
		}

		@Override
		protected void onPostExecute(List<ScopeBase> result) {

			if (result != null && !result.isEmpty() && mImageAdapter != null) {
				mCameraShot.setVisibility(View.GONE);
				mScopeHListView.setVisibility(View.VISIBLE);

				addItemsToCameraScopeList(result);

				// Failures while selecting are ignored; the list stays visible either way.
				try {
					int pos = -1;
					if (mCurrerntScopeId > -1) {
						pos = mImageAdapter.getItemIndex(mCurrerntScopeId);
					}
					if (pos < 0) {
						pos = mImageAdapter.getItemIndex(mLastUploadScopeId);
					}
					if (pos < 0) {
						pos = 0;
					}

					mScopeName.setText(mImageAdapter.getItem(pos).getCaption());
					mScopePrivateIndicator.setVisibility((mImageAdapter.getItem(pos).getShareType() == ShareType.PRIVATE) ? View.VISIBLE : View.GONE);

					mScopeHListView.setSelection(pos);
				} catch (Exception ee) {}
			} else {
				// Fallback: hides the list, shows the round shutter with its ring, and sets the
				// share-button caption as the name.
				mScopeHListView.setVisibility(View.GONE);
				mCameraShotHolder.setVisibility(View.VISIBLE);

				mCameraShot.setCornerRadius(ScopeUtils.convertDpToPixel(30, mContext));

				mCameraShotBackground.setCornerRadius(ScopeUtils.convertDpToPixel(40, mContext));
				mCameraShotBackground.setBorderColor(Color.WHITE);
				mCameraShotBackground.setBorderWidth(6.0f);

				mImageLoader.displayImage(null, mCameraShotBackground, mDisplayOptionsShotBackground);
				mScopeName.setText(getResources().getString(R.string.camera_activity_share_button));
			}
		}

		/**
		 * Linear scan by id; true on the first match.
		 */
		private boolean exist(List<ScopeBase> scopeBases, long scopeId) {
			for(ScopeBase scopeBase : scopeBases) {
				if (scopeBase.getId() == scopeId) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * If the host is a CameraFragmentActivity, its current location is given to Preview before the
	 * capture so the photo can carry it; a null location is skipped.
	 */
	private void takePicture(long userId, long scopeId, String scopeName) {
		if(preview != null) {
			Location location = null;
			if (getActivity() instanceof CameraFragmentActivity) {
				location = ((CameraFragmentActivity)getActivity()).getLocation();
			}

			if (location != null) {
				preview.locationChanged(location);
			}

			preview.takePicturePressed(userId, scopeId, scopeName);
		}
	}

	public void updateCameraId(int cameraId) { mCameraId = cameraId; }

	/**
	 * A null list is ignored; otherwise a new adapter replaces the old one. The effect list view
	 * must already exist, so this needs onCreateView to have run.
	 */
	public void setColorEffects(List<String> colorEffects) {
		if (null != colorEffects) {
			availableColorEffects = colorEffects;

			mCameraColorEffectImageAdapter = new CameraColorEffectListAdapter(mContext, availableColorEffects);
			mCameraColorEffectHListView.setAdapter(mCameraColorEffectImageAdapter);
		}
	}

	/**
	 * Shows the effect name as a centered 32sp gray toast with a shadow; a Handler on the calling
	 * thread cancels it after 100 ms, so it only flashes, and the calling thread must have a
	 * Looper.
	 */
	private void toastEffectName(final String name) {
		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setBackgroundResource(android.R.color.transparent);

		final TextView tv = new TextView(getActivity());
		tv.setTextColor(getResources().getColor(R.color.Gray));
		tv.setTextSize(32);
		tv.setShadowLayer(2.0f, 1.0f, 1.0f, getResources().getColor(R.color.text_shadow));
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tv.setText(name);

		layout.addView(tv);

		final Toast toast = new Toast(getActivity());
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();

		final Handler handler = new Handler();
		//Cancel a toast after (delay) msec
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, 100 /*delay*/);
	}

    /**
     * Compares the short side to the long side regardless of orientation; 0.74 or more counts as a
     * 0.75 screen. Example: 1536x2048 gives 0.75, true; 1080x1920 gives 0.5625, false. Null
     * metrics or a zero side gives false.
     */
    private boolean isScreenDot75AspectRatio(DisplayMetrics metrics) {
        boolean result = false;

        if(metrics != null) {
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // Orders the sides so width is the shorter one; equal sides take the else branch and
            // give a ratio of 1, which counts as true.
            if(width < height) {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            } else {
                width = metrics.heightPixels;
                height = metrics.widthPixels;
            }

            if(width != 0 && height != 0) {
                float ratio = (float)width / (float)height;

                if(ratio >= 0.74) {
                    result = true;
                }
            }
        }

        return result;
    }

}
