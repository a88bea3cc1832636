/*
 * Shows the user's sign-in summary. onCreate requests the sign-in info, and the response fills
 * three counters; the single button dismisses the dialog.
 */
package com.jalnotix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.SignInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;

public class SignUpInfoDialog extends Dialog implements View.OnClickListener {
	
	private TextView mDaysTv;
	private TextView mTodayCountTv;
	private TextView mAllCountTv;
	
	public SignUpInfoDialog(Context context) {
		super(context, R.style.AppDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sign_in);
		
		mDaysTv = (TextView) findViewById(R.id.tv_days);
		mTodayCountTv = (TextView) findViewById(R.id.tv_today_count);
		mAllCountTv = (TextView) findViewById(R.id.tv_all_count);
		
		findViewById(R.id.tv_sign_in_know).setOnClickListener(this);
		
		// Sent each time onCreate runs; until the response arrives, the TextViews keep their
		// layout text.
		NetworkApi.getSignInfo(mListener);
	}
	
	/**
	 * Built with the instance, so it already exists when onCreate passes it on. A null response
	 * leaves the counters unchanged.
	 */
	private Response.Listener<SignInfoBean> mListener = new Response.Listener<SignInfoBean>() {
		@Override
		public void onResponse(SignInfoBean response) {
			if (response != null) {
				// String.valueOf turns each value into text first; an int passed straight to
				// setText would be read as a resource id.
				mDaysTv.setText(String.valueOf(response.days));
				mTodayCountTv.setText(String.valueOf(response.todaySignScore));
				mAllCountTv.setText(String.valueOf(response.score));
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sign_in_know:
			dismiss();
			break;

		default:
			break;
		}
	}
	
}
