/*
 * Wraps each backend endpoint as a static helper that fills a string parameter map and hands it,
 * with the caller's Volley listeners, to the network manager held by MainApplication. The helpers
 * return nothing, and results arrive only through those listeners. String replies go through
 * getResultString or getPostResultString. Typed replies go through getResultClass, with either a
 * Class or a Gson TypeToken type. Apart from the URL constants, the only state read here is the
 * ScopeUserSharedPreference singleton, which the user-bound helpers initialise with the passed
 * Context before reading user id, name or avatar.
 */
package com.jalnotix.android.prepare.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.bean.GoBuyBean;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.bean.LiveListBean;
import com.jalnotix.android.prepare.bean.ScopeInfoBean;
import com.jalnotix.android.prepare.bean.ScoreItemInfo;
import com.jalnotix.android.prepare.bean.SignInfoBean;
import com.jalnotix.android.prepare.bean.StarItemBean;
import com.jalnotix.android.prepare.bean.TopicInfoBean;
import com.jalnotix.shared.dto.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworkApi {
    /**
     * Every endpoint below that is built from this prefix moves with it; GetJsonUrl has a host
     * of its own, which the jalnotix.backend setting moves too; SearchMusicUrl's does not move.
     */
    public static final String BaseUrl = System.getProperty("jalnotix.backend", "https://api.photoapp.example");
    /**
     * getDomainInfo, getStarInfo and getGoBuyList all call this one address and differ only in the
     * "name" value they send.
     */
    public static final String GetJsonUrl = System.getProperty("jalnotix.backend", "http://data.photomedia.example") + "/dynamic_data";
    public static final String GetDetailListUrl = BaseUrl + "/v1/score/detail_list";
    public static final String GetStarListUrl = BaseUrl + "/v1/star/findAll";
    public static final String GetStarRankUrl = BaseUrl + "/v1/star/findRank";
    public static final String GetSearchListUrl = BaseUrl + "/v1/group/search";
    public static final String GetGroupListUrl = BaseUrl + "/v1/group/list";
    public static final String GetGroupScopeListUrl = BaseUrl + "/v1/group/scopelist";
    public static final String GetTopicHistory = BaseUrl + "/v1/topics/history";
    public static final String GetGroupFollow = BaseUrl + "/v1/group/myList";
    public static final String GetFeatureList = BaseUrl + "/v1/features/itemList";
    public static final String GetLiveListUrl = BaseUrl + "/v1/features/60/plus";
    public static final String PostGroupSave = BaseUrl + "/v1/group/scopeSave";
    public static final String GroupFollowUrl = BaseUrl + "/v1/group/follow";
    public static final String GroupUnFollowUrl = BaseUrl + "/v1/group/unfollow";
    public static final String PostTimeUrl = BaseUrl + "/v1/users/followlasttime";
    public static final String FeedbackUrl = BaseUrl + "/feedback/add";
    public static final String GetSignInfoUrl = BaseUrl + "/v1/sign/get";
    public static final String PostActivityUrl = BaseUrl + "/activity/updateatlas";
    public static final String DeleteActivityUrl = BaseUrl + "/activity/deleteatlas";
    public static final String SignInUrl = BaseUrl + "/v1/sign/normal";
    public static final String SearchMusicUrl = "http://s.music.163.com/search/get";

    /**
     * The url argument is sent as the search text "s", not used as an address. Type is fixed at
     * "1", offset at 0 and limit at 10, and no argument can move past that first window.
     */
    public static void getMusicSearchResult(String url, final Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "1");
        params.put("s", url);
        params.put("limit", "10");
        params.put("offset", "0");
        MainApplication.getInstance().getNetworkManager().getResultString(SearchMusicUrl, params, listener);
    }

    /**
     * The preference singleton must be initialised with mContext before getUserId and getUserName
     * are read; the isInitialized check leaves an already-initialised instance untouched.
     */
    public static void postFeedback(Context mContext, String msg, String connect, final Response.Listener<String> listener) {
        final ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!mScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(mScopeUserSharedPreference.getUserId()));
        params.put("userName", mScopeUserSharedPreference.getUserName());
        params.put("message", msg);
        params.put("connect", connect);
        // Joins the device model and SDK level into one value, so on SDK level 33 the value ends
        // in ",SDK:33".
        params.put("model", Build.MODEL+ ",SDK:" + Build.VERSION.SDK_INT);
        // If the package lookup throws or versionName is null, the "version" key is simply left
        // out and the feedback is still posted; a failure only prints a stack trace.
        try {
            String appVer = (mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0)).versionName;
            if (appVer != null) {
                params.put("version", appVer);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MainApplication.getInstance().getNetworkManager().getPostResultString(FeedbackUrl, params, listener);

    }

    /**
     * With a null mScope nothing is sent and neither the listener nor any error path is called, so
     * a caller waiting on the reply gets none.
     */
    public static void postActivityInfo(Context context, Scope mScope, final Response.Listener<String> listener) {
        if (mScope != null) {
            final ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
            if (!mScopeUserSharedPreference.isInitialized()) {
                mScopeUserSharedPreference.init(context);
            }
            Map<String, String> params = new HashMap<>();
            params.put("cover", mScope.getCoverImage());
            params.put("scopeid", String.valueOf(mScope.getId()));
            params.put("title", mScope.getCaption());
            // TextUtils.isEmpty is true for both null and "", so description is sent only when it
            // has text. Cover and title are put as they are, even when null.
            if (!TextUtils.isEmpty(mScope.getDescription())) {
                params.put("description", mScope.getDescription());
            }
            params.put("userId", String.valueOf(mScopeUserSharedPreference.getUserId()));
            params.put("userName", mScopeUserSharedPreference.getUserName());
            params.put("userUrl", mScopeUserSharedPreference.getUserAvatar());
            MainApplication.getInstance().getNetworkManager().getPostResultString(PostActivityUrl, params, listener);
        }
    }

    /**
     * Sends only the scope id and the current user id, and goes through getResultString rather
     * than the POST helper that postActivityInfo uses.
     */
    public static void deleteActivityInfo(Context context, long scopeId, final Response.Listener<String> listener) {
        final ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!mScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(context);
        }
        Map<String, String> params = new HashMap<>();
        params.put("scopeid", String.valueOf(scopeId));
        params.put("userId", String.valueOf(mScopeUserSharedPreference.getUserId()));
        MainApplication.getInstance().getNetworkManager().getResultString(DeleteActivityUrl, params, listener);
    }

    /**
     * context is not used here, and unlike postFeedback no preference setup is needed.
     */
    public static void getDomainInfo(Context context, final Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("name", "net_domain");
        MainApplication.getInstance().getNetworkManager().getResultString(GetJsonUrl, params, listener);
    }

    public static void getStarInfo(final Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("name", "act_list");
        MainApplication.getInstance().getNetworkManager().getResultString(GetJsonUrl, params, listener);
    }

    /**
     * Passes null instead of a parameter map, so no values are added. It is one of the few string
     * calls that forwards an error listener.
     */
    public static void signIn(final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        MainApplication.getInstance().getNetworkManager().getResultString(SignInUrl, null, listener, errorListener);
    }

    /**
     * Uses the Class overload with no parameters and no error listener, so failures are not
     * reported to the caller.
     */
    public static void getSignInfo(Response.Listener<SignInfoBean> listener) {
        MainApplication.getInstance().getNetworkManager().getResultClass(GetSignInfoUrl, SignInfoBean.class, listener);
    }

    /**
     * startDate and endDate are sent as plain decimal longs with no unit conversion, so the caller
     * must pass the unit the server expects. Null is passed where other helpers take an error
     * listener.
     */
    public static void getSignDetailList(long startDate, long endDate, Response.Listener<ArrayList<ScoreItemInfo>> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("startTime", String.valueOf(startDate));
        params.put("endTime", String.valueOf(endDate));
        // The anonymous TypeToken subclass keeps ArrayList<ScoreItemInfo> past erasure, which a
        // plain Class could not describe. The other list helpers use the same pattern.
        MainApplication.getInstance().getNetworkManager().getResultClass(GetDetailListUrl, params,
                new TypeToken<ArrayList<ScoreItemInfo>>() {}.getType(), listener, null);
    }

    public static void getStarList(Response.Listener<ArrayList<StarItemBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        // No page index is sent, only pageSize 1000, so one call asks for up to 1000 entries and
        // nothing fetches beyond them.
        params.put("pageSize", "1000");
        MainApplication.getInstance().getNetworkManager().getResultClass(GetStarListUrl, params,
                new TypeToken<ArrayList<StarItemBean>>() {}.getType(), listener, errorListener);
    }


    /**
     * Sends the same parameters as getStarList and decodes the same element type; only the
     * endpoint differs.
     */
    public static void getStarRankList(Response.Listener<ArrayList<StarItemBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("pageSize", "1000");
        MainApplication.getInstance().getNetworkManager().getResultClass(GetStarRankUrl, params,
                new TypeToken<ArrayList<StarItemBean>>() {}.getType(), listener, errorListener);
    }


    /**
     * Uses the Class overload without a parameter map but with an error listener.
     */
    public static void getLiveList(Response.Listener<LiveListBean> listener, Response.ErrorListener errorListener) {
        MainApplication.getInstance().getNetworkManager().getResultClass(GetLiveListUrl, LiveListBean.class, listener, errorListener);
    }


    /**
     * key is sent verbatim as "name", so an empty or null key is passed on unchanged.
     */
    public static void searchGroupList(String key, Response.Listener<ArrayList<GroupInfoBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("name", key);
        MainApplication.getInstance().getNetworkManager().getResultClass(GetSearchListUrl, params,
                new TypeToken<ArrayList<GroupInfoBean>>() {}.getType(), listener, errorListener);
    }


    public static void getAllGroupList(Response.Listener<ArrayList<GroupInfoBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("pageSize", "1000");
        MainApplication.getInstance().getNetworkManager().getResultClass(GetGroupListUrl, params,
                new TypeToken<ArrayList<GroupInfoBean>>() {}.getType(), listener, errorListener);
    }


    /**
     * isFollow picks between the follow and unfollow endpoints; both receive the same single
     * groupId parameter.
     */
    public static void groupOperation(String groupId, boolean isFollow, Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        MainApplication.getInstance().getNetworkManager().getPostResultString(isFollow ? GroupFollowUrl : GroupUnFollowUrl, params, listener);
    }

    public static void getGroupScopeList(String groupId, boolean isNew, Response.Listener<ArrayList<ScopeInfoBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        // true maps to "new" and false to "better"; there is no third ordering.
        params.put("type", isNew?"new":"better");
        MainApplication.getInstance().getNetworkManager().getResultClass(GetGroupScopeListUrl, params,
                new TypeToken<ArrayList<ScopeInfoBean>>() {}.getType(), listener, errorListener);
    }

    public static void getTopicHistory(Response.Listener<ArrayList<TopicInfoBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("pageSize", "1000");
        MainApplication.getInstance().getNetworkManager().getResultClass(GetTopicHistory, params,
                new TypeToken<ArrayList<TopicInfoBean>>() {}.getType(), listener, errorListener);
    }

    /**
     * The scope id goes out as a decimal string. isPhoto true sends "PHOTO" and false sends
     * "MIXED".
     */
    public static void postGroupSave(String groupId, long scopeID, boolean isPhoto, Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("scopeId", String.valueOf(scopeID));
        params.put("scopeType", isPhoto ? "PHOTO" : "MIXED");
        MainApplication.getInstance().getNetworkManager().getPostResultString(PostGroupSave, params, listener);
    }

    /**
     * Unlike the user-bound helpers above, the user id comes from the caller rather than from the
     * preference singleton.
     */
    public static void getGroupFollowList(long userId, Response.Listener<ArrayList<GroupInfoBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("pageSize", "1000");
        params.put("userId", String.valueOf(userId));
        MainApplication.getInstance().getNetworkManager().getResultClass(GetGroupFollow, params,
                new TypeToken<ArrayList<GroupInfoBean>>() {}.getType(), listener, errorListener);
    }

    /**
     * featureId is combined with the same fixed pageSize of 1000 used by the other list calls.
     */
    public static void getFeatureList(long featureId, Response.Listener<ArrayList<ScopeInfoBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("pageSize", "1000");
        params.put("featureId", String.valueOf(featureId));
        MainApplication.getInstance().getNetworkManager().getResultClass(GetFeatureList, params,
                new TypeToken<ArrayList<ScopeInfoBean>>() {}.getType(), listener, errorListener);
    }

    /**
     * Sends no parameter map and no user fields, using the two-argument POST overload.
     */
    public static void postFollowTime(Response.Listener<String> listener) {
        MainApplication.getInstance().getNetworkManager().getPostResultString(PostTimeUrl, listener);
    }

    /**
     * Shares GetJsonUrl with the two data-set helpers above. Here the "gobuy" reply is decoded
     * into a GoBuyBean list instead of being returned as a string.
     */
    public static void getGoBuyList(Response.Listener<ArrayList<GoBuyBean>> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("name", "gobuy");
        MainApplication.getInstance().getNetworkManager().getResultClass(GetJsonUrl, params,
                new TypeToken<ArrayList<GoBuyBean>>() {}.getType(), listener, errorListener);
    }
}
