/*
 * Holds the program's shared constants: string keys, integer codes, negative sentinel ids, image
 * sizes, host names and two map zoom pairs, with no methods and no state. Every field is public
 * static final and set from a constant expression, so javac copies each value into the classes
 * that read it, and changing one means recompiling every class that uses it. Many keys repeat the
 * same string under different names, such as "UserId", "MediaUrl", "EventId" and "AvatarUrl".
 * Those constants therefore name one entry in any single map or bundle. What gets stored is the
 * string value, not the constant's name.
 */
package com.jalnotix.utils;

/**
 * No constructor is declared, so javac supplies a public no-argument one; no member depends on an
 * instance, and every member is reached through the class name.
 */
public class ScopeConstants {
	/**
	 * DEBUG and LOG are compile-time false, so an if statement testing either is legal Java whose
	 * body javac may leave out; turning one on takes effect only after every class that tests it
	 * is recompiled.
	 */
	public static final boolean DEBUG = false;

    public static final boolean LOG = false;

    /**
     * Like DEBUG, this flag is fixed at build time, and nothing in this class reads it, so any
     * effect it has lies in the classes that test it.
     */
    public static final boolean SIMULATE_IN_CHINA = false;

    /**
     * Both values equal the field names OAuth 2.0 defines for a token response, where expires_in
     * is a count of seconds.
     */
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String TOKEN_EXPIRES_IN = "expires_in";

	// sign-in types
	public static final int Login_WeChat = 1;
	public static final int Login_Sina = 2;
	public static final int Login_QQ = 3;
	/**
	 * The four sign-in codes run 1 through 4 with no gaps or repeats, so any int outside 1..4
	 * matches none of them.
	 */
	public static final int Login_XiaoMi = 4;
	
	/**
	 * 1000 lies outside the 1..4 sign-in range and above every _REQUEST code below, the largest of
	 * which is 210, so it compares unequal to all of them.
	 */
	public static final int Mail_Tack_Picture = 1000;

	public static final String PREFS_NAME = "JalnoTixPrefsFile";
	public static final String JALNOTIX_PREFS_IS_PRELOAD_SUCCESS = "IsPreloadSuccess";

	/**
	 * Every missing-id sentinel is negative, so none equals an id of zero or more. The user
	 * sentinels differ: a missing own-user id is -1 and a missing other-user id is -10, so a test
	 * against one never accepts the other. The scope sentinel also uses -10.
	 */
	public static final long DEFAULT_MISSING_MY_USER_ID = -1;
	public static final long DEFAULT_MISSING_USER_ID = -10;
	public static final long DEFAULT_MISSING_SCOPE_ID = -10;
    /**
     * The media, object and add-media-button ids are all -1. A test such as id ==
     * DEFAULT_MISSING_MEDIA_ID is therefore also true for the button's id, and comparing values
     * alone cannot tell them apart.
     */
    public static final long DEFAULT_MISSING_MEDIA_ID = -1;
    public static final long DEFAULT_MISSING_OBJECT_ID = -1;
    public static final long DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID = -1;

	/**
	 * This is a plain int limit of 1024; nothing here enforces it, and only code that compares
	 * lengths against it does.
	 */
	public static final int DB_MEDIA_DESCRIPTION_LENGHT = 1024;

	/**
	 * Both endpoints are bare host names with no scheme or path, so a caller must add the protocol
	 * itself; the two differ in region and in top-level domain.
	 */
	public static final String JALNOTIX_GLOBAL_S3_GLOBAL_END_POINT = "s3.amazonaws.com";
	public static final String JALNOTIX_GLOBAL_S3_CN_END_POINT = "s3.cn-north-1.amazonaws.com.cn";

	/**
	 * The bucket name is all lowercase, as S3 bucket names must be.
	 */
	public static final String JALNOTIX_GLOBAL_S3_DEFAULT_BUCKET_NAME = "jalnotix";

	public static final String JALNOTIX_GLOBAL_SEARCH_TAG = "SearchTag";
	public static final String JALNOTIX_GLOBAL_SEARCH_TIME_STAMP = "SearchTimeStamp";

	public static final String JALNOTIX_GLOBAL_USER_ACCEPT_NOTIFICATION = "UserAcceptNotification";
	public static final String JALNOTIX_GLOBAL_USER_SHOW_INTRODUCTION = "UserShowIntroduction";

