/*
 * Supplies one step of a guide overlay through the guideview Component interface. The step is a
 * bubble showing either a string resource's text or, when no text was given, an image resource.
 * Anchor and fit position place it, with an adjustable vertical offset. The constructors choose
 * between text and image, and anchorFlag defaults to 4 when not passed.
 */
package com.jalnotix.android.prepare.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.jalnotix.android.R;

public class SimpleGuideComponent implements Component {

	private String info;
	private int imageRes;
	private int anchorFlag = 4;
	private int mFitPosition;
	private int yOffSet;

	public SimpleGuideComponent(int imageRes, int fitPosition) {
		this.mFitPosition = fitPosition;
		this.imageRes = imageRes;
	}

	public SimpleGuideComponent(int imageRes, int fitPosition, int anchorFlag) {
		this.mFitPosition = fitPosition;
		this.imageRes = imageRes;
		this.anchorFlag = anchorFlag;
	}

	public SimpleGuideComponent(Context mContext, int infoRes, int fitPosition) {
		this.info = mContext.getResources().getString(infoRes);
		this.mFitPosition = fitPosition;
	}

	public SimpleGuideComponent(Context mContext, int infoRes, int fitPosition, int anchorFlag) {
		this.info = mContext.getResources().getString(infoRes);
		this.mFitPosition = fitPosition;
		this.anchorFlag = anchorFlag;
	}

	@Override
	public View getView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.view_simple_guide_layout, null);
		TextView tvInfo = (TextView) view.findViewById(R.id.tv_info);
		ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);

		// Text takes precedence; with neither text nor an image, the inflated layout is returned
		// unchanged.
		if (!TextUtils.isEmpty(info)) {
			tvInfo.setText(info);
		} else {
			if (imageRes != 0) {
				tvInfo.setVisibility(View.GONE);
				ivImage.setVisibility(View.VISIBLE);
				ivImage.setImageResource(imageRes);
			}
		}
		return view;
	}

	@Override
	public int getAnchor() {
		return anchorFlag;
	}

	@Override
	public int getFitPosition() {
		return mFitPosition;
	}

	@Override
	public int getXOffset() {
		return 0;
	}

	@Override
	public int getYOffset() {
		// An explicit offset wins; otherwise anchor 4 gets 10 and any other anchor gets -10, so
		// setting 0 restores the default.
		return yOffSet != 0 ? yOffSet : (anchorFlag == 4 ? 10 : -10);
	}

	public void setYOffSet(int yOffSet) {
		this.yOffSet = yOffSet;
	}
}
