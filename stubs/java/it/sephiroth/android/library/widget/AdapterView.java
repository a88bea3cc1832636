// Stand-in for HListView's AdapterView: a view group whose children come from an adapter, with item clicks.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;
    int mFirstPosition;

    public AdapterView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Only a click listener: the library's AdapterView also has long-click and selection listeners
     * and an empty view.
     */
    public void setOnItemClickListener(OnItemClickListener listener) { mOnItemClickListener = listener; }

    public int getFirstVisiblePosition() { return mFirstPosition; }

    boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) return false;
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
