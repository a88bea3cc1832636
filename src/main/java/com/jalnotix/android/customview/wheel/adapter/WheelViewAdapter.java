package com.jalnotix.android.customview.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义滚轮adapter接口(自定义滚动后的单元格样式)
 *
 */
public interface WheelViewAdapter {

    /**
     * Builds the view for the item at index. When convertView is given, it is an earlier view the
     * implementation may reuse.
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    /**
     * View for a slot that shows no item.
     */
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Number of real items, not counting empty slots.
     */
    public int getItemsCount();

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter.
     *
     * @param observer the object to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
