/*
 * Plays an animated introduction once per installed app version and then opens the login screen.
 * onCreate compares the version code with the stored one, finds the views and builds the
 * animators. A Handler then runs each stage by message code: clouds drift after the first layout,
 * three scenes rotate in and out with fading captions, and a shade circle grows. After the shade,
 * the scene layer is hidden and its looping animators are cancelled, a front figure spins, and
 * finally a caption and the start text fade in. Each animator's end listener posts the next
 * message, and sceneIndex is the shared state that decides when the scene loop stops.
 */
package com.jalnotix.android.activity.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncBaseActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.animation.Rotation3DAnimation;
import com.jalnotix.client.PantoOperations;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;

public class CustomIntroduceActivity extends AbstractAsyncBaseActivity {

	private DisplayMetrics dm;
	/**
	 * Message codes handled by mAnimationHandler; each stage ends by posting the code of the next
	 * stage.
	 */
	private final int Animation_Scene_In = 100;
	private final int Animation_Scene_Out = 101;
	private final int Animation_Translate = 102;
	private final int Animation_People_Front = 103;
	private final int Animation_Shape_Scale = 104;
	private final int Animation_Show_Start = 105;

	private ImageView cloudOneView, cloudTwoView;
	private ImageView sceneView, peopleView, peopleFrontView, earthView, introduceView, shadeView, lastIntroduceView;
	private TextView startTv;
	private ObjectAnimator cloudOneAnim, cloudTwoAnim, introduceInAnim, introduceOutAnim, earthRotationAnim, peopleFrontAnim, startTvAnim, shapeScaleAnim;

	private Rotation3DAnimation rotation3DInAnim, rotation3DOutAnim;

	/**
	 * Number of scenes shown so far. Each Scene_In message raises it, up to 3, and the
	 * in-rotation's end listener reads it to choose between another scene and the shade stage.
	 */
	private int sceneIndex = 0;

