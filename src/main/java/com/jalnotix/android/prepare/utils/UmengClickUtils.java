package com.jalnotix.android.prepare.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each method sends one event through MobclickAgent.onEvent. The event ids and attribute keys are
 * the strings the analytics data is grouped by. Renaming one starts a new series that is counted
 * separately from the old one.
 */
public class UmengClickUtils {

    /**
     * 点击进入主页
     * @param context The context
     */
    public static void goMainActivity(Context context) {
        // This event has no attributes, so only its count is recorded.
        MobclickAgent.onEvent(context, "v1_go_Main");
    }

    /**
     * 主页底部分类点击
     * @param context The context
     * @param tab Main tab value
     */
    public static void mainTabClick(Context context, String tab) {
        // Every call builds a fresh map with one attribute, "tab", which carries the caller's
        // value unchanged.
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("tab", tab);
        MobclickAgent.onEvent(context, "v150_tab_click", valueMap);
    }

    /**
     * 主页中的搜索点击
     * @param context The context
     */
    public static void homeSearchClick(Context context) {
        MobclickAgent.onEvent(context, "v150_main_search_click");
    }

    /**
     * 主页中的地图点击
     * @param context The context
     */
    public static void homeMapClick(Context context) {
        MobclickAgent.onEvent(context, "v150_main_map_click");
    }

    /**
     * 主页板块点击
     * @param context The context
     * @param tab Tab value
     */
    public static void homeFeatureClick(Context context, String tab) {
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("tab", tab);
        MobclickAgent.onEvent(context, "v150_home_tab_click", valueMap);
    }

    /**
     * 搜索标签点击
     * @param context The context
     * @param tab Tab value
     */
    public static void searchTabClick(Context context, String tab) {
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("tab", tab);
        MobclickAgent.onEvent(context, "v1_search_tab_click", valueMap);
    }

    /**
     * 主页Banner点击
     * @param context The context
     * @param item_id Banner item id
     */
    public static void mainBannerClick(Context context, long item_id) {
        Map<String, String> valueMap = new HashMap<String, String>();
        // Attribute values must be strings, so the id is sent in decimal form. For example, 42
        // becomes "42".
        valueMap.put("item_id", String.valueOf(item_id));
        MobclickAgent.onEvent(context, "v156_banner_click", valueMap);
    }

    /**
     * 主页面item点击
     * @param context The context
     * @param item_id Item id
     */
    public static void mainItemClick(Context context, long item_id) {
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("item_id", String.valueOf(item_id));
        MobclickAgent.onEvent(context, "v156_home_item_click", valueMap);
    }

    /**
     * 发现话题点击
     * @param context The context
     * @param topic_id topic id
     */
    public static void findTopicClick(Context context, long topic_id) {
        Map<String, String> valueMap = new HashMap<String, String>();
        // The topic id is sent under the key "item_id", the same key the banner and home item
        // clicks use.
        valueMap.put("item_id", String.valueOf(topic_id));
        MobclickAgent.onEvent(context, "v150_find_topic_click", valueMap);
    }

    /**
     * 发现帮我看点击
     * @param context The context
     */
    public static void findSeeClick(Context context) {
        MobclickAgent.onEvent(context, "v150_find_see_click");
    }

    /**
     * 发现用户点击
     * @param context The context
     * @param tab User tab value
     */
    public static void findUserClick(Context context, String tab) {
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("tab", tab);
        MobclickAgent.onEvent(context, "v150_find_user_click", valueMap);
    }

    /**
     * 封面点击
     * @param context The context
     */
    public static void mainCoverClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_cover_click");
    }

    /**
     * 文字点击
     * @param context The context
     */
    public static void mainTextClick(Context context) {
        MobclickAgent.onEvent(context, "v2_home_text_click");
    }

    /**
     * 引流的点击
     * @param context The context
     */
    public static void mainFeedClick(Context context) {
        MobclickAgent.onEvent(context, "v2_home_feed_click");
    }

    /**
     * 用户点击
     * @param context The context
     */
    public static void homeUserClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_user_click");
    }

    /**
     * 图片点击
     * @param context The context
     */
    public static void homePhotoClick(Context context) {
        MobclickAgent.onEvent(context, "v1_home_photo_click");
    }

    /**
     * 查看通知点击
     * @param context The context
     */
    public static void checkToNotification(Context context) {
        MobclickAgent.onEvent(context, "v1_check_to_notification_click");
    }

    /**
     * 地图搜索点击
     * @param context The context
     */
    public static void mapSearchClick(Context context) {
        MobclickAgent.onEvent(context, "v1_map_search_click");
    }

    /**
     * 地图图片点击
     * @param context The context
     */
    public static void mapPhotoClick(Context context) {
        MobclickAgent.onEvent(context, "v1_map_photo_click");
    }

    /**
     * 范围点击
     * @param context The context
     */
    public static void mapScopeClick(Context context) {
        MobclickAgent.onEvent(context, "v1_map_scope_click");
    }

    /**
     * 创建范围点击
     * @param context The context
     */
    public static void createScopeClick(Context context) {
        MobclickAgent.onEvent(context, "v1_create_scope_click");
    }

    /**
     * 分享弹窗点击
     * @param context The context
     * @param channel The share channel
     */
    public static void shareDialogClick(Context context, String channel) {
        // The share channel is passed through as given, so each distinct channel string is
        // reported as its own value.
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("channel", channel);
        MobclickAgent.onEvent(context, "v1_share_click", valueMap);
    }

    /**
     * 发布文字成功
     * @param context The context
     */
    public static void publishTextSuccess(Context context) {
        MobclickAgent.onEvent(context, "v1_publish_text_success");
    }

    /**
     * 发布文字来源
     * @param context The context
     * @param from The publish source
     */
    public static void publishTextFrom(Context context, String from) {
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("from", from);
        // The event id is matched character for character, so this exact string must be kept for
        // these counts to continue.
        MobclickAgent.onEvent(context, "v1_publich_text_from", valueMap);
    }

    /**
     * 发布点击
     * @param context The context
     * @param value The publish type
     */
    public static void publishClick(Context context, String value) {
        Map<String, String> valueMap = new HashMap<String, String>();
        // The publish type is sent under the key "tab", not under a key named after the parameter.
        valueMap.put("tab", value);
        MobclickAgent.onEvent(context, "v2_publish", valueMap);
    }

    /**
     * 置顶图片点击
     * @param context The context
     * @param position The top position
     */
    public static void pictureTopClick(Context context, String position) {
        Map<String, String> valueMap = new HashMap<String, String>();
        // The position is sent as a string. The picture and text variants share the key "position"
        // but use separate event ids.
        valueMap.put("position", position);
        MobclickAgent.onEvent(context, "v2_picture_top_click", valueMap);
    }

    /**
     * 置顶文字点击
     * @param context The context
     * @param position The top position
     */
    public static void textTopClick(Context context, String position) {
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("position", position);
        MobclickAgent.onEvent(context, "v2_text_top_click", valueMap);
    }

    /**
     * 签到点击
     * @param context The context
     */
    public static void signInClick(Context context) {
        // This event has no attributes, so only its count is recorded.
        MobclickAgent.onEvent(context, "v157_sign_in_click");
    }

    /**
     * 识别点击
     * @param context The context
     */
    public static void recognitionClick(Context context) {
        MobclickAgent.onEvent(context, "v161_recognition_click");
    }

}
