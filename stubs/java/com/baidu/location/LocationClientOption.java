// Stand-in for Baidu location's LocationClientOption: the stand-in client reads none of it.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public void setLocationMode(LocationMode mode) {}

    public void setCoorType(String coorType) {}

    public void setScanSpan(int millis) {}

    public void setIsNeedAddress(boolean need) {}

    public void setNeedDeviceDirect(boolean need) {}
}