	protected ConnectionRepository connectionRepository;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays 0 if the package lookup fails; 0 is then compared and stored like any other code.
		int currentVersionCode = 0;
		try {
			currentVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The introduction is shown only once per app version
		if (currentVersionCode == ScopeUserSharedPreference.getVersionCode()) {
			startDalsanix();
		}else{
			// A new version was detected, so store its code; the next launch of this version then
			// skips straight to login.
			ScopeUserSharedPreference.setVersionCode(currentVersionCode);
		}
		setContentView(R.layout.activity_custom_introduce);
		
		dm = getResources().getDisplayMetrics();
		initView();
		// Cloud start positions use each view's left and width, which are only known after layout,
		// so the cloud animators are built from the first layout pass.
		sceneView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists only from API 16; on older versions the
				// deprecated removeGlobalOnLayoutListener is used instead.
				if (Build.VERSION.SDK_INT > 15) {
					sceneView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					sceneView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				mAnimationHandler.sendEmptyMessage(Animation_Translate);
			}
		});
		// The animators target views found by initView, so this call must come after it.
		initAnimation();
		((AnimationDrawable) peopleView.getDrawable()).start();
		// Starts the scene loop after half a second, with sceneIndex 0 so scene one appears first.
		mAnimationHandler.sendEmptyMessageDelayed(Animation_Scene_In, 500);

	}

	/**
	 * Only the earth rotation starts here; the other animators are built now and started later by
	 * handler messages.
	 */
	private void initAnimation() {

		startEarthAnimation();
		initIntroduceAnimation();
		initShadeAnimation();
		initPeopleAnimation();
		initRotation3DAnimation();
	}

	private void initIntroduceAnimation() {
		introduceInAnim = ObjectAnimator.ofFloat(introduceView, "alpha", new float[] { 0.0f, 1.0f });
		introduceInAnim.setDuration(1000);

		introduceOutAnim = ObjectAnimator.ofFloat(introduceView, "alpha", new float[] { 1.0f, 0.0f });
		introduceOutAnim.setDuration(500);

		startTvAnim = ObjectAnimator.ofFloat(startTv, "alpha", new float[] { 0.0f, 1.0f });
		startTvAnim.setDuration(1000);
	}

	private void initCloudAnimation() {
		// translationX is an offset from the laid-out position. Starting at widthPixels - left
		// puts the cloud's left edge on the right screen edge, and ending at -left - width puts
		// its right edge on the left screen edge. Example: a 1080 px screen, left 100 and width
		// 200 give a run from 980 to -300.
		cloudOneAnim = ObjectAnimator.ofFloat(cloudOneView, "translationX",new float[] { dm.widthPixels - cloudOneView.getLeft(),-cloudOneView.getLeft() - cloudOneView.getWidth() });
		cloudOneAnim.setDuration(3500);
		cloudOneAnim.setInterpolator(new LinearInterpolator());
		cloudOneAnim.setRepeatCount(Animation.INFINITE);
		cloudOneAnim.setRepeatMode(ValueAnimator.RESTART);
		cloudOneAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg) {
			}

			@Override
			public void onAnimationRepeat(Animator arg) {
				// Each new cycle picks a duration from 3000 to 4999 ms, so the cloud's speed
				// varies from pass to pass.
				arg.setDuration(3000 + ((int) (Math.random() * 2000)));
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		cloudTwoAnim = ObjectAnimator.ofFloat(cloudTwoView, "translationX", new float[] { dm.widthPixels - cloudTwoView.getLeft(),-cloudTwoView.getLeft() - cloudTwoView.getWidth() });
		cloudTwoAnim.setDuration(4500);
		cloudTwoAnim.setInterpolator(new LinearInterpolator());
		cloudTwoAnim.setRepeatCount(Animation.INFINITE);
		cloudTwoAnim.setRepeatMode(ValueAnimator.RESTART);
		cloudTwoAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg) {
			}

			@Override
			public void onAnimationRepeat(Animator arg) {
				arg.setDuration(3000 + ((int) (Math.random() * 2000)));
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	private void initRotation3DAnimation() {
		// The 75 and 150 arguments are multiplied by density, so they scale with the screen's
		// pixel density. The bounce interpolator makes the scene settle with a rebound at the end
		// of the 500 ms entry.
		rotation3DInAnim = new Rotation3DAnimation(90.0f, 0.0f, 75 * dm.density, 150 * dm.density, 50.0f, false);
		rotation3DInAnim.setDuration(500);
		rotation3DInAnim.setInterpolator(new BounceInterpolator());
		rotation3DInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// sceneIndex is 3 only after the third scene has rotated in. That scene stays for
				// 2.5 s and then starts the shade stage instead of rotating out.
				if (sceneIndex == 3) {
					mAnimationHandler.sendEmptyMessageDelayed(Animation_Shape_Scale, 2500);
				} else {
					mAnimationHandler.sendEmptyMessageDelayed(Animation_Scene_Out, 2500);
				}
			}
		});

		rotation3DOutAnim = new Rotation3DAnimation(0.0f, 90.0f, 75 * dm.density, 150 * dm.density, 310.0f, true);
		rotation3DOutAnim.setDuration(300);
		rotation3DOutAnim.setInterpolator(new AccelerateInterpolator());
		rotation3DOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The end of the out-rotation brings in the next scene at once, which closes the
				// loop of scenes one to three.
				mAnimationHandler.sendEmptyMessageDelayed(Animation_Scene_In, 0);
			}
		});
	}

	private void initPeopleAnimation() {
		// 3600 degrees is ten full turns about the Y axis in 1.5 s, slow at the start and end, so
		// the view ends facing front.
		peopleFrontAnim = ObjectAnimator.ofFloat(peopleFrontView, "rotationY", new float[] { 0.0f, 3600.0f });
		peopleFrontAnim.setDuration(1500);
		peopleFrontAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		peopleFrontAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// After the spin, the figure's image is swapped before the final stage is
				// requested.
				peopleFrontView.setImageResource(R.drawable.ic_launcher);
				mAnimationHandler.sendEmptyMessage(Animation_Show_Start);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	private void initShadeAnimation() {
		// Grows the shade from zero to 2.5 times its size on both axes in one second, so it covers
		// the scene before the scene views are hidden.
		shapeScaleAnim = ObjectAnimator.ofPropertyValuesHolder(shadeView, PropertyValuesHolder.ofFloat("scaleX", 0.0f, 2.5f),
				PropertyValuesHolder.ofFloat("scaleY", 0.0f, 2.5f));
		shapeScaleAnim.setDuration(1000);
		shapeScaleAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// With the shade at full size, the whole scene layer is hidden. The frame
				// animation and the three endlessly repeating animators are stopped as well, since
				// they would otherwise keep running on hidden views.
				peopleView.setVisibility(View.GONE);
				sceneView.setVisibility(View.GONE);
				earthView.setVisibility(View.GONE);
				cloudOneView.setVisibility(View.GONE);
				cloudTwoView.setVisibility(View.GONE);
				shadeView.setVisibility(View.GONE);
				introduceView.setVisibility(View.GONE);
				((AnimationDrawable) peopleView.getDrawable()).stop();
				earthRotationAnim.cancel();
				cloudOneAnim.cancel();
				cloudTwoAnim.cancel();
				mAnimationHandler.sendEmptyMessage(Animation_People_Front);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	private void startEarthAnimation() {
		// Turns from 360 down to 0 degrees every 12 s at constant speed and repeats with no end,
		// so the earth spins counter-clockwise.
		earthRotationAnim = ObjectAnimator.ofFloat(earthView, "rotation", new float[] { 360.0f, 0.0f });
		earthRotationAnim.setDuration(12000);
		earthRotationAnim.setInterpolator(new LinearInterpolator());
		earthRotationAnim.setRepeatCount(Animation.INFINITE);
		earthRotationAnim.setRepeatMode(ValueAnimator.RESTART);
		earthRotationAnim.start();
	}

	private void initView() {
		cloudOneView = (ImageView) findViewById(R.id.iv_cloud_one);
		cloudTwoView = (ImageView) findViewById(R.id.iv_cloud_two);
		sceneView = (ImageView) findViewById(R.id.iv_scene);
		introduceView = (ImageView) findViewById(R.id.iv_introduce);
		peopleView = (ImageView) findViewById(R.id.iv_people);
		peopleFrontView = (ImageView) findViewById(R.id.iv_people_front);
		earthView = (ImageView) findViewById(R.id.iv_earth);
		shadeView = (ImageView) findViewById(R.id.iv_shade_circle);
		lastIntroduceView = (ImageView) findViewById(R.id.iv_introduce_last);
		startTv = (TextView) findViewById(R.id.tv_start);

		// The start text becomes visible only in the final stage; tapping it leaves for the login
		// screen.
		startTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDalsanix();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (earthRotationAnim != null) {
			earthRotationAnim.cancel();
		}
		if (cloudOneAnim != null) {
			cloudOneAnim.cancel();
		}
		if (cloudTwoAnim != null) {
			cloudTwoAnim.cancel();
		}
		if (shapeScaleAnim != null) {
			shapeScaleAnim.cancel();
		}
		if (peopleFrontAnim != null) {
			peopleFrontAnim.cancel();
		}
		if (sceneView != null) {
			sceneView.clearAnimation();
		}
		// Drops any pending messages, including delayed ones, so no stage runs after the activity
		// is destroyed.
		mAnimationHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void startDalsanix() {
		// Finishing this activity after starting login keeps it out of the back stack, so Back
		// does not return to the introduction.
		Intent main = new Intent(this, LoginFragmentActivity.class);
		startActivity(main);
		finish();
	}

	/**
	 * Built with no Looper argument, so it uses the looper of the thread that creates the activity
	 * and runs every stage there.
	 */
	private Handler mAnimationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Animation_Translate:
				initCloudAnimation();
				cloudOneAnim.start();
				cloudTwoAnim.start();
				break;
			case Animation_Scene_In:
				// Each case raises sceneIndex before the in-rotation starts, so the rotation's end
				// listener sees the number of the scene now on screen. For example, the second
				// Scene_In message sets it from 1 to 2 and shows scene two.
				switch (sceneIndex) {
				case 0:
					sceneIndex++;
					introduceView.setVisibility(View.VISIBLE);
					sceneView.setVisibility(View.VISIBLE);
					sceneView.setImageResource(R.drawable.icon_scene_one);
					break;
				case 1:
					sceneIndex++;
					sceneView.setImageResource(R.drawable.icon_scene_two);
					introduceView.setImageResource(R.drawable.icon_introduce_two);
					break;
				case 2:
					sceneIndex++;
					sceneView.setImageResource(R.drawable.icon_scene_three);
					introduceView.setImageResource(R.drawable.icon_introduce_three);
					break;
				default:
					break;
				}
				// Both fades reuse the same animator objects on every scene; only the images
				// change between scenes.
				introduceInAnim.start();
				sceneView.startAnimation(rotation3DInAnim);
				break;
			case Animation_Scene_Out:
				introduceOutAnim.start();
				sceneView.startAnimation(rotation3DOutAnim);
				break;
			case Animation_People_Front:
				peopleFrontView.setVisibility(View.VISIBLE);
				peopleFrontAnim.start();
				break;
			case Animation_Shape_Scale:
				shadeView.setVisibility(View.VISIBLE);
				shapeScaleAnim.start();
				break;
			case Animation_Show_Start:
				lastIntroduceView.setVisibility(View.VISIBLE);
				startTv.setVisibility(View.VISIBLE);
				// introduceView is already hidden at this point, so the same one-second fade-in is
				// pointed at the last caption instead.
				introduceInAnim.setTarget(lastIntroduceView);
				introduceInAnim.start();
				startTvAnim.start();
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 * Gives true only when a repository is returned and it holds a primary connection for
	 * PantoOperations. A null repository, no connection or any exception gives false.
	 */
	private boolean isConnected() {
		boolean isConnected = false;
		try {
			connectionRepository = getApplicationContext().getConnectionRepository();
			if (connectionRepository != null) {
				Connection<PantoOperations> connection = connectionRepository.findPrimaryConnection(PantoOperations.class);
				if (connection != null) {
					isConnected = true;
				}
			}
		} catch (Exception e) {
			isConnected = false;
		}
		return isConnected;
	}

	/**
	 * Always gives false.
	 */
	private boolean isShowIntroduction() {
		return false;
	}

}
