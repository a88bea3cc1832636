/*
 * Builds a navigation bar from a layout and wires each button to log analytics, save the chosen
 * button to shared preferences and open its screen, or a publish dialog for the camera button. The
 * selected button and the notification flag are static, so all panel instances share them and a
 * panel built in a new screen restores the earlier selection in init. updateSelectedButton draws
 * the old selection unselected, then the new one selected, keeping the feed icon in step with the
 * notification flag; refreshFeedButton redraws only the feed icon. buttonToInt and intToButton
 * convert between buttons and the integers written to preferences.
 */
package com.jalnotix.android.customview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.feed.FeedNotificationFragmentActivity;
import com.jalnotix.android.activity.find.FindActivity;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.dialog.SelectPublishDialog;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.Scope;

public class ControlPanel extends RelativeLayout {
	/**
	 * These belong to each panel, so they always refer to this panel's own views.
	 */
	private ImageView mHome;
	private ImageView mFeed;
	private ImageView mCamera;
	private ImageView mMe;
	private ImageView mLocation;
	
	private LinearLayout mHomeLl;
	private LinearLayout mFeedLl;
	private LinearLayout mMeLl;
	private LinearLayout mLocationLl;
	
	private TextView mHomeText;
	private TextView mFeedText;
	private TextView mMeText;
	private TextView mLocationText;
	
	/**
	 * Static, so one flag serves every panel; set through setHasNotification and read whenever the
	 * feed icon is drawn.
	 */
	private static boolean mHasNotification = false;

	/**
	 * Static so a newly built panel can redraw the selection made in another one; null until the
	 * first updateSelectedButton.
	 */
	private static ControlButton mSelectedButton;

	private LinearLayout mButtonHolder;
	private View mTopLine;
	
	private Context mContext;
	
	private TextView mCountText;

	
	/**
	 * Preferences and a single editor created in init and reused by every click handler; each
	 * handler commits its own write.
	 */
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;
	private Scope mCurrentScope;

	public ControlPanel(Context context) {
		super(context);
		init(context);
	}

	public ControlPanel(Context context, AttributeSet attrs ) {
		super(context, attrs);

		init(context);
	}

	public ControlPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mCurrentScope = null;

		// Mode 0 is Context.MODE_PRIVATE.
		mSettings = context.getSharedPreferences("JalnoTixPrefsFile", 0);
		mEditor = mSettings.edit();
		
		// Inflates the layout into this view; the findViewById calls below depend on it having run
		// first.
		inflate(getContext(), R.layout.control_panel, this);

		mHome = (ImageView) findViewById(R.id.control_panel_home);
		mFeed = (ImageView) findViewById(R.id.control_panel_feed);
		mCamera = (ImageView) findViewById(R.id.control_panel_camera);
		mMe = (ImageView) findViewById(R.id.control_panel_me);
		mLocation = (ImageView) findViewById(R.id.control_panel_location);
		mCountText = (TextView) findViewById(R.id.tv_count);
		mHomeLl = (LinearLayout) findViewById(R.id.control_panel_home_ll);
		mFeedLl = (LinearLayout) findViewById(R.id.control_panel_feed_ll);
		mMeLl = (LinearLayout) findViewById(R.id.control_panel_me_ll);
		mLocationLl = (LinearLayout) findViewById(R.id.control_panel_location_ll);
		mHomeText = (TextView) findViewById(R.id.control_panel_home_text);
		mFeedText = (TextView) findViewById(R.id.control_panel_feed_text);
		mMeText = (TextView) findViewById(R.id.control_panel_me_text);
		mLocationText = (TextView) findViewById(R.id.control_panel_location_text);
		
		// These tags let updateSelectedButton and refreshFeedButton find the icons with
		// findViewWithTag.
		mHome.setTag(ControlButton.HOME);
		mFeed.setTag(ControlButton.FEED);
		mCamera.setTag(ControlButton.CAMERA);
		mMe.setTag(ControlButton.ME);
		mLocation.setTag(ControlButton.LOCATION);
		// The first panel starts on HOME; later panels redraw whatever selection the static field
		// still holds.
		if(getSelectedButton() == null){
			updateSelectedButton(ControlButton.HOME);
		} else {
			updateSelectedButton(getSelectedButton());
		}
		
		// Home: logs the tap, saves HOME, finishes this activity and those below it with
		// finishAffinity, then starts the main activity in a cleared new task so there is nothing
		// left to go back to.
		mHomeLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    FlurryAgent.logEvent("Home button tap");
				UmengClickUtils.mainTabClick(mContext, "tab_home");
				v.requestFocus();
				
				// buttonToInt(HOME) stores 1; commit writes synchronously before navigation
				// starts.
				mEditor.putInt("CurrentSelectedControlButton", buttonToInt(ControlButton.HOME));
				mEditor.commit();
				
