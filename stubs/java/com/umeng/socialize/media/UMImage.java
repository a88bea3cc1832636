// Stand-in for Umeng share's UMImage: the picture to share, as a bitmap, a resource or a URL (nothing is sent, so it is not kept).
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    public UMImage(Context context, Bitmap bitmap) {}

    public UMImage(Context context, int resId) {}

    public UMImage(Context context, String url) {}
}
