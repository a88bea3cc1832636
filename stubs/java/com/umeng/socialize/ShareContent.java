// Stand-in for Umeng share's ShareContent.
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public UMImage mMedia;
    public String mText;
    public String mTitle;
    public String mTargetUrl;
}
