/*
 * Shares either a web page (title, text, link and image) or a single local picture to social
 * platforms through the Umeng ShareAction, or sends the page link through the system share sheet.
 * A setShareContent overload must be called before the dialog is shown. The overload that takes a
 * file path switches to picture-only mode, which changes the title and hides the QQ Zone and More
 * buttons. onCreate also fetches an online domain; once it arrives, share links have their fixed
 * event host replaced with it. Each click first notifies an optional outside listener, then logs
 * the channel and builds content for the chosen platform.
 */
package com.jalnotix.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;

import org.json.JSONObject;

public class ShareDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private String mShareTitle;
	private String mShareText;
	
	private String mShareUrl;
	private String onlineDomain;
	private String pictureFilePath;
	/**
	 * Only the single-path overload sets this, and nothing clears it, so once true the dialog
	 * stays in picture mode.
	 */
	private boolean onlyPicture = false;
	
	/**
	 * Used only when mShareImage is null; a bitmap set through the other overload takes
	 * precedence.
	 */
	private String mShareImageUrl;
	private Bitmap mShareImage;
	private View.OnClickListener mShareListener;
	private Resources mResources;
	private boolean isPictureText=false;

	/**
	 * Attached to every ShareAction; all three callbacks ignore the outcome.
	 */
	private UMShareListener mListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
		}
	};

	public ShareDialog(Context context) {
		super(context, R.style.AppDialog);
		mContext = context;
		mResources = mContext.getResources();
	}
	
	public void setShareContent(String title, String description, String shareUrl, Bitmap shareImage) {
		mShareTitle = title;
		mShareText = description;
		mShareUrl = shareUrl;
		mShareImage = shareImage;
	}
	
	public void setShareContent(String title, String description, String shareUrl, String shareImageUrl) {
		mShareTitle = title;
		mShareText = description;
		mShareUrl = shareUrl;
		mShareImageUrl = shareImageUrl;
	}
	public void setShareContent(String pictureFilePath) {
		onlyPicture = true;
		this.pictureFilePath = pictureFilePath;
	}
	public void setIsPictureText(boolean isPictureText){
		this.isPictureText=isPictureText;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_layout);

		findViewById(R.id.btn_share_weixin).setOnClickListener(this);
		findViewById(R.id.btn_share_circle).setOnClickListener(this);
		findViewById(R.id.btn_share_qq).setOnClickListener(this);
		findViewById(R.id.btn_share_qzone).setOnClickListener(this);
		findViewById(R.id.btn_share_sina).setOnClickListener(this);
		findViewById(R.id.btn_share_douban).setOnClickListener(this);
		if(onlyPicture){
		 ((TextView)findViewById(R.id.tv_dialog_title)).setText(R.string.picture_share);//根据分享内容设置标题
		 findViewById(R.id.btn_share_qzone).setVisibility(View.GONE);//隐藏QQ空间
		 findViewById(R.id.btn_share_more).setVisibility(View.GONE);//隐藏更多
		}else {
		  findViewById(R.id.btn_share_more).setOnClickListener(this);
		}
		// The request is asynchronous, so shares made before the response arrives, or after a
		// failed parse, keep the original link.
		NetworkApi.getDomainInfo(mContext, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					onlineDomain = object.getString("domain");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The outside listener runs before any sharing, for every button including More.
		if (mShareListener != null) {
			mShareListener.onClick(v);
		}
		
		String channelValue="";
		if (v.getId() == R.id.btn_share_more) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			if (!TextUtils.isEmpty(onlineDomain)) {
				// Swaps the fixed event host in the link for the domain from the server; a link
				// without that host is sent unchanged.
				intent.putExtra(Intent.EXTRA_TEXT, mShareUrl.replace("http://event.sharehost.example", onlineDomain));
			} else {
				intent.putExtra(Intent.EXTRA_TEXT, mShareUrl);
			}
			intent.setType("text/plain");
			mContext.startActivity(intent);
			
		} else {
			// mContext must be an Activity here, or this cast throws ClassCastException.
			ShareAction umShareAction = new ShareAction((Activity) mContext);
			// Fallback for an id that matches no case: WeChat Moments, with channelValue left
			// empty so no click is logged.
			SHARE_MEDIA shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
			switch (v.getId()) {
			case R.id.btn_share_weixin:
				channelValue="weixin";
				shareMedia = SHARE_MEDIA.WEIXIN;
				break;

			case R.id.btn_share_circle:
				channelValue="circle";
				shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
				break;
				
			case R.id.btn_share_qq:
				channelValue="qq";
				shareMedia = SHARE_MEDIA.QQ;
				break;
				
			case R.id.btn_share_sina:
				channelValue="sina";
				shareMedia = SHARE_MEDIA.SINA;
				break;
				
			case R.id.btn_share_qzone:
				channelValue="qzone";
				shareMedia = SHARE_MEDIA.QZONE;
				break;
				
			case R.id.btn_share_douban:
				channelValue="douban";
				shareMedia = SHARE_MEDIA.DOUBAN;
				break;
				
			default:
				break;
			}
			if(!TextUtils.isEmpty(channelValue)){
				UmengClickUtils.shareDialogClick(mContext, channelValue);
			}
			
			umShareAction.setPlatform(shareMedia);
			
			if (onlyPicture) {
				sharePictureContent(umShareAction, shareMedia);
			} else {
				shareWebContent(umShareAction, shareMedia);
			}
			
			umShareAction.setCallback(mListener);
			umShareAction.share();
		}
	}
	private void sharePictureContent(ShareAction umShareAction, SHARE_MEDIA shareMedia) {
		ShareContent umShareContent = new ShareContent();
		if (!TextUtils.isEmpty(pictureFilePath)) {
			File f = new File(pictureFilePath);
			if (f.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 1 decodes at full size and 2 halves width and height. Example:
				// a 150000-byte file gives 150 > 100, so it decodes at half size for WeChat or
				// Moments but at full size for QQ.
				opts.inSampleSize=1;
				// 微信分享的大图先缩小一半
				if((f.length()/1000)>100&&(shareMedia==SHARE_MEDIA.WEIXIN||shareMedia==SHARE_MEDIA.WEIXIN_CIRCLE)){
					opts.inSampleSize=2;
				}
				UMImage umImage = new UMImage(mContext, BitmapFactory.decodeFile(pictureFilePath,opts));
				umShareContent.mMedia = umImage;
				// Sina gets a single-space text and no link; other platforms get a single-space
				// title and a fixed target link.
				if (shareMedia == SHARE_MEDIA.SINA) {
					umShareContent.mText = " ";
				} else {
					umShareContent.mTitle = " ";
					umShareContent.mTargetUrl = "http://sharehost.example/";
				}
			} else {
				// A path to a file that doesn't exist falls back to the launcher icon, the same as
				// an empty path.
				umShareContent.mMedia = new UMImage(mContext, R.drawable.ic_launcher);
			}
		} else {
			umShareContent.mMedia = new UMImage(mContext, R.drawable.ic_launcher);
		}
		umShareAction.setShareContent(umShareContent);
	}
	private void shareWebContent(ShareAction umShareAction, SHARE_MEDIA shareMedia) {
		ShareContent umShareContent = new ShareContent();
		UMImage umImage;
		if (mShareImage != null) {
			// A supplied bitmap is scaled to exactly 150x150 pixels for the thumbnail, without
			// keeping its aspect ratio.
			umImage = new UMImage(mContext, Bitmap.createScaledBitmap(mShareImage, 150, 150, true));
		} else {
			if (TextUtils.isEmpty(mShareImageUrl)) {
				umImage = new UMImage(mContext, R.drawable.ic_launcher);
			} else {
				umImage = new UMImage(mContext, mShareImageUrl);
			}
		}

		if (!TextUtils.isEmpty(mShareUrl)) {
			if (!TextUtils.isEmpty(onlineDomain)) {
				umShareContent.mTargetUrl = mShareUrl.replace("http://event.sharehost.example", onlineDomain);
			} else {
				umShareContent.mTargetUrl = mShareUrl;
			}
		}
		
		// The defaults are written back into the fields, so later shares from the same dialog
		// reuse them.
		if (TextUtils.isEmpty(mShareText)) {
			mShareText = mContext.getResources().getString(R.string.default_description);
		}
		if (TextUtils.isEmpty(mShareTitle)) {
			mShareTitle = mContext.getResources().getString(R.string.app_name);
		}
		
		// Sina gets an empty title; its text carries the title instead, through the format strings
		// below.
		if (shareMedia == SHARE_MEDIA.SINA) {
			umShareContent.mTitle = "";
		} else {
			umShareContent.mTitle = mShareTitle;
		}
		
		// Sina and Douban build their text from the title with one of two format strings, chosen
		// by isPictureText. Other platforms send the description as is.
		if (shareMedia == SHARE_MEDIA.SINA || shareMedia == SHARE_MEDIA.DOUBAN) {
			if(isPictureText){
				umShareContent.mText = String.format(mResources.getString(R.string.format_weibo_text_content), mShareTitle);
			}else{
				umShareContent.mText = String.format(mResources.getString(R.string.format_weibo_content), mShareTitle);
			}
		} else {
			umShareContent.mText = mShareText;
		}
		
		umShareContent.mMedia = umImage;
		umShareAction.setShareContent(umShareContent);
	}
	/**
	 * Optional; called at the start of onClick for every button.
	 */
	public void setShareItemClickListener(View.OnClickListener mShareListener) {
		this.mShareListener = mShareListener;
	}
}