	/**
	 * Thumbnail and retina sizes share a 3:4 shape, since 480/640 = 0.75 and 960/1280 = 0.75. The
	 * retina pair doubles each side, which gives four times the pixels: 1,228,800 against 307,200.
	 */
	public static final int THUMBNAIL_WIDTH = 480;
	public static final int THUMBNAIL_HEIGHT = 640;
	public static final int RETINA_WIDTH = 960;
	public static final int RETINA_HEIGHT = 1280;
	public static final int COMPRESS_RATE = 100;
    /**
     * The minimum side and the maximum ratio are separate limits; 200 by 800 sits exactly at both.
     * The ratio is an int, so a caller dividing two int sides truncates: 801 / 200 is 4, the same
     * as 800 / 200.
     */
    public static final int WEB_SHARE_MEDIA_MINIMUM_DIMENSION = 200;
    public static final int WEB_SHARE_MEDIA_MAXIMUM_ASPECT_RATIO = 4;

	public static final String JALNOTIX_GLOBAL_MEDIA_ITEM = "MediaItem";
	/**
	 * This is the same string as MEDIA_SLIDE_ACTIVITY_MEDIA_DETAILS, so the two constants name one
	 * key.
	 */
	public static final String JALNOTIX_GLOBAL_MEDIA_DETAILS = "MediaDetails";
	public static final String JALNOTIX_GLOBAL_MEDIA_DETAILS_LIST = "MediaDetailsList";

	/**
	 * ScopeId and ScopeName recur as COMMON_SCOPE_ACTIVITY_SCOPE_ID and
	 * COMMON_SCOPE_ACTIVITY_SCOPE_NAME; UserName and UserId recur in the me, user and event
	 * groups.
	 */
	public static final String JALNOTIX_GLOBAL_SCOPE_ID = "ScopeId";
	public static final String JALNOTIX_GLOBAL_SCOPE_NAME = "ScopeName";
	public static final String JALNOTIX_GLOBAL_USER_NAME = "UserName";
	public static final String JALNOTIX_GLOBAL_USER_ID = "UserId";
	public static final String JALNOTIX_GLOBAL_MEDIA_ID = "MediaId";
	/**
	 * MediaUrl is also the value of ME_ACTIVITY_MEDIA_URL, MEDIA_RESCOPE_ACTIVITY_MEDIA_URL and
	 * EVENT_ACTIVITY_MEDIA_URL, so four names share one key.
	 */
	public static final String JALNOTIX_GLOBAL_MEDIA_URL = "MediaUrl";
	public static final String JALNOTIX_GLOBAL_SOURCE_MEDIA_URL = "SourceMediaUrl";
	public static final String JALNOTIX_GLOBAL_SOURCE_MEDIA_NAME = "SourceMediaName";

	/**
	 * This holds the same value as ME_ACTIVITY_USER_AVATAR.
	 */
	public static final String JALNOTIX_GLOBAL_USER_AVATAR = "UserAvatar";

	public static final String JALNOTIX_GLOBAL_SAVED_UPLOAD_IMAGE = "SavedUploadImage";
	public static final String JALNOTIX_GLOBAL_PRIVACY_POLICY_LINK = "http://www.app.example/privacy.aspx";
	public static final String JALNOTIX_GLOBAL_TERMS_LINK = "http://www.app.example/service.aspx";
	public static final String JALNOTIX_GLOBAL_FAQ_LINK = "http://www.app.example/faq.aspx";
	public static final String JALNOTIX_GLOBAL_MAILTO = "mailto:support@app.example";

	/**
	 * Each int named with _REQUEST here has its own value: 9, 10, 20 and then steps of ten up to
	 * 210, plus 81. An int compared against them therefore matches at most one, and a new request
	 * code has to stay unequal to all of these.
	 */
	public static final int WEIBO_LOGIN_ACTIVITY_REQUEST = 180;
	public static final String WEIBO_LOGIN_ACTIVITY_SUCCESS_RESULT = "WeiboLoginActivitySuccessResult";
	public static final int TWITTER_LOGIN_ACTIVITY_REQUEST = 170;
	public static final String TWITTER_LOGIN_ACTIVITY_SUCCESS_RESULT = "TwitterLoginActivitySuccessResult";
	public static final int FACEBOOK_LOGIN_ACTIVITY_REQUEST = 160;
	public static final String FACEBOOK_LOGIN_ACTIVITY_SUCCESS_RESULT = "FacebookLoginActivitySuccessResult";
	public static final int QQ_LOGIN_ACTIVITY_REQUEST = 200;
	public static final String QQ_LOGIN_ACTIVITY_SUCCESS_RESULT = "QQLoginActivitySuccessResult";
	public static final int WECHAT_LOGIN_ACTIVITY_REQUEST = 190;
	public static final String WECHAT_LOGIN_ACTIVITY_SUCCESS_RESULT = "WechatLoginActivitySuccessResult";

