/*
 * Sends named analytics events to Umeng's MobclickAgent, one static method per user action.
 * Methods with no extra argument send only the event id. Methods that take a string send it as a
 * single-entry map under a fixed key (tab, channel or from), so the value is recorded as an
 * attribute of that event. No state is kept between calls.
 */
package com.jalnotix.android.prepare;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengClickUtils {

    // 启动首页统计
    public static void goMainActivity(Context context) {
        // Counts are grouped by the event id string, so changing any id here starts counting under
        // a new event.
        MobclickAgent.onEvent(context, "v1_go_Main");
    }

    // 首页视图切换
    public static void mainTabClick(Context context, String clickTab) {
        // A new map per call holds only the tab attribute; a null clickTab is stored as null.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tab", clickTab);
        MobclickAgent.onEvent(context, "v1_main_tab_click", map);
    }

    // 首页搜索点击
    public static void homeSearchClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_serach_click");
    }

    // 首页推荐点击
    public static void homeFeatureClick(Context context, String featureTab) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tab", featureTab);
        MobclickAgent.onEvent(context, "v1_home_feature_tab_click", map);
    }

    // 搜索发现界面切换
    public static void searchTabClick(Context context, String searchTab) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tab", searchTab);
        MobclickAgent.onEvent(context, "v1_search_tab_click", map);
    }

    // 首页广告点击
    public static void mainBannerClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_banner_click");
    }

    // 首页更多封面点击
    public static void mainCoverClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_cover_click");
    }

    // 首页用户点击
    public static void homeUserClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_user_click");
    }

    // 首页图片点击
    public static void homePhotoClick(Context context) {
        // Called from ShowMediaRecyclerAdapter each time a grid thumbnail is tapped, before the
        // media screen opens.
        MobclickAgent.onEvent(context, "v1_home_photo_click");
    }

    // 首页侧边栏点处点击
    public static void checkToNotification(Context context) {
        MobclickAgent.onEvent(context, "v1_check_to_notification_click");
    }

    // 地图搜索点击
    public static void mapSearchClick(Context context) {
        MobclickAgent.onEvent(context, "v1_map_search_click");
    }

    // 地图图片点击
    public static void mapPhotoClick(Context context) {
        MobclickAgent.onEvent(context, "v1_map_photo_click");
    }

    // 地图Scope气泡点击
    public static void mapScopeClick(Context context) {
        MobclickAgent.onEvent(context, "v1_map_scope_click");
    }

    // 创建Scope点击
    public static void createScopeClick(Context context) {
        MobclickAgent.onEvent(context, "v1_create_scope_click");
    }

    // 分享渠道点击
    public static void shareDialogClick(Context context, String clickPlatform) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Same pattern with the key channel, carrying the share platform passed in.
        map.put("channel", clickPlatform);
        MobclickAgent.onEvent(context, "v1_share_click", map);
    }

    public static void publishTextSuccess(Context context) {
        MobclickAgent.onEvent(context, "v1_publish_text_success");
    }

    public static void publishTextFrom(Context context, String from) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Stores the caller's source string under from.
        map.put("from", from);
        MobclickAgent.onEvent(context, "v1_publich_text_from", map);
    }
}
