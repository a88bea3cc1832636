package com.jalnotix.android.customview.wheel;

/**
 *滚轮适配器接口，定义了与滚轮适配器相关的方法
 */
public interface WheelAdapter {
	
	/**
	 * 返回 0-item值
	 * @return the wheel item value
	 */
	String getItem(int index);
	
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	int getItemsCount();
	
	/**
	 * Gets maximum item length.
	 * @return the maximum item length
	 */
	int getMaximumLength();
}
