package com.jalnotix.android.customview.ViewPager.ViewPagerIndicator;

/**
 * 含图片的PagerAdapter
 */
public interface IconPagerAdapter {

	/**
	 * 图片资源id
	 * @param index 位置
	 * @return 图片资源id
	 */
	int getIconResId(int index);
	
    // From PagerAdapter
    int getCount();
}
