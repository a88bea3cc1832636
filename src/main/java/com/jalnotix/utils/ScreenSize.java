/*
 * Measures the default display of the given activity once, at construction, and stores the sizes
 * regardless of orientation. The width is the longer side, the height is the shorter side, and the
 * aspect ratio is short over long, so it is never above 1. The values are not refreshed
 * afterwards.
 */
package com.jalnotix.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class ScreenSize {
	Activity activity; 
	int width;
	int height;
	float aspectRatio;
	
	public ScreenSize(Activity activity){
		this.activity = activity;
		this.getScreenSize();
	}
	
	public int width(){
		return width;
	}
	
	public int height(){
		return height;
	}
	
	public float getAspectRatio(){
		return aspectRatio;
	}
	
	@SuppressWarnings("deprecation")
	private void getScreenSize(){
		int displayWidth;
		int displayHeight;
		Point size = new Point();
        WindowManager windowManager = activity.getWindowManager();
        
        // API levels below 13 take the deprecated getWidth/getHeight path. The annotation above
        // silences their warnings.
        if (Build.VERSION.SDK_INT >= 13) {
            windowManager.getDefaultDisplay().getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }

        // For example, a 1080x1920 portrait display gives width 1920, height 1080 and a ratio of
        // 0.5625. A square display gives a ratio of 1.
        width = displayWidth > displayHeight ? displayWidth : displayHeight;
        height = displayWidth > displayHeight ? displayHeight : displayWidth;
        aspectRatio = displayWidth > displayHeight ? (float) displayHeight / displayWidth : (float) displayWidth / displayHeight;
        
	}

}
