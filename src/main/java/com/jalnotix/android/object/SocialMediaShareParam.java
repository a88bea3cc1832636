package com.jalnotix.android.object;

import android.graphics.Bitmap;

/**
 * What a share to another app carries: the picture, its watermark and the sharer's name and avatar.
 */
public class SocialMediaShareParam {

    public String pictureFileName;
    public String watermarkText;
    public String message;
    public String userName;
    public String avatarUrl;
    public Bitmap avatar;
}