    /**
     * 210 is the highest request code in the class, and the two result keys beside it use
     * different strings, so country id and country code stay separate entries.
     */
    public static final int PHONE_REGISTER_COUNTRY_PAGE_ACTIVITY_REQUEST = 210;
    public static final String PHONE_REGISTER_COUNTRY_PAGE_ACTIVITY_COUNTRY_ID_RESULT = "PhoneRegisterCountryIdResult";
    public static final String PHONE_REGISTER_COUNTRY_PAGE_ACTIVITY_COUNTRY_CODE_RESULT = "PhoneRegisterCountryCodeResult";

	/**
	 * The four list keys all have distinct values, so one container can hold all four lists at
	 * once without overwriting.
	 */
	public static final String UPLOAD_MEDIA_SERVICE_MEDIA_UPLOAD_LIST = "MediaUploadList";
	public static final String UPLOAD_MEDIA_SERVICE_WEB_MEDIA_UPLOAD_LIST = "WebMediaUploadList";
	public static final String UPLOAD_MEDIA_SERVICE_MEDIA_UPLOAD_SHARE_LIST = "MediaUploadShareList";
    public static final String UPLOAD_MEDIA_SERVICE_AVATAR_UPLOAD_LIST = "AvatarUploadList";

	public static final String UPLOAD_MEDIA_SERVICE_MEDIA_UPLOAD_ITEM = "MediaUploadItem";

	/**
	 * The value's first character is a tab, which is part of the key, so a lookup must use this
	 * constant rather than a typed-out literal without the tab.
	 */
	public static final String UPLOAD_MEDIA_SERVICE_MEDIA_UPLOAD_VIDEO = "\tUploadVideo";

	/**
	 * These three values are full dotted strings rather than short keys; a receiver matching on
	 * the action has to use the identical string, since it is compared as a whole.
	 */
	public static final String UPLOAD_MEDIA_BROADCAST_ACTION = "com.jalnotix.android.uploadmediaservice.BROADCAST";

	public static final String UPLOAD_MEDIA_EXTENDED_DATA_STATUS = "com.jalnotix.android.uploadmediaservice.STATUS";
	public static final String UPLOAD_MEDIA_EXTENDED_DATA_UPLOADED_ITEM = "com.jalnotix.android.uploadmediaservice.UPLOADED.ITEM";

	/**
	 * MyAvatarUrl here is also the value of MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT_MYAVATAR.
	 */
	public static final String COMMON_MY_USER_ID = "MyUserId";
	public static final String COMMON_MY_MEDIA_URL = "MyMediaUrl";
	public static final String COMMON_MY_AVATAR_URL = "MyAvatarUrl";

	/**
	 * ScopeCoverImage, ScopeName and ScopeId in this group duplicate
	 * JALNOTIX_GLOBAL_SCOPE_COVER_IMAGE, JALNOTIX_GLOBAL_SCOPE_NAME and JALNOTIX_GLOBAL_SCOPE_ID.
	 */
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_COVER_IMAGE = "ScopeCoverImage";
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_NAME = "ScopeName";
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_DESCRIPTION = "ScopeDescription";
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_OWNER_NAME = "ScopeOwnerName";
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_SHARE_COUNT = "ScopeShareCount";
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_FORUM_COMMENTS_COUNT = "ScopeForumCommentCount";
	public static final String COMMON_SCOPE_ACTIVITY_SCOPE_ID = "ScopeId";

	/**
	 * This key has the same value as JALNOTIX_GLOBAL_USER_ID, ME_ACTIVITY_USER_ID and
	 * EVENT_ACTIVITY_USER_ID. The same holds for the "UserName", "MediaUrl" and "EventId" groups.
	 */
	public static final String COMMON_USER_ACTIVITY_USER_ID = "UserId";

	public static final String SINGLE_MEDIA_ACTIVITY_MEDIA_REMOVED = "RemovedMedia";
	public static final String SINGLE_MEDIA_ACTIVITY_MEDIA_REMOVE_RESULT = "SingleMediaActivityMediaRemoveResult";

