package com.jalnotix.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalnotix.android.activity.comment.CommentActivity;
import com.jalnotix.android.activity.feed.FeedNotificationActivity;
import com.jalnotix.android.activity.feed.FeedNotificationFragmentActivity;
import com.jalnotix.android.activity.homepage.ShowFeatureMediaActivity;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.MeOthersActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeForumActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;

/**
 * Receives pushed messages.
 * 
 * <p>If all of the app's screens are in background, the message is saved <br>
 * and a notification is created in the status bar, <br>
 * otherwise an update is broadcasted to the app.<br> 
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * A message is saved for later only when every listed screen reports inBackground. A single
	 * listed screen in the foreground sends it straight to the app instead. Screens missing from
	 * this list never count as foreground.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Null intents are dropped. The extras may still be null: saveToLog then does nothing, and
		// sendToApp also ignores empty extras.
		if (intent != null) {
			
			// get the message
			Bundle bundle = intent.getExtras();
			
			// display the message
			
			if (SingleMediaActivity.inBackground && 
					ScopeMineActivity.inBackground &&
					JalnoTixMainFragmentActivity.inBackground &&
					ShowFeatureMediaActivity.inBackground &&
					MeActivity.inBackground &&
					MeOthersActivity.inBackground &&
					FeedNotificationActivity.inBackground &&
					FeedNotificationFragmentActivity.inBackground &&
					CommentActivity.inBackground &&
					ScopeForumActivity.inBackground)
				{
				// app is in background, so the update is saved for later
				MessageReceivingService.saveToLog(bundle, context);
			} else {
				// app is at the foreground, so update the app
				MessageReceivingService.sendToApp(bundle, context);
			}
		}
	}
}
