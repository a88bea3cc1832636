/*
 * Keeps one process-wide wrapper around a private SharedPreferences file and exposes one-time
 * guide flags through it. Each guide has a getter that reads true until its matching have-shown
 * method writes false. A guide therefore keeps showing until it is marked once, and then stays
 * hidden for as long as the file keeps that value.
 */
package com.jalnotix.android.prepare.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single shared wrapper over "JalnoTixPrefsFile", the same file the push receiver reads UserId
 * from.
 */
public class LocalShared {
	/**
	 * Created by the first getInstance call. Later calls ignore their Context and return this same
	 * object.
	 */
	private static LocalShared mInstance;

	private SharedPreferences mShared;

	private LocalShared(Context context) {
		// Instance field initialisers run before the constructor body, so SharedName is already
		// set here even though it is declared further down.
		mShared = context.getSharedPreferences(SharedName, Context.MODE_PRIVATE);
	}

	public static LocalShared getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LocalShared(context);
		}
		return mInstance;
	}

	/* Shared文件名 */
	private final String SharedName = "JalnoTixPrefsFile";

	/* Shared存储标识 */
	private final String Guide_Edit_Text = "guide_edit_text";// 编辑文字蒙层
	private final String Guide_Add_Click = "guide_add_click";// 添加按钮蒙层
	private final String Guide_Create_Text = "guide_create_text"; // 新建文字操作指引
	private final String Guide_Sign_In = "guide_sign_in_two";// 注册蒙层
	private final String IsPreloadSuccess = "IsPreloadSuccess";// APP是否已完成预加载
	/**
	 * The push receiver reads this same key with getLong, defaulting to -1.
	 */
	private final String UserId = "UserId";// 用户Id

	private final String UserName = "UserName";// 用户姓名
	private final String UserAvatar = "UserAvatar";// 用户头像

	private final String UserLocationLatitude = "UserLocationLatitude";// 纬度
	private final String UserLocationLongitude = "UserLocationLongitude";// 经度
	private final String UserLocationAddress = "UserLocationAddress";// 地址

	private final String UserNetworkLocationLatitude = "UserNetworkLocationLatitude";// 纬度
	private final String UserNetworkLocationLongitude = "UserNetworkLocationLongitude";// 经度
	private final String UserNetworkLocationAddress = "UserNetworkLocationAddress";// 地址

	private final String UserAcceptNotification = "UserAcceptNotification";// 接受通知
	private final String UserLanguageTypeName = "UserLanguageTypeName";// 语言
	private final String UserCurrentCountryCode = "UserCurrentCountryCode";// 当前国家或地区

	private final String SocialMediaLinkedAccountJsonArray = "SocialMediaLinkedAccountJsonArray";// 社交帐号json字符串

	private final String LoginOffset = "LoginOffset";
	private final String UserVersionCode = "UserVersionCode";// 用户版本号Id

	public boolean isShowEditGuide() {
		// Defaults to true, so a fresh install with no stored value shows this guide.
		return mShared.getBoolean(Guide_Edit_Text, true);
	}

	public void haveShowEditGuide() {
		// commit writes synchronously before returning, so a read right after sees false.
		mShared.edit().putBoolean(Guide_Edit_Text, false).commit();
	}

	public boolean isShowAddGuide() {
		return mShared.getBoolean(Guide_Add_Click, true);
	}

	public void haveShowSignInGuide() {
		mShared.edit().putBoolean(Guide_Sign_In, false).commit();
	}

	public boolean isShowSignInGuide() {
		return mShared.getBoolean(Guide_Sign_In, true);
	}

	public void haveShowAddGuide() {
		mShared.edit().putBoolean(Guide_Add_Click, false).commit();
	}

	public void loginOut() {
		isShowEditGuide();
		isShowAddGuide();

	}

	public boolean isShowCreateTextGuide() {
		return mShared.getBoolean(Guide_Create_Text, true);
	}

	public void haveShowCreateTextGuide() {
		mShared.edit().putBoolean(Guide_Create_Text, false).commit();
	}
}
