// Stand-in for Baidu map's UiSettings: the stand-in map takes no gestures.
package com.baidu.mapapi.map;

public class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {}
}