	/**
	 * The create and update request codes, 9 and 10, are the only single-digit request codes.
	 * Create, delete and update results use three different strings.
	 */
	public static final String SCOPE_MINE_CREATE_ACTIVITY_SCOPE_CREATE_RESULT = "CreateScope";
	public static final int SCOPE_MINE_CREATE_ACTIVITY_SCOPE_CREATE_REQUEST = 9;
	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_DELETE_RESULT = "DeleteScope";
	public static final int SCOPE_MINE_EDIT_ACTIVITY_SCOPE_UPDATE_REQUEST = 10;
	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_UPDATE_RESULT = "UpdateScope";
	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_USER_INVITED_LIST = "UsersInvitedList";
	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_USER_INVITED_RESULT = "UsersInvitedResult";


	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_CHANGE_COVER_PHOTO_RESULT = "ScopeChangeCoverPhotoResult";
	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_ADJUST_LOCATION_RESULT = "AdjustLocationResult";
	public static final String SCOPE_MINE_EDIT_ACTIVITY_SCOPE_CURATE_PHOTO_RESULT = "ScopeCuratePhotoResutl";
	
	
	
	public static final int SCOPE_MINE_UPLOAD_MEDIA_ACTIVITY_REQUEST = 30;
	
	public static final int SELECT_MEDIA_TO_BE_UPLOADED_ACTIVITY_REQUEST = 40;
	
	/**
	 * This code is 20 even though it is declared after 30 and 40; declaration order means nothing,
	 * and only the values matter.
	 */
	public static final int SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_REQUEST = 20;
	
	/**
	 * Invited, removed and cancelled each have an id-list key and a result key, six distinct
	 * strings that also differ from UsersInvitedList and UsersInvitedResult above.
	 */
	public static final String SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_USER_INVITED = "UsersInvitedIds";
	public static final String SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_USER_INVITED_RESULT = "UsersInvited";
	
	public static final String SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_USER_REMOVED = "UsersRemovedIds";
	public static final String SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_USER_REMOVED_RESULT = "UsersRemoved";
	
	public static final String SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_INVITATION_CANCELLED_ID = "InvitationCancelledIds";
	public static final String SCOPE_MINE_MANAGE_MEMBERS_ACTIVITY_INVITATION_CANCELLED_RESULT = "InvitationCancelled";
	

	public static final String SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATED = "UpdatedMedia";
	public static final String SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_RESULT = "SingleMediaActivityMediaUpdateResult";
	public static final int SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST = 110;

	public static final String SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_SCOPE_RESULT = "SingleMediaActivityMediaUpdateScopeResult";


	/**
	 * EditMediaDetails is also the value of SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_MEDIA_DETAILS,
	 * so both constants name one key.
	 */
	public static final String SINGLE_MEDIA_EDIT_ACTIVITY_MEDIA_DETAILS = "EditMediaDetails";
	public static final String SINGLE_MEDIA_EDIT_ACTIVITY_MEDIA_POSITION = "EditMediaPosition";
	public static final String SINGLE_MEDIA_EDIT_ACTIVITY_MEDIA_DELETED = "EditMediaDeleted";
	public static final String SINGLE_MEDIA_EDIT_ACTIVITY_RESULT = "SingleMediaEditActivityResult";
	public static final int SINGLE_MEDIA_EDIT_ACTIVITY_REQUEST = 120;

	public static final String SCOPE_USER_EDIT_PROFILE_ACTIVITY_TAKE_PHOTO = "TakePhotoForAvatar";
	public static final String SCOPE_USER_EDIT_PROFILE_ACTIVITY_CHANGE_AVATAR_RESULT = "ScopeUserEditProfileActivityChangeAvatarResult";
	public static final String SCOPE_USER_EDIT_PROFILE_ACTIVITY_CHANGE_NAME_RESULT = "ScopeUserEditProfileActivityChangeNameResult";
	public static final int SCOPE_USER_EDIT_PROFILE_ACTIVITY_UPDATE_REQUEST = 140;
	/**
	 * Like the upload broadcast action, this is a full dotted string that a receiver must match
	 * exactly.
	 */
	public static final String CHANGE_AVATAR_BROADCAST_ACTION = "com.jalnotix.android.changeAvatar.BROADCAST";
	
	public static final String SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_MEDIA_DESC = "SingleMediaDesc";
	public static final String SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_MEDIA_DETAILS = "EditMediaDetails";
	public static final String SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_RESULT = "SingleMediaEditDescActivityResult";
	public static final int SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_REQUEST = 130;
	
