/*
 * Shows a full-screen bottom panel with two publish choices, a picture set and a picture-text
 * post, each opening its own activity. The constructor writes a group id into the application
 * singleton, "-1" when none is given, where the started activities can read it. onCreate slides
 * the panel up and turns the close icon into place. Picking an option logs the click, starts the
 * activity and dismisses the dialog at once. The close icon plays both animations in reverse and
 * dismisses only when the rotation ends.
 */
package com.jalnotix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.rescope.RescopeMediaFragmentActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.prepare.utils.UmengClickUtils;

public class SelectPublishDialog extends Dialog implements View.OnClickListener {
	
	private Context mContext;
	private LinearLayout llContainer;
	private ImageView ivColseDialog;
	private LinearLayout llDialogPublish;
	private LinearLayout llDialogClose;
	
	/**
	 * Resets the shared groupId to "-1", replacing any value left by an earlier dialog.
	 */
	public SelectPublishDialog(Context context) {
		super(context, R.style.AppFullScreenDialog);
		android.view.Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		mContext = context;
		MainApplication.getInstance().groupId="-1";
	}
	
	/**
	 * Stores string as the shared groupId exactly as given.
	 */
	public SelectPublishDialog(Context context, String string) {
		super(context, R.style.AppFullScreenDialog);
		android.view.Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		mContext = context;
		MainApplication.getInstance().groupId=string;
		
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_publish_layout);
		
		llContainer = (LinearLayout) findViewById(R.id.ll_container);
		ivColseDialog = (ImageView) findViewById(R.id.iv_close_dialog);
		llDialogPublish = (LinearLayout) findViewById(R.id.ll_dialog_pblish);
		llDialogClose = (LinearLayout) findViewById(R.id.ll_close_dialog);
		
		// Positions are fractions of the parent: Y runs from 1.0, one full parent height down and
		// off screen, to 0.0, so the panel slides up over 300 ms.
		TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
		slideIn.setDuration(300);
		llDialogPublish.startAnimation(slideIn);
		
		AnimationSet animationSet = new AnimationSet(false);
		// Turns the close icon from -45 to 0 degrees around its centre. Fill-after keeps the final
		// angle after the animation stops.
		RotateAnimation rotateAnimation = new RotateAnimation(-45F, 0F,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(300);
		rotateAnimation.setFillAfter(true);
		animationSet.addAnimation(rotateAnimation);
		ivColseDialog.startAnimation(animationSet);
		
		findViewById(R.id.ll_atlas).setOnClickListener(this);
		findViewById(R.id.ll_diagram).setOnClickListener(this);
		ivColseDialog.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_atlas:
			// 图集
			UmengClickUtils.publishClick(mContext,"picture_click");
			Intent mIntent = new Intent(mContext, RescopeMediaFragmentActivity.class);
			mIntent.putExtra("is_rescope", false);
			mContext.startActivity(mIntent);
			// Dismisses at once with no exit animation, unlike the close path.
			this.dismiss();
			break;
			
		case R.id.ll_diagram:
			// 图文
			UmengClickUtils.publishClick(mContext,"text_click");
			Intent mTextIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
			mTextIntent.putExtra("finish_to_text", true);
			mContext.startActivity(mTextIntent);
			
			this.dismiss();
			break;
			
		case R.id.iv_close_dialog:
			UmengClickUtils.publishClick(mContext,"cancel_click");
			// The reverse of the entry slide: Y runs from 0.0 to 1.0 parent heights, moving the
			// panel below the bottom edge.
			TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 1.0f);
			slideOut.setDuration(300);
			llDialogPublish.startAnimation(slideOut);
			
			// Both exit animations last 300 ms, so the slide ends together with the rotation that
			// triggers the dismiss.
			RotateAnimation rotateAnimationS = new RotateAnimation(0F, -45F,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimationS.setDuration(300);
		
			rotateAnimationS.setFillAfter(true);
			ivColseDialog.startAnimation(rotateAnimationS);
			
			// 关闭动画结束后再关闭对话框
			rotateAnimationS.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					SelectPublishDialog.this.dismiss();
				}
			});
			
			
			break;

		default:
			break;
		}
	}
	
}
