package com.jalnotix.android.customview.wheel;

/**
 * 滚轮滚动事件监听器,定义了开始滚动和结束滚动调用的方法
 *
 */
public interface OnWheelScrollListener {
	/**
	 * 滚轮开始滚动
	 * @param wheel the wheel view
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚轮结束滚动
	 * @param wheel the wheel view
	 */
	void onScrollingFinished(WheelView wheel);
}