	/**
	 * The count keys here are unique, while UserName, UserId, UserAvatar and MediaUrl in this
	 * group repeat values from the global group.
	 */
	public static final String ME_ACTIVITY_EVENT_COUNT = "EventCount";
    public static final String ME_ACTIVITY_PHOTO_COUNT = "PhotoCount";
    public static final String ME_ACTIVITY_FOLLOWER_COUNT = "FollowerCount";
    public static final String ME_ACTIVITY_FOLLOWING_COUNT = "FollowingCount";
    public static final String ME_ACTIVITY_USER_NAME = "UserName";
    public static final String ME_ACTIVITY_USER_ID = "UserId";
    public static final String ME_ACTIVITY_USER_AVATAR = "UserAvatar";
	public static final String ME_ACTIVITY_MEDIA_URL = "MediaUrl";

	
	/**
	 * Each count update has its own result key, so several can be set side by side, and all of
	 * them share the single request code 150.
	 */
	public static final String ME_ACTIVITY_STAT_COUNT_CHANGED = "StatCountChanged";
	public static final String ME_ACTIVITY_STAT_FAVORITE_COUNT_UPDATE_RESULT = "FavoriteCountUpdateResult";
	
	public static final String ME_ACTIVITY_STAT_FOLLOW_COUNT_UPDATE_RESULT = "FollowCountUpdateResult";
	public static final String ME_ACTIVITY_STAT_FOLLOWING_COUNT_UPDATE_RESULT = "FollowingCountUpdateResult";
	
	public static final String ME_ACTIVITY_STAT_PHOTOS_COUNT_UPDATE_RESULT = "PhotosCountUpdateResult";
	public static final int ME_ACTIVITY_STAT_COUNT_UPDATE_REQUEST = 150;
	
	/**
	 * The result, position and count keys are distinct strings; RescopeCount is also the value of
	 * MEDIA_SLIDE_ACTIVITY_MEDIA_RESCOPE_COUNT.
	 */
	public static final String RESCOPE_ACTIVITY_RESULT = "ResultActivityResult";
	public static final String RESCOPE_ACTIVITY_RESCOPE_MEDIA_POSITION = "RescopeMediaPosition";
	public static final String RESCOPE_ACTIVITY_RESCOPE_COUNT = "RescopeCount";
	public static final int RESCOPE_ACTIVITY_REQUEST = 100;
	public static final String MEDIA_RESCOPE_ACTIVITY_MEDIA_URL = "MediaUrl";

	
	/**
	 * CommentCount repeats as MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT_COUNT.
	 */
	public static final String COMMENT_ACTIVITY_RECENT_COMMENTS = "RecentComments";
    public static final String COMMENT_ACTIVITY_COMMENT_COUNT = "CommentCount";
    public static final String COMMENT_ACTIVITY_COMMENT_MEDIA_POSITION = "CommentMediaPosition";
    public static final String COMMENT_ACTIVITY_RESULT = "CommentActivityResult";
	public static final int COMMENT_ACTIVITY_REQUEST = 90;

	/**
	 * Position and MediaPosition are separate keys, so both can be set without one overwriting the
	 * other.
	 */
	public static final String MEDIA_SLIDE_ACTIVITY_POSITION = "Position";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_POSITION = "MediaPosition";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_DETAILS = "MediaDetails";
	public static final String MEDIA_SLIDE_ACTIVITY_GET_MEDIA_PARAM = "GetMediaParam";

	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT = "Comment";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENTER = "Commenter";
	/**
	 * AvatarUrl is the value of the commenter, liker and rescoper avatar keys alike, so in any one
	 * container only one of the three can be held at a time.
	 */
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENTER_AVATAR = "AvatarUrl";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT_COUNT = "CommentCount";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT_MYAVATAR = "MyAvatarUrl";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT_MYNAME = "MyName";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_COMMENT_SHOW_SOFTKEYBOARD = "showSoftKeyboard";

	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_LIKER = "Liker";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_LIKER_AVATAR = "AvatarUrl";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_LIKER_IDS = "LikerIds";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_LIKE_COUNT = "LikeCount";

	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_RESCOPER = "Rescoper";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_RESCOPER_AVATAR = "AvatarUrl";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_RESCOPER_IDS = "LikerIds";
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_RESCOPE_COUNT = "RescopeCount";

	/**
	 * The value is ScopeUserId rather than UserId, so it does not collide with the many user-id
	 * keys.
	 */
	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_USER_ID = "ScopeUserId";

	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_DETAILS_SERIALIZED = "MediaDetailsSerialized";

