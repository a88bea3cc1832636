/*
 * The five control panel buttons, used as view tags and stored as ints 1 to 5.
 */
package com.jalnotix.android.customview;

public enum ControlButton {
    HOME,
    FEED,
    CAMERA,
    ME,
	LOCATION
}
