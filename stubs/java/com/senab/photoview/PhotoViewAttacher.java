// Stand-in for PhotoViewAttacher under the com.senab.photoview name: hands on to the served uk.co.senab one, whose view taps are the taps outside the photo.
package com.senab.photoview;

import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    public PhotoViewAttacher(ImageView imageView) { super(imageView); }

    public void setOnPhotoTapListener(final OnPhotoTapListener listener) {
        setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) { listener.onPhotoTap(view, x, y); }
        });
        setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) { listener.onOutsidePhotoTap(); }
        });
    }
}