	public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_ITEM_LIST = "MediaItemList";

    /**
     * Current page, loaded page and page size are three separate keys that can be set together.
     */
    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_DETAILS_CURRENT_PAGE = "MediaDetailsCurrentPage";
    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_DETAILS_LOADED_PAGE = "MediaDetailsLoadedPage";

    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_DETAILS_PAGE_SIZE = "MediaDetailsPageSize";
    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_FIlE_LIST = "MediaFilePathList";
    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_FIlE_PATH = "MediaFilePath";
    public static final String MEDIA_SLIDE_ACTIVITY_OPERATION_TYPE = "SingleeMediaOperationType";
    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_SEARCH_ID = "MediaSearchId";

	public static final String JALNOTIX_GLOBAL_USER = "User";
	public static final String JALNOTIX_GLOBAL_SCOPE = "Scope";


	public static final String JALNOTIX_GLOBAL_USER_SIGN = "UserSign";

	public static final String JALNOTIX_GLOBAL_USER_VERSION_CODE = "UserVersionCode";
    public static final String JALNOTIX_GLOBAL_USER_LANGUAGE_TYPE_NAME = "UserLanguageTypeName";

    public static final String JALNOTIX_GLOBAL_LOGIN_OFFSET = "LoginOffset";
	/**
	 * Device and network locations use separate latitude, longitude and address keys, six strings
	 * in all, so both can be stored side by side.
	 */
	public static final String JALNOTIX_GLOBAL_USER_LOCATION_LATITUDE = "UserLocationLatitude";
	public static final String JALNOTIX_GLOBAL_USER_LOCATION_LONGITUDE = "UserLocationLongitude";
	public static final String JALNOTIX_GLOBAL_USER_LOCATION_ADDRESS = "UserLocationAddress";

	public static final String JALNOTIX_GLOBAL_USER_NETWORK_LOCATION_LATITUDE = "UserNetworkLocationLatitude";
	public static final String JALNOTIX_GLOBAL_USER_NETWORK_LOCATION_LONGITUDE = "UserNetworkLocationLongitude";
	public static final String JALNOTIX_GLOBAL_USER_NETWORK_LOCATION_ADDRESS = "UserNetworkLocationAddress";
	
	public static final String JALNOTIX_GLOBAL_USER_CURRENT_COUNTRY_CODE = "UserCurrentCountryCode";
	
	/**
	 * These are the same strings as SEARCH_MEDIA_BY_LOCATION_ACTIVITY_LATITUDE and
	 * SEARCH_MEDIA_BY_LOCATION_ACTIVITY_LONGITUDE, so either pair addresses the same entries.
	 */
	public static final String EVENT_ACTIVITY_USER_LOCATION_LONGITUDE = "Longitude";
	public static final String EVENT_ACTIVITY_USER_LOCATION_LATITUDE = "Latitude";

    public static final String JALNOTIX_GLOBAL_NEXT_ID = "NextId";
    public static final String JALNOTIX_GLOBAL_NEXT_INDEX = "NextIndex";

    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_SCOPE_ID_ARRAY = "MediaScopeIdArray";
    public static final String MEDIA_SLIDE_ACTIVITY_MEDIA_SCOPE_ID = "MediaScopeId";

    public static final String JALNOTIX_GLOBAL_SCOPE_COVER_IMAGE = "ScopeCoverImage";


    public static final String SEARCH_MEDIA_BY_LOCATION_ACTIVITY_LATITUDE = "Latitude";
    public static final String SEARCH_MEDIA_BY_LOCATION_ACTIVITY_LONGITUDE = "Longitude";
    public static final String SEARCH_MEDIA_BY_LOCATION_ACTIVITY_RADIUS = "Radius";
    public static final String SEARCH_MEDIA_BY_LOCATION_ACTIVITY_HAS_CLUSTER = "HasCluster";
    public static final String SEARCH_MEDIA_BY_LOCATION_ACTIVITY_CLUSTER = "Cluster";


    public static final String MAP_SEARCH_PHOTO_CLUSTER_SERIALIZE_FILE_NAME = "PhotoClusterSerialize";


    public static final String JALNOTIX_GLOBAL_EVENT = "Event";

    public static final String EVENT_ACTIVITY_MEDIA_URL = "MediaUrl";
    public static final String EVENT_ACTIVITY_USER_ID = "UserId";

