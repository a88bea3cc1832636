package com.jalnotix.android.prepare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its vertical scrolling, and when it is back at the top.
 */
public class StarTreeWebView extends WebView {

    public interface OnScrollChangedCallback {
        // dy: change since the last report, currentY: the new scroll position
        void onScroll(int dy, int currentY);

        void scrollToTop();
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public StarTreeWebView(Context context) {
        super(context);
    }

    public StarTreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            if (t == 0) {
                mOnScrollChangedCallback.scrollToTop();
            } else {
                mOnScrollChangedCallback.onScroll(t - oldt, t);
            }
        }
    }
}
