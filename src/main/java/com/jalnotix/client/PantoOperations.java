package com.jalnotix.client;

import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.CurateMediaItem;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Invitation;
import com.jalnotix.shared.dto.NewsInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.PlatformType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ScopeTemplate;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.shared.dto.Settings;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.TextImage;
import com.jalnotix.shared.dto.UploadScope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.shared.dto.Version;
import com.jalnotix.shared.request.RequestResponse;
import com.jalnotix.shared.request.ScopeInvitationRequest;
import com.jalnotix.shared.response.FoundResponse;
import com.jalnotix.shared.response.HomePageResponse;
import com.jalnotix.shared.response.NoticeCountResponse;
import com.jalnotix.shared.response.QiNiuResponse;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.shared.response.TopicResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.social.oauth2.AccessGrant;

/**
 * Contract for every call the client makes to the server: account and session, scopes, media,
 * comments, follows, search, invitations, notifications and news. Members written with public and
 * those written without it are the same, because interface methods are implicitly public and
 * abstract.
 */
public interface PantoOperations {
    /**
     * Checks for new versions of app.
     * @return list of versions
     */
    List<Version> checkUpdates(String channel, PlatformType platform);

    /**
     * Logs out of current session.
     */
    boolean logout();

    /**
     * Gets the current user's information.
     * @return user information
     * @throws PantoClientException if it fails to retrieve user's information
     */
    User currentUser() throws PantoClientException;

    /**
     * Gets qiniu upload token
     * @return QiNiuResponse
     * @throws PantoClientException
     */
    public QiNiuResponse getQiNiuToken() throws PantoClientException;

    /**
     * Updates user name.
     * @throws PantoClientException
     */
    public boolean updateName(String name) throws PantoClientException;

    /**
     * Updates user's signature.
     * @throws PantoClientException
     */
    public boolean updateSignature(String signature) throws PantoClientException;

    /**
     * Updates user's settings.
     * @throws PantoClientException
     */
    public boolean updateSettings(Settings settings) throws PantoClientException;

    /**
     * Sets user's avatar.
     * @throws PantoClientException
     */
    boolean setAvatar(String avatarUri) throws PantoClientException;

    /**
     * Gets a user by id.
     * @param userId user's id
     * @return user
     * @throws PantoClientException if it fails to retrieve user's information
     */
    User user(Long userId) throws PantoClientException;

    /**
     * Gets user's home page data
     * @return HomePageResponse
     * @throws PantoClientException if it fails to retrieve user's information
     */
    HomePageResponse getHomePageData() throws PantoClientException;


    /**
     * Gets user's Found page data
     * @return FoundResponse
     * @throws PantoClientException if it fails to retrieve user's information
     */
    FoundResponse getFoundData() throws PantoClientException;


    /**
     * Changes a guest user to modern user.
     */
    AccessGrant guestUpgrade(String username, String password, String nickname, String referralCode) throws PantoClientException;

    /**
     * Changes a guest user to modern user with the openId and token.
     */
    AccessGrant guestUpgradeWithToken(String username, String password, String nickname, ServiceProvider provider, String token, String openId) throws PantoClientException;

