package com.jalnotix.android.customview.wheel;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 *
 * 监听滚轮变化
 *
 */
public interface OnWheelChangedListener {
	
	/**
	 * Receives the wheel position before the change and the position after it, in that order.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
	
}
