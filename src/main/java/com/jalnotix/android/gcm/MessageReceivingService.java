/*
 * Keeps the Baidu push connection running and handles pushed message bundles passed to its static
 * methods. onHandleIntent starts the push service only when it is not connected. When every listed
 * screen is in the background, saveToLog stores the bundle and a missed-message count in shared
 * preferences, posts a status-bar notification and updates the launcher badge. Otherwise sendToApp
 * rebroadcasts the bundle locally to in-app listeners. onCreate and the static helpers share the
 * static savedValues handle, and the helpers open it themselves while it is still null.
 */
package com.jalnotix.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.baidupush.Utils;
import com.jalnotix.android.service.PantoService;

import java.util.List;

import org.springframework.social.ExpiredAuthorizationException;

/**
 * Starts the Baidu push service and stores or forwards pushed messages.
 */
public class MessageReceivingService extends PantoService {

	private static final String TAG = "MessageReceivingService";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Sent as the registration id by register; while it is null, register skips the server call
	 * and yields false.
	 */
	private String baiduPushToken;
	/**
	 * Static so the static helpers can reach the preferences without a service instance; onCreate
	 * sets it, and saveToLog and getNumberOfMissedMessage open it lazily when they run before any
	 * onCreate in this process.
	 */
	public static SharedPreferences savedValues;

	public MessageReceivingService() {
		super("MessageReceivingService");
	}