    /**
     * EventId is the value of four constants here: this one, the cover-list id, the get-media id
     * and the all-medium id.
     */
    public static final String EVENT_EDIT_ACTIVITY_EVENT_ID = "EventId";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT = "EventActivitySaveResult";
    /**
     * The event request codes are 50, 60, 70, 80 and 81; 80 and 81, like 9 and 10, are the only
     * consecutive request codes in the class.
     */
    public static final int EVENT_EDIT_ACTIVITY_REQUEST = 50;

    public static final String EVENT_SET_COVER_LIST_MEDIA_ACTIVITY_EVENT_ID = "EventId";
    public static final String EVENT_SET_COVER_LIST_MEDIA_ACTIVITY_RESULT = "EventSetcoverListMediaActivityResult";
    public static final String EVENT_SET_COVER_LIST_MEDIA_ACTIVITY_MEDIA_FOLDER_NAME = "EventSetcoverListMediaActivityMediaFolderName";
    public static final String EVENT_SET_COVER_LIST_MEDIA_ACTIVITY_MEDIA_IN_FOLDER = "EventSetcoverListMediaActivityMediaInFolder";
    public static final String EVENT_SET_COVER_LIST_MEDIA_ACTIVITY_COVER_URL = "EventSetcoverListMediaActivityCoverUrl";
    public static final int EVENT_SET_COVER_LIST_MEDIA_ACTIVITY_REQUEST = 70;

    public static final String EVENT_SET_COVER_ACTIVITY_RESULT = "EventSetcoverActivityResult";
    public static final String EVENT_SET_COVER_ACTIVITY_EVENT_ID = "EventSetCoverEventId";
    public static final String EVENT_SET_COVER_ACTIVITY_IMAGE_PATH = "EventCoverImagePath";
    public static final int EVENT_SET_COVER_ACTIVITY_REQUEST = 80;

    public static final String SCOPE_CROP_COVER_ACTIVITY_RESULT = "EventCropCoverActivityResult";
    public static final int SCOPE_CROP_COVER_ACTIVITY_REQUEST = 81;

    public static final String CAMERA_ACTIVITY_MEDIA_TO_BE_UPLOADED = "MediaToBeUploaded";

    public static final String IN_CAMERA_SELECT_MEDIA_TO_BE_UPLOADED_ACTIVITY_RESULT = "InCameraSelectMediaResult";
    public static final String EVENT_GET_MEDIA_ACTIVITY_EVENT_ID = "EventId";
    public static final String EVENT_GET_MEDIA_ACTIVITY_EVENT_TITLE = "EventTitle";

    public static final String EVENT_SET_COVER_LIST_ALL_MEDIUM_ACTIVITY_EVENT_ID = "EventId";
    public static final String EVENT_SET_COVER_LIST_ALL_MEDIUM_ACTIVITY_RESULT = "EventSetcoverListAllMediumActivityResult";
    public static final int EVENT_SET_COVER_LIST_ALL_MEDIUM_ACTIVITY_REQUEST = 60;

    public static final String JALNOTIX_GLOBAL_CAMERA_LAST_UPLOAD_SCOPE_ID = "CameraLastUploadId";
    public static final String JALNOTIX_GLOBAL_CAMERA_SCOPE_CHILD_WIDTH = "CameraScopeChildWidth";

    public static final String JALNOTIX_GLOBAL_FEED = "Feed";
    public static final String JALNOTIX_GLOBAL_Notification = "Notification";

    public static final String JALNOTIX_GLOBAL_HASHTAG = "Hashtag";

    public static final String JALNOTIX_GLOBAL_EVENT_ITEM = "EventItem";

    public static final String INSTAGRAM_AUTH_URL = "INSTAGRAM_AUTH_URL";


    /**
     * The nine save-result keys cover one event field each, and all start with EventSaveResult, so
     * they stay apart from the other event keys.
     */
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_ID = "EventSaveResultEventId";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_ADDR = "EventSaveResultAddress";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_LAT = "EventSaveResultLat";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_LNG = "EventSaveResultLng";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_STARTTIME = "EventSaveResultStartTime";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_ENDTIME = "EventSaveResultEndTime";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_RADIUS = "EventSaveResultRaius";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_DESC = "EventSaveResultDesc";
    public static final String EVENT_EDIT_ACTIVITY_SAVE_RESULT_EVENT_CAPTION = "EventSaveResultCaption";


    public static final String JALNOTIX_GLOBAL_TIMESTAMP = "TimeStamp";

