/*
 * Holds a full scope record: the caption, cover and sharing settings from ScopeBase, plus
 * description, an optional location with radius and time window, owner, category, display fields
 * and membership data. validate builds on ScopeBase.validate. It requires an owner with an id,
 * caps the description length, and allows a time window only together with a location, with start
 * strictly before end. The public fields are read and written directly, with no accessors or
 * checks. The getters for viewerToken and cached are marked @JsonIgnore, so Jackson leaves those
 * values out of serialized output.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A set of media's related by one subject.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Scope extends ScopeBase {

    private static final long serialVersionUID = -4350609569704524002L;

    private String description;
    private Location location;
    private Double radius;
    private Date startTime;
    private Date endTime;
    private UserItem owner;
    private Date creationTime;
    private ScopeCategory category;
    private String h5Url;
    private String showType;

    /**
     * Public fields from here on have no accessors, and validate never checks them.
     */
    public ArrayList<SimpleImageInfo> attachImages;
    public List<TextImage> imageList;
    public String musicUrl;
    public String updateCover;
    public String scopeStatus;
    public long viewCount;
    public ArrayList<UserItem> likedUsers;
    public ScopeTemplate template;

    private ScopeRole scopeRole;
    // A flag indicating whether this scope is cached, may be null.
    private Boolean cached;

    // Information encapsulated in a token that when presented, grants the viewer access to its contents
    private String viewerToken;

    /**
     * setMembers keeps the caller's list object and getMembers returns that same object, so
     * changes made through either reference are shared.
     */
    private List<ScopeUserItem> members;
    private ScopeStats stats;
    
    public String groupName;
    private String tag;
    
    public Scope() {
    }

    /**
     * Builds a minimal scope whose owner is a new UserItem holding only ownerId and empty name and
     * avatar. shareType and sourceType stay null, so the inherited validation rejects this scope
     * until both are set.
     */
    public Scope(Long id, String caption, String description, Long ownerId) {
        setId(id);
        setCaption(caption);
        this.owner = new UserItem(ownerId, "","");
        this.description = description;
    }

    /**
     * Passes id, caption and cover image to ScopeBase, then sets share and source types through
     * setters because no ScopeBase constructor takes them.
     */
    public Scope(Long id, ShareType shareType, String caption, String description, String coverImage,
            ScopeSourceType sourceType, Location loc, Double rad, Date start, Date end, UserItem owner, ScopeRole role) {
        super(id, caption, coverImage);
        this.setShareType(shareType);
        this.setSourceType(sourceType);
        this.description = description;
        this.location = loc;
        this.radius = rad;
        this.startTime = start;
        this.endTime = end;
        this.owner = owner;
        this.scopeRole = role;
    }

    @Override
    public void validate(Operation op) {
        super.validate(op);
        ValidationUtil.checkNotNull(owner, "owner");
        // owner is checked before owner.getId() is called, so a missing owner is reported as
        // "owner" instead of failing on the dereference.
        ValidationUtil.checkNotNull(owner.getId(), "owner.id");
        if (description != null) {
            ValidationUtil.checkStringLength(description, "description", 1024);
        }
        if (location != null) {
            location.validate();
            // Equal start and end count as invalid, so a 10:00 start with a 10:00 end throws. If
            // only one of the two times is set, no order check runs.
            if (startTime != null && endTime != null && (startTime.equals(endTime) || startTime.after(endTime))) {
                throw new IllegalArgumentException("startTime should earier than endtime");
            }
        }else{
            // Without a location, setting either time throws, so a time window cannot exist on its
            // own.
            if (startTime != null || endTime != null) {
                throw new IllegalArgumentException("Time range can be set only when location is set.");
            }
        }
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setH5Url(String url) {
        this.h5Url = url;
    }
    
    public String getH5Url() {
        return h5Url;
    }
    
    public void setShowType(String showType) {
        this.showType = showType;
    }
    
    public String getShowType() {
        return showType;
    }
    
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public UserItem getOwner() {
        return owner;
    }

    public void setOwner(UserItem owner) {
        this.owner = owner;
    }

    public ScopeCategory getCategory() {
        return category;
    }

    public void setCategory(ScopeCategory category) {
        this.category = category;
    }

    @JsonIgnore
    public String getViewerToken() {
        return viewerToken;
    }

    public void setViewerToken(String viewerToken) {
        this.viewerToken = viewerToken;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public ScopeRole getScopeRole() {
        return scopeRole;
    }

    public void setScopeRole(ScopeRole role) {
        this.scopeRole = role;
    }

    @JsonIgnore
    public Boolean getCached() {
        return cached;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public List<ScopeUserItem> getMembers() {
        return members;
    }

    public void setMembers(List<ScopeUserItem> members) {
        this.members = members;
    }

    public ScopeStats getStats() {
        return stats;
    }

    public void setStats(ScopeStats stats) {
        this.stats = stats;
    }
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