    /**
     * As a guest user or not-logged-in user, gets this app's default scopes.
     * @return scope list
     * @throws PantoClientException if it fails to retrieve scopes
     */
    List<Scope> getFavoriteScopes(Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets favorite scopes of user
     * @param offset
     * @param limit
     * @return
     * @throws PantoClientException
     */
    List<Scope> getUserFavoriteScopes(Long userId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets user's public medias.
     * @return image list
     * @throws PantoClientException if it fails to retrieve medias
     */
    List<ImageInfo> getUserPublicPhotos(Long userId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets scope information.
     * @param scopeId scope's id
     * @return scope
     * @throws PantoClientException if it fails to retrieve scope
     */
    Scope getScope(Long scopeId) throws PantoClientException;

    /**
     * Updates scope source type
     * @param scopeId
     * @param sourceType
     * @return
     * @throws PantoClientException
     */
    public boolean updateScopeSourceType(Long scopeId, ScopeSourceType sourceType) throws PantoClientException;

    /**
     * Gets user's scopes.
     * @param offset offset of scope list
     * @param limit maximum count of result
     * @return scope list
     * @throws PantoClientException if it fails to retrieve scopes
     */
    UserScopes getScopes(Long userId, ShareType shareType, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets current user's uploaded scopes.
     * @param offset offset of scope list
     * @param limit maximum count of result
     * @return scope list
     * @throws PantoClientException
     */
    List<ScopeBase> getMyUploadScopes(Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets user's all medias
     * @param offset
     * @param limit
     * @return image list
     * @throws PantoClientException
     */
    List<ImageInfo> getMyPhotos(Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets scope comments.
     * @param scopeId scope's id
     * @param offset offset of comment list
     * @param limit maximum count of result
     * @return comment list
     * @throws PantoClientException if it fails to retrieve comments
     */
    List<Comment> getScopeComments(Long scopeId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets scope uploaded by users media
     * @param scopeId scope's id
     * @return media list
     * @throws PantoClientException if it fails to retrieve media
     */
    List<CurateMediaItem> getScopeRawMedia(Long scopeId, boolean approved, Date checkpoint, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets scope medias by user batches.
     * @param scopeId scope's id
     * @return image list
     * @throws PantoClientException if it fails to retrieve media
     */
    ScopeImageList getJalnoTix(Long scopeId, Date checkpoint, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Curates medias for scope.
     * @param updateLists user's update list
     * @param hiddenLists user's hidden list
     * @throws PantoClientException if it fails to curate media
     */
    boolean curateMediaForScope(Long scopeId, Long lastId, boolean updateLists, boolean hiddenLists) throws PantoClientException;

    /**
     * Gets scope's members.
     * @param offset offset of user list
     * @param limit maximum count of result
     * @return member list
     * @throws PantoClientException
     */
    List<ScopeUserItem> getScopeMembers(Long scopeId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Uploads image and returns image infos.
     * @param image image for upload
     * @return image for client
     * @throws PantoClientException PantoClientException if it fails to upload image
     */
    ImageInfo addMedia(Image image) throws PantoClientException;

    /**
     * Updates image and returns image infos.
     * @param image image for update
     * @return image for client
     * @throws PantoClientException PantoClientException if it fails to update image
     */
    ImageInfo updateMedia(Image image) throws PantoClientException;

    /**
     * Gets image info.
     * @param imageId image's id
     * @return image information
     * @throws PantoClientException if it fails to retrieve image's information
     */
    ImageInfo getImage(Long imageId) throws PantoClientException;

    /**
     * Like/Favorite an image.
     * @param imageId image's id
     * @return true based on result
     * @throws PantoClientException
     */
    boolean like(Long imageId) throws PantoClientException;

    /**
     * Unlike/Unfavorite an image.
     * @param imageId image's id
     * @return true based on result
     * @throws PantoClientException
     */
    boolean unlike(Long imageId, Long targetUserId) throws PantoClientException;

    /**
     * Gets comments for image.
     * @param imageId image's id
     * @return Comment List
     * @throws PantoClientException
     */
    List<Comment> getImageComments(Long imageId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Deletes image comment by user
     * @param imageId
     * @param commentId
     * @return
     * @throws PantoClientException
     */
    boolean deleteImageComment(Long imageId, Long commentId) throws PantoClientException;

    /**
     * Creates scope.
     * @param scope scope to use
     * @return scope to use and user to use
     * @throws PantoClientException if it fails to create scope
     */
    ScopeResponse createScope(Scope scope) throws PantoClientException;

    /**
     * Update scope.
     * @param scope scope to use
     * @return scope to use and user to use
     * @throws PantoClientException
     */
    ScopeResponse updateScope(Scope scope) throws PantoClientException;

    /**
     * Upload scope cover.
     * @param scopeId
     * @param bgImageId
     * @param crop_x
     * @param crop_y
     * @param crop_width
     * @param crop_height
     * @return
     * @throws PantoClientException
     */
    String updateScopeCover(Long scopeId, Long bgImageId, int crop_x, int crop_y, int crop_width, int crop_height) throws PantoClientException;

    /**
     * Upload scope cover banner.
     * @param scopeId
     * @param bgImageId
     * @param crop_x
     * @param crop_y
     * @param crop_width
     * @param crop_height
     * @return
     * @throws PantoClientException
     */
    String updateScopeCoverBanner(Long scopeId, Long bgImageId, int crop_x, int crop_y, int crop_width, int crop_height) throws PantoClientException;

    /**
     * Update scope bg images.
     * @param scopeId
     * @param images
     * @return
     * @throws PantoClientException
     */
    boolean updateScopeImage(long scopeId, List<TextImage> images) throws PantoClientException;

    /**
     * Add favorite scope
     * @param scopeId
     * @return
     * @throws PantoClientException
     */
    Scope addFavoriteScope(Long scopeId) throws PantoClientException;

    /**
     * Removes favorite scope
     * @param scopeId
     * @return
     * @throws PantoClientException
     */
    boolean removeFavoriteScope(long scopeId) throws PantoClientException;

    /**
     * Remove from heart scope
     * @param scopeId
     * @return
     * @throws PantoClientException
     */
    boolean removeHeartScope(long scopeId) throws PantoClientException;

    /**
     * Add heart scope
     * @param scopeId
     * @return
     * @throws PantoClientException
     */
    boolean addHeartScope(long scopeId) throws PantoClientException;

    /**
     * Deletes scope.
     * @param scopeId scope's id
     * @return true based on result
     * @throws PantoClientException if it fails to delete scope
     */
    boolean deleteScope(Long scopeId) throws PantoClientException;

    /**
     * Shares out a scope.
     * @param scopeId scope's id
     * @return share info
     * @throws PantoClientException
     */
    String share(Long scopeId) throws PantoClientException;

    /**
     * Reports a Media/User
     * @param targetId id of the media or user to report
     * @param reason reason for the report
     * @return
     * @throws PantoClientException
     */
    public boolean report(Long targetId, ReportReason reason) throws PantoClientException;

    /**
     * Deletes media from app that belong to user.
     * @param imageId image's id
     * @return true based on result
     * @throws PantoClientException if it fails to delete media
     */
    boolean deleteMedia(Long imageId) throws PantoClientException;

    /**
     * Gets next available medea id from server
     * @return nextId
     * @throws PantoClientException if it fails to request next media id
     */
    long getNextMediaId() throws PantoClientException;

    /**
     * Follows a user.
     * @param targetUserId user's id to follow
     * @return true based on result
     * @throws PantoClientException if it fails to follow user
     */
    boolean follow(Long targetUserId) throws PantoClientException;

    /**
     * Unfollows a user.
     * @param targetUserId user's id to unfollow
     * @return true based on result
     * @throws PantoClientException if it fails to unfollow user
     */
    boolean unfollow(Long targetUserId) throws PantoClientException;

    /**
     * Gets followers of user.
     * @param userId user's id
     * @param offset offset of image list
     * @param limit maximum count of result
     * @return follower list
     * @throws PantoClientException if it fails to retrieve followers
     */
    List<UserItemFollowInfo> getFollowersByUser(Long userId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets users followed by user.
     * @param userId user's id
     * @param offset offset of follow list
     * @param limit maximum count of result
     * @return following list
     * @throws PantoClientException if it fails to retrieve followings
     */
    List<UserItemFollowInfo> getFollowingsByUser(Long userId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets users who like the image.
     * @param imageId image's id
     * @param offset offset of user list
     * @param limit maximum count of result
     * @return liker list
     * @throws PantoClientException if it fails to retrieve likers
     */
    List<UserItemFollowInfo> getLikes(Long imageId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets scopes near user's location.
     * @param latitude user's location latitude
     * @param longitude user's location longitude
     * @return scope list
     * @throws PantoClientException if it fails to retrieve scopes
     */
    List<List<UploadScope>> getNearbyScopes(Double latitude, Double longitude) throws PantoClientException;

    /**
     * Gets image's rescopes.
     * @param imageId image's id
     * @param offset offset of user list
     * @param limit maximum count of result
     * @return rescoper list
     * @throws PantoClientException if it fails to retrieve rescopers
     */
    List<UserItemFollowInfo> getRescopes(Long imageId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Searches medias that belong to user by tag.
     * @param tag tag
     * @param checkpoint media checkpoint to a user / null to be the most recent media
     * @param offset offset of image list
     * @param limit maximum count of result
     * @return image list
     * @throws PantoClientException if it fails to search image
     */
    List<ImageInfo> searchMediaByTag(String tag, Date checkpoint, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets media for location.
     * @param latitude user's location latitude
     * @param longitude user's location longitude
     * @param radius search radius
     * @param beginDate the beginning date
     * @param endDate the ending date
     * @param checkpoint media checkpoint to a user / null to be the most recent media
     * @param currentUserId current user's id
     * @param offset offset of image list
	 * @param limit maximum count of result
 	 * @return image list
     * @throws PantoClientException if it fails to search image
     */
    List<ImageInfo> searchMediaByLocation(Double latitude, Double longitude, Double radius, Date beginDate, Date endDate, Date checkpoint, Long currentUserId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets medias of a scope around a location.
     * @param scopeId scope's id
     * @param latitude user's location latitude
     * @param longitude user's location longitude
     * @param radius search radius
     * @param checkpoint media checkpoint to a user / null to be the most recent media
     * @param offset offset of image list
     * @param limit maximum count of result
     * @return image list
     * @throws PantoClientException if it fails to search image
     */
    List<ImageInfo> searchMediaByImageLocation(Long scopeId, Double latitude, Double longitude, Double radius, Date lastDate, Date endDate, Date checkpoint, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets media of a scope's feature
     * @param scopeId scope's id
     * @param featureId feature's id
     * @param checkpoint media checkpoint to a user / null to be the most recent media
     * @param offset offset of image list
     * @param limit maximum count of result
     * @return image list
     * @throws PantoClientException if it fails to search image
     */
    List<ImageInfo> getFeatureImages(Long scopeId, Long featureId, Date checkpoint, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets media of a scope's feature by location and radius
     * @param scopeId scope's id
     * @param featureId feature's id
     * @param checkpoint media checkpoint to a user / null to be the most recent media
     * @param offset offset of image list
     * @param limit maximum count of result
     * @param latitude user's location latitude
     * @param longitude user's location longtitude
     * @param radius search radius
     * @return image list
     * @throws PantoClientException if it fails to search image
     */
    List<ImageInfo> getFeatureImages(Long scopeId, Long featureId, Date checkpoint, Integer offset, Integer limit, Double latitude, Double longitude, Double radius) throws PantoClientException;

    /**
     * Searches users by user name.
     * @param userName user name
     * @param offset offset of user list
     * @param limit maximum count of result
     * @return user list
     * @throws PantoClientException if it fails to search user
     */
    List<UserItemFollowInfo> searchUserByName(String userName, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Binds to a social account.
     *
     * @param provider social media provider
     * @param accessToken access token
     * @param openId weibo user id
     * @return bind
     */
    boolean bindAccount(ServiceProvider provider, String accessToken, String openId);

    /**
     * Unbinds from a social account.
     *
     * @param provider social media provider
     * @return bind
     */
    boolean unBindAccount(ServiceProvider provider);

    /**
     * Searches scopes by caption.
     * @param byCaption caption to search
     * @return scope list
     * @throws PantoClientException if it fails to search scopes
     */
    List<Scope> searchScopeByCaption(String byCaption, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets scoped by current location
     * @param latitude
     * @param longitude
     * @param radius
     * @param offset
     * @param limit
     * @return
     * @throws PantoClientException
     */
    List<Scope> searchScopeByLocation(Double latitude, Double longitude, Double radius, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Comments on an image.
     * @param imageId image's id
     * @param comment comment content
     * @param toUserId user's id to reply to
     * @return
     * @throws PantoClientException
     */
    long comment(Long imageId, String comment, long toUserId) throws PantoClientException;

    /**
     * Add scope comments.
     * @param scopeId scope's id
     * @param comment comments
     * @param toUserId
     * @return
     * @throws PantoClientException if it fails to add comment
     */
    long addScopeComment(Long scopeId, String comment, long toUserId) throws PantoClientException;

    /**
     * Delete scope comments.
     * @param scopeId scope's id
     * @param commentId comment id
     * @return true based on result
     * @throws PantoClientException if it fails to delete comment
     */
    boolean deleteScopeComment(Long scopeId, Long commentId) throws PantoClientException;

    /**
     * Searches users by user name related to scope
     * @param scopeId
     * @param name user name
     * @param offset offset of user list
     * @param limit maximum count of result
     * @return user list
     * @throws PantoClientException if it fails to search user
     */
    List<ScopeUserItem> findUserRelatedToScopeByName(Long scopeId, String name, Integer offset, Integer limit) throws PantoClientException;

    /**
     * Remove user from a scope.
     * @param scopeId
     * @param userId
     * @return
     * @throws PantoClientException
     */
    boolean removeUserFromScope(Long scopeId, Long userId) throws PantoClientException;

    /**
     * Add media to scope.
     * @param scopeId
     * @param mediaId
     * @return
     * @throws PantoClientException
     */
    boolean addMediaToScope(Long scopeId, Long mediaId) throws PantoClientException;

    /**
     * Remove media from scope.
     * @param scopeId
     * @param mediaId
     * @return
     * @throws PantoClientException
     */
    boolean removeMediaFromScope(Long scopeId, Long mediaId) throws PantoClientException;

    /**
     * Updates the text of a picture.
     * @param imageId
     * @param inImage
     * @return
     * @throws PantoClientException
     */
    public ImageInfo updatePictureText(long imageId, TextImage inImage) throws PantoClientException;

    /**
     * Update client token with registration id
     * @param registrationId
     */
    public boolean setRegistrationId(String registrationId) throws PantoClientException;

    /**
     * Gets scope template list
     * @return
     * @throws PantoClientException
     */
    public ArrayList<ScopeTemplate> getTemplateList() throws PantoClientException;

    /**
     * Start a change scope template task.
     * @param scopeId
     * @param templateId
     * @return
     * @throws PantoClientException
     */
    public boolean changeTemplate(long scopeId, long templateId) throws PantoClientException;

    /**
     * Gets features near a location.
     * @param latitude
     * @param longitude
     * @return
     * @throws PantoClientException
     */
    public List<Feature> getFeatures(Double latitude, Double longitude) throws PantoClientException;

    /**
     * Gets notice counts.
     * @return
     * @throws PantoClientException
     */
    NoticeCountResponse getNoticeCount() throws PantoClientException;

    /**
     * Gets notifications.
     * @param offset
     * @param limit
     * @return
     * @throws PantoClientException
     */
    List<NotificationItem> getNotifications(Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets feeds.
     * @return
     * @throws PantoClientException
     */
    List<Feed> getFeeds(Integer offset, Integer limit) throws PantoClientException;

    /**
     * Gets feed's medias.
     * @return
     * @throws PantoClientException
     */
    List<ImageInfo> getFeedMedias(Long feedId, Integer offset, Integer limit) throws PantoClientException;

    /**
     * @param scopeId scopeId to invite
     * @param request invitation request
     * @return long, scopeid
     * @throws PantoClientException
     */
    public Long inviteUserToScope(Long scopeId, ScopeInvitationRequest request) throws PantoClientException;

    /**
     * @param scopeId scopeId to respond invitation
     * @param response
     * @return
     * @throws PantoClientException
     */
    public boolean respondToScopeInvitation(Long scopeId, RequestResponse response) throws PantoClientException;

    /**
     * Cancel invitation
     * @param scopeId
     * @param touserId
     * @return
     * @throws PantoClientException
     */
    public boolean cancelToScopeInvitation(Long scopeId, Long touserId) throws PantoClientException;

    /**
     * Get invitation
     * @param lastId
     * @param count
     * @return
     * @throws PantoClientException
     */
    public List<Invitation> getInvitations(Integer lastId, Integer count) throws PantoClientException;

    /**
     * Gets topic data of a scope
     * @param scopeId
     * @return
     * @throws PantoClientException
     */
    public TopicResponse getTopicData(long scopeId) throws PantoClientException;

    /**
     * Returns the shared AwsToken type and, like getQiNiuToken, declares the checked
     * PantoClientException, so callers must catch or declare it even when they only need the
     * token.
     */
    public AwsToken getUserS3Token() throws PantoClientException;

    /**
     * Returns an AccessGrant, the same type the guest upgrade calls return, so callers can handle
     * the result of a password change the same way as an upgrade. All three arguments are plain
     * Strings that may be null at the call; the interface itself sets no rule on them.
     */
    public AccessGrant changePassword(String originPassword, String password, String emailAddress) throws PantoClientException;

    /**
     * Get user news infos
     * @param lastId
     * @param count
     * @return
     * @throws PantoClientException
     */
    public ArrayList<NewsInfo> getNewsInfos(int lastId, int count) throws PantoClientException;

    /**
     * Get news detail
     * @param newsId
     * @return
     * @throws PantoClientException
     */
    public NewsInfo getNewsDetail(int newsId) throws PantoClientException;
}
