// Stand-in for Baidu push's BasicPushNotificationBuilder: there are no notifications to shape.
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder {
    public void setNotificationVibrate(long[] pattern) {}
}
