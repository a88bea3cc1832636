/*
 * Shows one banner built from a FeatureItemInfo stored in the arguments: its label, its image, and
 * a tap that opens ScopeMineActivity for the scope id held in the bean's key. newInstance stores
 * the bean, onCreate reads it back and gets the image loader, and onCreateView fills the views.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.bean.FeatureItemInfo;
import com.jalnotix.utils.ScopeImageUtils;

public class LiveBannerFragment extends Fragment implements View.OnClickListener{

    private Context mContext;
    private FeatureItemInfo bean;
    private ImageLoader mImageLoader;

    public static LiveBannerFragment newInstance(FeatureItemInfo bean){
        LiveBannerFragment mFragment = new LiveBannerFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("live_bean", bean);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // This is null if the bundle has no "live_bean" entry. onCreateView then leaves the layout
        // unfilled and unclickable.
        bean = (FeatureItemInfo) getArguments().getSerializable("live_bean");
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_live_banner, null);

        if(bean != null) {
            TextView mLabelTv = (TextView)mView.findViewById(R.id.tv_name);
            ImageView mImageView = (ImageView)mView.findViewById(R.id.iv_live_banner);

            // An empty or null label or image path leaves the layout's default text or image in
            // place.
            if(!TextUtils.isEmpty(bean.label)) {
                mLabelTv.setText(bean.label);
            }

            if(!TextUtils.isEmpty(bean.imagePath)) {
                mImageLoader.displayImage(bean.imagePath, mImageView);
            }
            // The listener is attached only when a bean exists, so onClick can count on bean being
            // set.
            mView.setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        Intent mIntent = new Intent(mContext, ScopeMineActivity.class);
        // key must hold a decimal long: "42" sends ScopeId 42L, and any other text throws
        // NumberFormatException.
        mIntent.putExtra("ScopeId", Long.parseLong(bean.key));
        mContext.startActivity(mIntent);
    }
}
