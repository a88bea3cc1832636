// Stand-in for PhotoView under the com.senab.photoview name: hands on to the served uk.co.senab PhotoView.
package com.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {
    public PhotoView(Context context) { super(context); }

    public PhotoView(Context context, AttributeSet attrs) { super(context, attrs); }
}
