package com.jalnotix.android.customview.CropImageView.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalnotix.android.object.ScopeRect;
import com.jalnotix.android.prepare.utils.crop.HighlightView;
import com.jalnotix.android.prepare.utils.crop.RotateBitmap;

/**
 * The crop view of prepare.utils.crop given a plain bitmap: the frame starts on the whole image,
 * and getCroppedRect() gives it in image pixels with the image size (null with no image).
 */
public class CropImageView extends com.jalnotix.android.prepare.utils.crop.CropImageView {

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageRotateBitmapResetBase(new RotateBitmap(bm, 0), true);
        HighlightView highlightView = new HighlightView(this);
        Rect imageRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        highlightView.setup(getUnrotatedMatrix(), imageRect, new RectF(imageRect), false);
        highlightView.setFocus(true);
        cleanAndAdd(highlightView);
    }

    public ScopeRect getCroppedRect() {
        if (mHighlightView == null) return null;
        Rect r = mHighlightView.getScaledCropRect(1f);
        ScopeRect rect = new ScopeRect(r.left, r.top, r.width(), r.height());
        rect.setOriginalWidth(mBitmapDisplayed.getBitmap().getWidth());
        rect.setOriginalHeight(mBitmapDisplayed.getBitmap().getHeight());
        return rect;
    }
}
