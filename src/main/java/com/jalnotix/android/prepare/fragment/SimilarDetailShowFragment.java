/*
 * Shows one similar-item result taken from the "item_bean" argument: its image, its caption
 * URL-decoded as UTF-8, and its price. A buy button opens the item's source link, and a close
 * button forwards the tap to a listener set by the host. Without the argument the layout is shown
 * with no content and no click handlers.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Intent;
import android.net.Uri;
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
import com.jalnotix.android.prepare.bean.SearchSimilarBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.net.URLDecoder;

public class SimilarDetailShowFragment extends Fragment implements View.OnClickListener {

    private ImageLoader mImageLoader;
    private SearchSimilarBean itemBean;

    /**
     * Set by the host; if it is unset, close taps do nothing.
     */
    private View.OnClickListener mCloseClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            itemBean = (SearchSimilarBean) getArguments().getSerializable("item_bean");
            // The loader is fetched only when arguments exist, which is the only case where
            // itemBean can be non-null and the loader used.
            mImageLoader = ScopeImageUtils.getImageLoader(getActivity());
        }
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        this.mCloseClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_detail_show_layout, null);
        if (itemBean != null) {
            if (!TextUtils.isEmpty(itemBean.url)) {
                mImageLoader.displayImage(itemBean.url, (ImageView) mView.findViewById(R.id.iv_show_pic));
            }
            // Form-style decoding turns "+" and "%20" into spaces. If decoding throws, for example
            // on a null caption or a malformed escape, the detail text keeps its layout default.
            try {
                ((TextView) mView.findViewById(R.id.tv_detail)).setText(URLDecoder.decode(itemBean.caption, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) mView.findViewById(R.id.tv_price)).setText(itemBean.price);
            mView.findViewById(R.id.iv_buy).setOnClickListener(this);
            mView.findViewById(R.id.iv_close).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                if (mCloseClickListener != null) mCloseClickListener.onClick(v);
                break;
            case R.id.iv_buy:
                // Sends a VIEW intent for the source URI, so the system picks an app that can open
                // it.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(itemBean.source)));
                break;
        }
    }
}
