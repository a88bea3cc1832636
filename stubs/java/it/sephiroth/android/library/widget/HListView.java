// Stand-in for HListView: the horizontal list, with divider width and selection by position.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {
    public HListView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    public void setSelection(int position) { setSelectionFromLeft(position, 0); }

    public void setSelectionFromLeft(int position, int x) {
        mFirstPosition = position;
        mOffset = x;
        requestLayout();
    }
}
