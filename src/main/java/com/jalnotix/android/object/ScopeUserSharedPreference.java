/*
 * Acts as a process-wide singleton that mirrors stored values in fields. init reads them once,
 * getters answer from memory, and the write methods copy memory back in a single commit. The
 * country code and location carry timestamps that the expiry checks compare with the clock, and
 * setLocation notes whether the point moved. The version code bypasses the cached fields and goes
 * to the file on each call.
 */
package com.jalnotix.android.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.jalnotix.android.MainApplication;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeConstants;

import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in user and the app's per-user settings, kept in JalnoTixPrefsFile, where other
 * screens and the push receiver read UserId (-1: signed out). Logging out clears the default
 * preferences; that also drops the stored user. Setters change memory only; writeUserPreference
 * and writeUserCountryCode store.
 */
public class ScopeUserSharedPreference implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String USER = "User";
    private static final String USER_ID = "UserId";
    private static final String USER_NAME = "UserName";
    private static final String USER_AVATAR = "UserAvatar";
    private static final String LANGUAGE = "UserLanguageTypeName";
    private static final String COUNTRY_CODE = "UserCurrentCountryCode";
    private static final String COUNTRY_CODE_DATE = "UserCurrentCountryCodeDate";
    private static final String LATITUDE = "UserLocationLatitude";
    private static final String LONGITUDE = "UserLocationLongitude";
    private static final String LOCATION_DATE = "UserLocationDate";
    private static final String LINKED = "SocialMediaLinkedAccountJsonArray";
    private static final String VERSION_CODE = "UserVersionCode";

    /**
     * Seven days in milliseconds, 604,800,000.
     */
    private static final long COUNTRY_CODE_EXPIRY = 7L * 24 * 60 * 60 * 1000;
    /**
     * Thirty minutes in milliseconds, 1,800,000.
     */
    private static final long LOCATION_EXPIRY = 30L * 60 * 1000;

    private static ScopeUserSharedPreference mInstance;
    /**
     * Set true at the end of init; getInstance alone leaves it false.
     */
    private static boolean mInitialized = false;

    private SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    private User mUser;
    private long mUserId = ScopeConstants.DEFAULT_MISSING_MY_USER_ID;
    private String mUserName;
    private String mUserAvatar;
    private ScopeLanguageType mLanguageType = ScopeLanguageType.AUTOMATIC;
    private String mCurrentCountryCode;
    private long mCountryCodeTime;
    private Location mLocation = new Location(""); // before any fix: 0,0 and expired
    private long mLocationTime;
    private boolean mLocationChanged = true;
    private List<LinkedAccount> mLinkedAccounts = new ArrayList<LinkedAccount>();

    /**
     * A social media account linked to the user.
     */
    public static class LinkedAccount {
        private SocialMediaType type;
        private String id;

        public String getId() {
            return id;
        }
    }

    private ScopeUserSharedPreference() {
    }

    /**
     * Lazily creates the single instance; synchronized, so two threads cannot each create one.
     * init must run before any write method, because those use mPrefs.
     */
    public static synchronized ScopeUserSharedPreference getInstance() {
        if (mInstance == null) {
            mInstance = new ScopeUserSharedPreference();
        }
        return mInstance;
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Loads what was stored, so the signed-in user survives a restart.
     */
    public void init(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mPrefs = app.getSharedPreferences(ScopeConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // The listener goes on the default preferences, a different file from mPrefs.
        // SharedPreferences holds listeners only weakly, and the static instance keeps this one
        // reachable.
        PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(this);
        mUserId = mPrefs.getLong(USER_ID, ScopeConstants.DEFAULT_MISSING_MY_USER_ID);
        mUserName = mPrefs.getString(USER_NAME, null);
        mUserAvatar = mPrefs.getString(USER_AVATAR, null);
        String json = mPrefs.getString(USER, null);
        mUser = json == null ? null : mGson.fromJson(json, User.class);
        String language = mPrefs.getString(LANGUAGE, null);
        // valueOf throws if the stored name is not a constant of ScopeLanguageType.
        mLanguageType = language == null ? ScopeLanguageType.AUTOMATIC : ScopeLanguageType.valueOf(language);
        mCurrentCountryCode = mPrefs.getString(COUNTRY_CODE, null);
        mCountryCodeTime = mPrefs.getLong(COUNTRY_CODE_DATE, 0);
        mLocationTime = mPrefs.getLong(LOCATION_DATE, 0);
        // Only a stored latitude replaces the default location. writeUserPreference always stores
        // latitude and longitude together.
        if (mPrefs.contains(LATITUDE)) {
            mLocation = new Location("");
            mLocation.setLatitude(mPrefs.getFloat(LATITUDE, 0));
            mLocation.setLongitude(mPrefs.getFloat(LONGITUDE, 0));
        }
        json = mPrefs.getString(LINKED, null);
        if (json != null) {
            // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and
            // removeSocialMediaLinkedAccount needs remove to work.
            mLinkedAccounts = new ArrayList<LinkedAccount>(Arrays.asList(mGson.fromJson(json, LinkedAccount[].class)));
        }
        mInitialized = true;
    }

    /**
     * Logging out clears the default preferences (key null): the signed-in user goes with them.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only when the callback carries no key and the default preferences are now empty,
        // as after clear(). Changes to single keys are ignored.
        if (key == null && sharedPreferences.getAll().isEmpty()) {
            mUser = null;
            mUserId = ScopeConstants.DEFAULT_MISSING_MY_USER_ID;
            mUserName = null;
            mUserAvatar = null;
            mLinkedAccounts.clear();
            // commit writes synchronously, so the stored user is gone before this returns.
            // Language, country code and location are kept.
            mPrefs.edit().remove(USER).remove(USER_ID).remove(USER_NAME).remove(USER_AVATAR).remove(LINKED).commit();
        }
    }

    public void writeUserPreference() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(USER_ID, mUserId);
        editor.putString(USER_NAME, mUserName);
        editor.putString(USER_AVATAR, mUserAvatar);
        // putString with null removes the key, so a signed-out user leaves no User entry.
        editor.putString(USER, mUser == null ? null : mGson.toJson(mUser));
        editor.putString(LANGUAGE, mLanguageType.name());
        editor.putString(LINKED, mGson.toJson(mLinkedAccounts));
        // mLocation starts non-null, so without a fix this stores 0,0 with time 0, which
        // isLocationExpired still treats as expired.
        if (mLocation != null) {
            editor.putFloat(LATITUDE, (float) mLocation.getLatitude());
            editor.putFloat(LONGITUDE, (float) mLocation.getLongitude());
            editor.putLong(LOCATION_DATE, mLocationTime);
        }
        editor.commit();
    }

    public void writeUserCountryCode() {
        // Stored on its own because writeUserPreference does not write the country code.
        mPrefs.edit().putString(COUNTRY_CODE, mCurrentCountryCode).putLong(COUNTRY_CODE_DATE, mCountryCodeTime).commit();
    }

    public void setUser(User user) {
        mUser = user;
        // A null user clears only mUser; the id, name and avatar keep their old values.
        if (user != null) {
            mUserId = user.getId();
            mUserName = user.getName();
            mUserAvatar = user.getAvatar();
        }
    }

    public User getUser() {
        return mUser;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserAvatar() {
        return mUserAvatar;
    }

    public void setUserAvatar(String avatar) {
        mUserAvatar = avatar;
        if (mUser != null) {
            mUser.setAvatar(avatar);
        }
    }

    public ScopeLanguageType getLanguageType() {
        return mLanguageType;
    }

    public void setLanguageType(ScopeLanguageType languageType) {
        mLanguageType = languageType;
    }

    public String getCurrentCountryCode() {
        return mCurrentCountryCode;
    }

    public void setCurrentCountryCode(String countryCode, Date date) {
        mCurrentCountryCode = countryCode;
        mCountryCodeTime = date.getTime();
    }

    public boolean isCountryCodeExpired() {
        // A time of 0, meaning never set, counts as expired because the clock is far more than
        // seven days past the epoch.
        return System.currentTimeMillis() - mCountryCodeTime > COUNTRY_CODE_EXPIRY;
    }

    public static boolean isUserInChina() {
        // The comparison ignores case, so "cn" matches too; a null code gives false.
        return "CN".equalsIgnoreCase(getInstance().mCurrentCountryCode);
    }

    public void setLocation(LatLng latLng, Date date) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        setLocation(location, date);
    }

    /**
     * Remembers whether the place moved since the last fix, for hasNetworkLocationChanged.
     */
    public void setLocation(Location location, Date date) {
        // Compares exact doubles, so any difference counts as a move. The first fix after launch
        // differs from the 0,0 placeholder unless it is exactly 0,0.
        mLocationChanged = mLocation == null || mLocation.getLatitude() != location.getLatitude()
                || mLocation.getLongitude() != location.getLongitude();
        mLocation = location;
        mLocationTime = date.getTime();
    }

    public static Location getLocation() {
        return getInstance().mLocation;
    }

    public static boolean hasNetworkLocationChanged() {
        return getInstance().mLocationChanged;
    }

    public boolean isLocationExpired() {
        // Expired when the last fix is more than thirty minutes old; a time of 0 always expires.
        return mLocation == null || System.currentTimeMillis() - mLocationTime > LOCATION_EXPIRY;
    }

    public boolean isSocialMediaAccountLinked(SocialMediaType type) {
        return getLinkedAccount(type) != null;
    }

    public LinkedAccount getLinkedAccount(SocialMediaType type) {
        for (LinkedAccount account : mLinkedAccounts) {
            // Compares the enum by identity; if a type appears twice, the first entry wins.
            if (account.type == type) {
                return account;
            }
        }
        return null;
    }

    public void removeSocialMediaLinkedAccount(SocialMediaType type) {
        // Removes only the first account of that type, and only in memory until
        // writeUserPreference runs.
        mLinkedAccounts.remove(getLinkedAccount(type));
    }

    /**
     * The version whose introduction was shown; a logout keeps it.
     */
    public static int getVersionCode() {
        // Reads the file directly instead of a cached field, so it does not need init; it returns
        // 0 when never set.
        return MainApplication.getContext().getSharedPreferences(ScopeConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(VERSION_CODE, 0);
    }

    /**
     * Written straight to the file with commit, outside the cached fields and writeUserPreference.
     */
    public static void setVersionCode(int versionCode) {
        MainApplication.getContext().getSharedPreferences(ScopeConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(VERSION_CODE, versionCode).commit();
    }
}
