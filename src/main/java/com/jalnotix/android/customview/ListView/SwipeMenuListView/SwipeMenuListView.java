/*
 * Turns a ListView into one whose rows slide left to uncover a strip of buttons. setAdapter wraps
 * the caller's adapter in MenuAdapter, which places each adapter view inside a Row together with a
 * LinearLayout of buttons. That strip is rebuilt on every bind from the SwipeMenuCreator.
 * onInterceptTouchEvent records the down point and the touched row; once a move passes the slop
 * mostly sideways, the list takes the gesture, and onTouchEvent drags the row and snaps it open or
 * closed on release. mOpenRow remembers the row last animated open, so a touch elsewhere or a
 * switch closes it first.
 */
package com.jalnotix.android.customview.ListView.SwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView whose rows reveal a menu of buttons (made per row by a SwipeMenuCreator) when swiped to
 * the left; a click on a button is reported with the row position, the menu and the button index.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Receives the position stored at the row's last bind, the SwipeMenu built for it and the
     * button's index in creation order; with no listener set, a click just closes the menu.
     */
    public interface OnMenuItemClickListener {
        // returning false closes the menu
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Minimum horizontal travel in pixels (the platform's scaled touch slop) before a drag counts
     * as a swipe.
     */
    private final int mTouchSlop;
    /**
     * Down point of the current gesture and the touched row's translation at that moment, so
     * dragging an already open row continues from its open offset instead of jumping back to zero.
     */
    private float mDownX, mDownY, mStartOffset;
    /**
     * Set from the move that starts a swipe until up or cancel; while set, onTouchEvent consumes
     * moves instead of passing them to ListView.
     */
    private boolean mSwiping;
    /**
     * mTouchRow is the row under the down point, or null over a header, a footer or empty space;
     * mOpenRow is the row last sent open by smoothTo, cleared when that row closes.
     */
    private Row mTouchRow, mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping is what makes every adapter row a Row; a null adapter is passed through
        // unwrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    // opens the menu of the row at position, or closes it when open
    public void smoothSwitchMenu(int position) {
        // Converts an adapter position to a child index: headers come before adapter rows, and
        // children start at the first visible position. Example: position 3 with one header and
        // first visible 2 gives child 2. An off-screen position gives null or a non-Row view, and
        // nothing happens.
        View view = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (view instanceof Row) {
            Row row = (Row) view;
            // Closes the other open row first so two menus are not left open at once.
            if (mOpenRow != null && mOpenRow != row) {
                mOpenRow.smoothTo(false);
            }
            // Toggles, telling open from closed by the content's current translation.
            row.smoothTo(!row.isOpen());
        }
    }

    /**
     * A swipe needs a touched row and a horizontal travel that is both above the slop and larger
     * than the vertical travel. Example with slop 16: dx 20 and dy 10 starts a swipe; dx 20 and dy
     * 25 leaves the gesture to vertical scrolling.
     */
    private boolean startsSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        return mTouchRow != null && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            // pointToPosition gives the flat list position, headers included, so subtracting the
            // first visible position gives the child index; a point over empty space
            // (INVALID_POSITION) yields no Row.
            View view = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            mTouchRow = view instanceof Row ? (Row) view : null;
            // Any touch outside the open row closes it, even if the gesture later becomes a scroll
            // or a click.
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                mOpenRow.smoothTo(false);
            }
            // Read now so that later moves add their dx to it.
            mStartOffset = mTouchRow == null || mTouchRow.mContent == null ? 0 : mTouchRow.mContent.getTranslationX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            mSwiping = true;
            // Returning true here sends ACTION_CANCEL to the child that had the gesture and routes
            // the rest of the gesture to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Covers gestures no child took, where moves arrive here directly without passing
                // through onInterceptTouchEvent.
                if (!mSwiping && startsSwipe(ev)) {
                    mSwiping = true;
                    // A copy of the event sent as ACTION_CANCEL ends ListView's own press,
                    // long-press and scroll tracking for this gesture; the copy is recycled
                    // afterwards.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // Example: a row opened at -240 and a finger moved 60 px right gives -180;
                    // setOffset clamps the result into [-menu width, 0].
                    mTouchRow.setOffset(mStartOffset + ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // Snaps open when more than half the menu is uncovered: with a 300 px menu,
                    // -160 opens and -140 closes.
                    mTouchRow.smoothTo(mTouchRow.mContent.getTranslationX() < -mTouchRow.mMenuView.getWidth() / 2f);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    // a row: the menu buttons at the right end, under the adapter's row view which slides left
    private class Row extends FrameLayout {
        /**
         * Added first, so the content added later draws on top of it; the buttons show only where
         * the content has slid away.
         */
        final LinearLayout mMenuView;
        /**
         * The adapter's view for this row, handed back to the adapter as convertView when the row
         * is reused.
         */
        View mContent;
        SwipeMenu mMenu;
        /**
         * Position of the latest bind, read by the button clicks so they report the row's current
         * item.
         */
        int mPosition;

        Row(Context context) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setVisibility(INVISIBLE);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        /**
         * Called on each MenuAdapter.getView. It resets the row to closed and rebuilds the menu,
         * so a reused row never shows the previous item's buttons or offset.
         */
        void bind(int position, View content) {
            mPosition = position;
            // When the adapter reused the convertView, that view stays in place; otherwise the old
            // content is swapped out, keeping the new view's own height or defaulting to wrap
            // content.
            if (content != mContent) {
                if (mContent != null) removeView(mContent);
                mContent = content;
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            }
            // Cancelling a running slide keeps it from moving the reset content; a cancelled
            // ViewPropertyAnimator also skips its end action, which would otherwise set the menu's
            // visibility afterwards.
            content.animate().cancel();
            content.setTranslationX(0);
            mMenuView.setVisibility(INVISIBLE);
            mMenuView.removeAllViews();
            // A fresh SwipeMenu on every bind, filled by the creator for this position; with no
            // creator set, no items are added here.
            mMenu = new SwipeMenu();
            if (mMenuCreator != null) {
                mMenuCreator.create(mMenu, position);
            }
            for (int i = 0; i < mMenu.mItems.size(); i++) {
                SwipeMenuItem item = mMenu.mItems.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setBackground(item.getBackground());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A button closes the menu unless a listener returns true.
                        if (mOnMenuItemClickListener == null || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            smoothTo(false);
                        }
                    }
                });
                // Buttons are laid out left to right in item order, each as wide as its item's
                // width and as tall as the row.
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
        }

        boolean isOpen() {
            // Any leftward translation counts as open, including a partly dragged row.
            return mContent != null && mContent.getTranslationX() < 0;
        }

        void setOffset(float x) {
            // Clamps into [-menu width, 0]: with a 300 px menu, -400 becomes -300 and 50 becomes
            // 0.
            x = Math.max(-mMenuView.getWidth(), Math.min(0, x));
            mContent.setTranslationX(x);
            // Hides the menu whenever the row is fully closed.
            mMenuView.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        }

        void smoothTo(final boolean open) {
            if (mContent == null) return;
            // Records this row as open when opening; when closing, clears the record only if it
            // pointed at this row, leaving another open row's record alone.
            mOpenRow = open ? this : mOpenRow == this ? null : mOpenRow;
            // Visible during the slide in both directions; the end action hides it again after a
            // close.
            mMenuView.setVisibility(VISIBLE);
            // 200 ms slide to the full menu width, or back to zero.
            mContent.animate().translationX(open ? -mMenuView.getWidth() : 0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mMenuView.setVisibility(open ? VISIBLE : INVISIBLE);
                }
            });
        }
    }

    /**
     * Forwards everything but getView to the wrapped adapter, so counts, ids and view types match
     * it; observers register directly on the wrapped adapter, so its change notifications reach
     * the list.
     */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is reused only when the list hands back a Row; the inner adapter then gets
            // that Row's previous content as its convertView.
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            row.bind(position, mAdapter.getView(position, row.mContent, SwipeMenuListView.this));
            return row;
        }
    }
}