    /**
     * The feature ids 30, 3, 25, 26, 10 and 6 are longs and all distinct. The -1 entry below
     * equals several missing-id sentinels, so a feature item id of -1 cannot be told from them by
     * value.
     */
    public static final long JALNOTIX_GLOBAL_FEATURE_BANNER_ID = 30;
    public static final long JALNOTIX_GLOBAL_FEATURE_FEATURED_SCOPE_ID = 3;
    public static final long JALNOTIX_GLOBAL_FEATURE_UPCOMING_EVENT_ID = 25;
    public static final long JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID = 26;
    public static final long JALNOTIX_GLOBAL_FEATURE_HAPPENING_NOW_ID = 10;
    public static final long JALNOTIX_GLOBAL_FEATURE_MOST_ACTIVE_USER_ID = 6;
    public static final long JALNOTIX_GLOBAL_FAKE_FEATURE_ITEM_PHOTO_NEAR_YOU_ID = -1;

    public static final String JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_URL = "https://s3.amazonaws.com/jalnotix1/0cover/photonearby.png";


    public static final String JALNOTIX_GLOBAL_FEATURE_ID = "FeatureId";
    public static final String JALNOTIX_GLOBAL_FEATURE_ITEM_ID = "FeatureItemId";
    public static final String JALNOTIX_GLOBAL_FEATURE_ITEM = "FeatureItem";


    public static final String JALNOTIX_GLOBAL_FORWARD_TRANSITION = "ForwardTransition";
    public static final String JALNOTIX_GLOBAL_BACKWARD_TRANSITION = "BackwardTransition";

    public static final String JALNOTIX_GLOBAL_SCOPE_UPLOAD_TYPE = "ScopeUploadType";
    public static final String JALNOTIX_GLOBAL_SCOPE_LOCATION_OPERATION_TYPE = "ScopeLocationOperationType";

    public static final String JALNOTIX_GLOBAL_SCOPE_SHARE_TYPE = "ScopeShareType";

    public static final String JALNOTIX_GLOBAL_REPORTER_KEY = "REPORTER";
    public static final String JALNOTIX_GLOBAL_GCM_NOTIFICATION_BROADCAST_ACTION = "GCMNotification";
    public static final String JALNOTIX_GLOBAL_GCM_NOTIFICATION_BUNDLE = "GCMNotificationBundle";
    public static final String JALNOTIX_GLOBAL_CURRENT_SELECTED_CONTROL_BUTTON = "CurrentSelectedControlButton";

    public static final String JALNOTIX_GLOBAL_FEATURE_MEDIA_BY_LOCAION = "FeatureMediaByLoation";

    public static final String JALNOTIX_GLOBAL_SOCIAL_MEDIA_LINKED_ACCOUNT_JSON_ARRAY = "SocialMediaLinkedAccountJsonArray";

    public static final String JALNOTIX_FACEBOOK_APPLINK = "https://fb.me/YOUR_APP_LINK_ID";

    public static final String JALNOTIX_FACEBOOK_PreviewImageUrl = "https://lh4.ggpht.com/d-UkrYIBNnMamJnQ3ZTAsuOP7JqMXxkTxb6fHLfZGX9lLD3RhKNWDSkKiN-z_hrMBjtA=w300";

    public static final String JALNOTIX_GLOBAL_WEB_SHARE_MEDIA = "WebShareMedia";


    /**
     * The seven focus-mode strings each join the focus_mode_ prefix to a lowercase mode word, and
     * all seven differ, so a match selects exactly one.
     */
    public static final String CAMERA_FOCUS_MODE_AUTO = "focus_mode_auto";
    public static final String CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE = "focus_mode_continuous_picture";
    public static final String CAMERA_FOCUS_MODE_CONTINUOUS_VIDEO = "focus_mode_continuous_video";
    public static final String CAMERA_FOCUS_MODE_EDOF = "focus_mode_edof";
    public static final String CAMERA_FOCUS_MODE_FIXED = "focus_mode_fixed";
    public static final String CAMERA_FOCUS_MODE_INFINITY = "focus_mode_infinity";
    public static final String CAMERA_FOCUS_MODE_MACRO = "focus_mode_macro";

    /**
     * The zoom values are floats written as int literals and widened at compile time. Both map
     * pairs start at 13 and differ only in their zoomed-out level, 1 against 3.
     */
    public static final float MAP_ZOOM = 13;
    public static final float MAP_ZOOM_OUT = 1;

    public static final float BAIDU_MAP_ZOOM = 13;
    public static final float BAIDU_MAP_ZOOM_OUT = 3;

}