				if (mContext instanceof Activity) {
					Activity mainActivity = (Activity) mContext;
					mainActivity.finishAffinity();
				}
				Intent intent = new Intent(mContext, JalnoTixMainFragmentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mContext.startActivity(intent);
				// Passing 0, 0 turns off the transition animation.
				if (mContext instanceof Activity) {
	                Activity activity = (Activity) mContext;
	                activity.overridePendingTransition(0, 0);
	            }
			}
		});
		
		// Feed, Me and Location save their button and start their activity on top of the current
		// one without clearing the task; no handler redraws the selection itself.
		mFeedLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    FlurryAgent.logEvent("Feed button tap");
			    UmengClickUtils.mainTabClick(mContext, "tab_feed");
			    v.requestFocus();

	            mEditor.putInt("CurrentSelectedControlButton", buttonToInt(ControlButton.FEED));
	            mEditor.commit();
	            
				Intent intent = new Intent(mContext, FeedNotificationFragmentActivity.class);
				mContext.startActivity(intent);
				if (mContext instanceof Activity) {
	                Activity activity = (Activity) mContext;
	                activity.overridePendingTransition(0, 0);
	            }
			}
		});
		// Camera saves 3 and only shows the publish dialog; no activity is started.
		mCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    FlurryAgent.logEvent("Camera button tap");
			    UmengClickUtils.mainTabClick(mContext, "tab_publish");
			    v.requestFocus();

	            mEditor.putInt("CurrentSelectedControlButton", buttonToInt(ControlButton.CAMERA));
	            mEditor.commit();
	            
	            SelectPublishDialog publishDialog = new SelectPublishDialog(mContext);
	            publishDialog.show();
			}
		});
		mMeLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    FlurryAgent.logEvent("Me button tap");
			    UmengClickUtils.mainTabClick(mContext, "tab_me");
			    v.requestFocus();

	            mEditor.putInt("CurrentSelectedControlButton", buttonToInt(ControlButton.ME));
	            mEditor.commit();
	            
				Intent intent = new Intent(mContext, MeActivity.class);
				intent.putExtra("showTab", true);
				mContext.startActivity(intent);
				if (mContext instanceof Activity) {
	                Activity activity = (Activity) mContext;
	                activity.overridePendingTransition(0, 0);
	            }
			}
		});
		
		mLocationLl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Event button tap");
                UmengClickUtils.mainTabClick(mContext, "tab_find");
                v.requestFocus();

                mEditor.putInt("CurrentSelectedControlButton", buttonToInt(ControlButton.LOCATION));
                mEditor.commit();
                
                Intent intent = new Intent(mContext, FindActivity.class);
                mContext.startActivity(intent);
                if (mContext instanceof Activity) {
                    Activity activity = (Activity) mContext;
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
	}
	
	/**
	 * A positive count is shown in the badge; zero or negative hides it with GONE so it takes no
	 * space. Example: 3 shows "3", 0 hides the badge.
	 */
	public void updateNoticeCount(int count){
		if(count > 0){
			mCountText.setVisibility(VISIBLE);
			mCountText.setText(String.valueOf(count));
		} else {
			mCountText.setVisibility(GONE);
		}
		
	}

	/**
	 * Draws the change from the stored selection to controlButton in two passes, then stores
	 * controlButton. The first switch resets the old button's icon and text color, the second
	 * marks the new one. CAMERA has no case in either switch, so selecting or leaving it redraws
	 * nothing. controlButton must be non-null, as switching on null throws NullPointerException.
	 */
	public void updateSelectedButton(ControlButton controlButton) {
		// With no selection yet, HOME is treated as the old one and is reset first.
		if(mSelectedButton == null){
			mSelectedButton = ControlButton.HOME;
		}
		
		switch(mSelectedButton){
		case HOME:
			ImageView homeButton = (ImageView) findViewWithTag(ControlButton.HOME);
			homeButton.setImageResource(R.drawable.icon_tab_home);
			mHomeText.setTextColor(getResources().getColor(R.color.controlpaneltextcolor));
			break;
		case FEED:
			// An unselected feed icon uses the red variant while the notification flag is set.
			if(hasNotification()){
				ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
				feedNotificationButton.setImageResource(R.drawable.tabbarnotificationred);
				mFeedText.setTextColor(getResources().getColor(R.color.controlpaneltextcolor));
			} else {
				ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
				feedNotificationButton.setImageResource(R.drawable.icon_tab_notification);
				mFeedText.setTextColor(getResources().getColor(R.color.controlpaneltextcolor));
			}
			
			break;
		case ME:
			ImageView userButton = (ImageView) findViewWithTag(ControlButton.ME);
			userButton.setImageResource(R.drawable.icon_tab_me);
			mMeText.setTextColor(getResources().getColor(R.color.controlpaneltextcolor));
			break;
		case LOCATION:
		    ImageView locationButton = (ImageView) findViewWithTag(ControlButton.LOCATION);
            locationButton.setImageResource(R.drawable.icon_tab_find);
            mLocationText.setTextColor(getResources().getColor(R.color.controlpaneltextcolor));
            break;
		default:
			break;
		}
		
		// For HOME, ME and LOCATION the feed icon is also redrawn from the flag, since the first
		// switch only touches it when FEED was the old selection.
		switch(controlButton){
		case HOME:
			ImageView homeButton = (ImageView) findViewWithTag(ControlButton.HOME);
			homeButton.setImageResource(R.drawable.icon_tab_home_checked);
			mHomeText.setTextColor(getResources().getColor(R.color.controlpaneltextselectcolor));

			if(hasNotification()){
				ImageView homeNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
				homeNotificationButton.setImageResource(R.drawable.tabbarnotificationred);
			} else {
				ImageView homeNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
				homeNotificationButton.setImageResource(R.drawable.icon_tab_notification);
			}
			break;
		// A selected feed icon always gets the checked image whatever the flag; refreshFeedButton
		// can later swap it for the highlighted red one.
		case FEED:
			ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
            feedNotificationButton.setImageResource(R.drawable.icon_tab_notification_checked);
            mFeedText.setTextColor(getResources().getColor(R.color.controlpaneltextselectcolor));
			break;
		case ME:
			ImageView userButton = (ImageView) findViewWithTag(ControlButton.ME);
			userButton.setImageResource(R.drawable.icon_tab_me_checked);
			mMeText.setTextColor(getResources().getColor(R.color.controlpaneltextselectcolor));

			if(hasNotification()){
				ImageView meNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
				meNotificationButton.setImageResource(R.drawable.tabbarnotificationred);
			} else {
				ImageView meNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
				meNotificationButton.setImageResource(R.drawable.icon_tab_notification);
			}
			break;
		case LOCATION:
		    ImageView locationButton = (ImageView) findViewWithTag(ControlButton.LOCATION);
            locationButton.setImageResource(R.drawable.icon_tab_find_checked);
            mLocationText.setTextColor(getResources().getColor(R.color.controlpaneltextselectcolor));

            if(hasNotification()){
                ImageView locationNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
                locationNotificationButton.setImageResource(R.drawable.tabbarnotificationred);
            } else {
                ImageView locationNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
                locationNotificationButton.setImageResource(R.drawable.icon_tab_notification);
            }
            break;
		default:
			break;
		}

		// Stored last so the first switch above still sees the previous selection.
		mSelectedButton = controlButton;
	}

	public ControlButton getSelectedButton() {
		return mSelectedButton;
	}
	
	/**
	 * Maps HOME to LOCATION onto 1 to 5, and anything else to 0; btn must be non-null because
	 * equals is called on it.
	 */
	public static int buttonToInt(ControlButton btn) {
		return btn.equals(ControlButton.HOME) ? 1 :
			btn.equals(ControlButton.FEED) ? 2 :
			btn.equals(ControlButton.CAMERA) ? 3 :
			btn.equals(ControlButton.ME) ? 4 : 
		        btn.equals(ControlButton.LOCATION) ? 5 : 0;
	}
	
	/**
	 * Inverse of buttonToInt for 1 to 5; any other number, such as 0 or 9, gives HOME.
	 */
	public static ControlButton intToButton(int buttonId) {
		return buttonId == 1 ? ControlButton.HOME :
			buttonId == 2 ? ControlButton.FEED :
			buttonId == 3 ? ControlButton.CAMERA :
			buttonId == 4 ? ControlButton.ME :
		        buttonId == 5 ? ControlButton.LOCATION :
			ControlButton.HOME;
	}
	
	/**
	 * Static accessors, so the flag is the same for every panel.
	 */
	public static boolean hasNotification() {
		return mHasNotification;
	}
	
	public static void setHasNotification(boolean hasNotification) {
		mHasNotification = hasNotification;
	}
	
	/**
	 * Redraws only the feed icon from two inputs: flag set and feed selected gives the highlighted
	 * red icon, set but not selected the red icon, not set but selected the checked icon,
	 * otherwise the plain icon.
	 */
	public void refreshFeedButton(){
	    if(hasNotification()){
            if(mSelectedButton == ControlButton.FEED) {
                ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
                feedNotificationButton.setImageResource(R.drawable.tabbarnotificationhighlightred);
            } else {
                ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
                feedNotificationButton.setImageResource(R.drawable.tabbarnotificationred);
            }
        } else {
            if(mSelectedButton == ControlButton.FEED) {
                ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
                feedNotificationButton.setImageResource(R.drawable.icon_tab_notification_checked);
            } else {
                ImageView feedNotificationButton = (ImageView) findViewWithTag(ControlButton.FEED);
                feedNotificationButton.setImageResource(R.drawable.icon_tab_notification);
            }
        }
	}
	
	/**
	 * Only stored here; init resets it to null for each new panel.
	 */
	public void setCurrentScope(Scope scope) {
		mCurrentScope = scope;
	}
}