	private boolean checkPlayServices() {
		
		return true;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * The connection is checked on each handled intent, so repeated start requests do not restart
	 * a push service that is already connected.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!PushManager.isConnected(getApplicationContext())) //false = baidupush is not running
		  {
		    // Start push service
		  	startBaiduNotificationService(getApplicationContext());
		  }
	}

	// method to run on a separate thread to send the push token to the server
	private void register() {
		// execute doInBackground
		new AsyncTask<Object, Object, Object>() {

			// The result is true after a successful first call, the boolean returned by the retry
			// after an expired authorization, and false when pantoOperations or the token is null
			// or any call fails; the empty catch blocks drop failures into the final return false.
			@Override
			protected Object doInBackground(Object... params) {
				String regid = baiduPushToken;
				if (pantoOperations != null && regid != null) {
					try {
						pantoOperations.setRegistrationId(regid);
						return true;
					} catch (ExpiredAuthorizationException e) {
						// token expired: log in again and retry once
						if (loginWithRefreshToken()) {
							try {
								return pantoOperations.setRegistrationId(regid);
							} catch (Exception ex) {

							}
						}
					} catch (Exception ex) {

					}
				}
				return false;
			}
		}.execute(null, null, null);
	}
	
	private static void notifyReceiverHasNotification(final Bundle bundle,
			final Context context) {
		// Listeners register with LocalBroadcastManager for the action GCMNotification and read
		// the bundle from the GCMNotificationBundle extra; the broadcast stays inside this app.
		Intent intent = new Intent("GCMNotification");
		intent.putExtra("GCMNotificationBundle", bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendToApp(final Bundle bundle,
			final Context context) {
		// Null or empty bundles are dropped, so listeners never get a broadcast without data.
		if (bundle == null || bundle.isEmpty()) {
			return;
		} else {
			// send broadcast to listeners
			notifyReceiverHasNotification(bundle, context);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//access cache and sharedPreferences
		String settingsName = getString(R.string.preferences);
		savedValues = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		//if API level is above 9
		if(android.os.Build.VERSION.SDK_INT > 9)
		{
			// On API levels above 9 the handle is reopened with MODE_MULTI_PROCESS so values
			// written by another process of the app can be reloaded; saveToLog and
			// getNumberOfMissedMessage repeat the same choice.
			savedValues = getSharedPreferences(settingsName, Context.MODE_MULTI_PROCESS);
		}
	}
	
	// save pushed messages and post a notification
	public static void saveToLog(final Bundle bundle, final Context context) {
		if(bundle != null)
		{
			if (savedValues == null) {
				String settingsName = context.getString(R.string.preferences);
				savedValues = context.getSharedPreferences(settingsName,
						Context.MODE_PRIVATE);
				// if API level is above 9
				if (android.os.Build.VERSION.SDK_INT > 9) {
					savedValues = context.getSharedPreferences(settingsName,
							Context.MODE_MULTI_PROCESS);
				}
			}
			if (savedValues != null) {
				SharedPreferences.Editor edit = savedValues.edit();
				String numOfMissed = context
						.getString(R.string.num_of_missed_messages);
				
				// save the new message and increase the number of missed
				// messages
				int linesOfMessageCount = 0;
				// Each entry becomes key=value under MessageLine0, MessageLine1 and so on, so a
				// bundle with keys message and id writes two lines and a line count of 2.
				// Bundle.getString gives null for non-string values, which are stored as key=null.
				// Lines past the new count left by an earlier, longer message stay in place, so
				// readers must rely on the stored count.
				for (String key : bundle.keySet()) {
					String value = String.format("%s=%s", key,
							bundle.getString(key));
					edit.putString("MessageLine" + linesOfMessageCount,
							value);
					linesOfMessageCount++;
				}
				
				edit.putInt(context.getString(R.string.lines_of_message_count),
						linesOfMessageCount);
				// The stored missed count is raised by one, so a stored 2 becomes 3.
				edit.putInt(numOfMissed,
						savedValues.getInt(numOfMissed, 0) + 1);
				
				edit.commit();
				
				//launch notification
				Intent notificationIntent = new Intent(context,
						JalnoTixMainFragmentActivity.class);
				postNotification(notificationIntent, context, bundle);

				// set the badge number to the number of unread message
				int missedNumber = savedValues.getInt(numOfMissed, 0);
				if (missedNumber > 0) {
					MessageReceivingService.setBadge(context, missedNumber);
				}
			}
		}
	}
	
	// get the number of messages the user has missed from client storage
	public static int getNumberOfMissedMessage(final Context context) {
		int missedNumber = 0;
		if (context != null) {
			if (savedValues == null) {
				String settingsName = context.getString(R.string.preferences);
				savedValues = context.getSharedPreferences(settingsName,
						Context.MODE_PRIVATE);
				// if API level is above 9
				if (android.os.Build.VERSION.SDK_INT > 9) {
					savedValues = context.getSharedPreferences(settingsName,
							Context.MODE_MULTI_PROCESS);
				}
			}
			if (savedValues != null) {
				String numOfMissed = context
						.getString(R.string.num_of_missed_messages);

				missedNumber = savedValues.getInt(numOfMissed, 0);
			}

		}
		return missedNumber;
	}

	protected static void postNotification(Intent notificationIntent,
			final Context context, final Bundle bundle) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
		// replaces its extras with those of the newest intent.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The bundle must not be null; only its message entry is shown, through toString, and an
		// absent entry gives empty text.
		Object msgObj = bundle.get("message");
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(getNotificationIcon())
				.setContentTitle("Scope")
				.setContentText(msgObj != null ? msgObj.toString() : "")
				.setContentIntent(intent).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).getNotification();
		// The fixed id makes each new notification replace the previous one rather than stack,
		// while the missed count keeps the total.
		mNotificationManager.notify(R.string.notification_number, notification);
	}
	
	private static int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_small_notification : R.drawable.ic_notification;
	}

	public static void setBadge(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		// Without a launcher activity in this package there is no class name to send, so the badge
		// is left as it is.
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		// Sent as an ordinary system-wide broadcast; the badge changes only if a receiver on the
		// device handles this action.
		context.sendBroadcast(intent);
	}
	
	public static String getLauncherClassName(Context context) {

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		// Returns the first launcher activity whose package matches this app's, compared ignoring
		// case, or null when none matches.
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				String className = resolveInfo.activityInfo.name;
				return className;
			}
		}
		return null;
	}
	
	//start baidu push notification
	public static void startBaiduNotificationService(Context context)
	{
		// start baidu push notification service with the API key from the manifest meta-data
		PushManager.startWork(context, 0,
				Utils.getMetaValue(context, "bd_push_api_key"));

		// Installed as PushManager's default builder, so notifications it builds use the vibration
		// pattern set below.
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder();
		// all-zero vibration pattern
		builder.setNotificationVibrate(new long[] { 0, 0, 0, 0});
		PushManager.setDefaultNotificationBuilder(context, builder);
	}
	
	//stop baidu push notification
	public static void stopBaiduNotificationService(Context context)
	{
		// stop baidu push notification service
		PushManager.stopWork(context);
		Log.d(TAG, "Baidu Push Manager stopped");
	}
	
}
