/*
 * Assembles one feed entry from a Scope, a UserItem, a list of ImageInfo media, a media count and
 * a last-update time. The id and id-based equality come from BaseType.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Feed extends BaseType {

    private static final long serialVersionUID = 446599031076920416L;

    private Scope scope;
    private UserItem user;
    /**
     * Starts as an empty list, so getMediaList is non-null unless setMediaList is given null.
     * mediaCount is kept separately and is not derived from this list's size.
     */
    private List<ImageInfo> mediaList = new ArrayList<ImageInfo>();
    private long mediaCount;
    private Date lastUpdate;

    public Feed() {
    }

    public Feed(Long feedId, Scope scope, UserItem user, Date lastUpdate) {
        setId(feedId);
        this.scope = scope;
        this.user = user;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Builds the nested Scope and UserItem from flat values and passes userId to both. mediaList
     * stays empty and mediaCount stays zero until they are set.
     */
    public Feed(Long feedId, Long scopeId, String caption, String description, String coverImage, Long userId,
            String userName, String avatar, Date lastUpdate) {
        setId(feedId);
        this.scope = new Scope(scopeId, caption, description, userId);
        this.user = new UserItem(userId, userName, avatar);
        this.lastUpdate = lastUpdate;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public UserItem getUser() {
        return user;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public List<ImageInfo> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<ImageInfo> mediaList) {
        this.mediaList = mediaList;
    }

    public long getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(long mediaCount) {
        this.mediaCount = mediaCount;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

}
