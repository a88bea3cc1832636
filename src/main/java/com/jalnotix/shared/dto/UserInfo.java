package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Extends UserItem with friendship and invitation timestamps, membership flags and the relation
 * type.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserInfo extends UserItem {

    private static final long serialVersionUID = -6321601059114277534L;

    // Friend/time of friendship
    private Date friendTime;

    // Inviting/time of Invitation
    private Date invitingTime;

    // Invited/time of Invitation
    private Date invitedTime;

    /**
     * familyMember and vipMember are primitives, so they default to false and can never be null.
     * The Date, RelationType and Long fields can be null.
     */
    private boolean familyMember;

    private boolean vipMember;

    private RelationType relationType;

    /**
     * Kept as a Long, so an absent id is null rather than 0.
     */
    private Long invitationId;

    public UserInfo() {}

    /**
     * Neither membership flag is a parameter, so both stay false until their setters are called.
     * The Date arguments are stored as given, not copied, so later changes to a caller's Date show
     * up here.
     */
    public UserInfo(Long id, String name, String avatar,
            Date timeOfFriendship, Date timeOfInviting, Date timeOfInvited, 
            RelationType relationType, Long invitationId) {
        super(id, name, avatar);
        this.friendTime = timeOfFriendship;
        this.invitingTime = timeOfInviting;
        this.invitedTime = timeOfInvited;
        this.relationType =  relationType;
        this.invitationId = invitationId;
    }

    /**
     * @return the timeOfFriendship
     */
    public Date getFriendTime() {
        // Returns the stored Date itself, and changing it changes this object. The same holds for
        // the other two time getters.
        return friendTime;
    }

    /**
     * @param timeOfFriendship
     *            the timeOfFriendship to set
     */
    public void setFriendTime(Date timeOfFriendship) {
        this.friendTime = timeOfFriendship;
    }

    /**
     * @return the timeOfInviting
     */
    public Date getInvitingTime() {
        return invitingTime;
    }

    /**
     * @param timeOfInviting
     *            the timeOfInviting to set
     */
    public void setInvitingTime(Date timeOfInviting) {
        this.invitingTime = timeOfInviting;
    }

    /**
     * @return the timeOfInvited
     */
    public Date getInvitedTime() {
        return invitedTime;
    }

    /**
     * @param timeOfInvited
     *            the timeOfInvited to set
     */
    public void setInvitedTime(Date timeOfInvited) {
        this.invitedTime = timeOfInvited;
    }

    /**
     * @return the familyMember
     */
    public boolean isFamilyMember() {
        return familyMember;
    }

    /**
     * @param familyJoint the familyMember to set
     */
    public void setFamilyMember(boolean familyJoint) {
        this.familyMember = familyJoint;
    }

    /**
     * @return the vipMember
     */
    public boolean isVipMember() {
        return vipMember;
    }

    /**
     * @param vipMemner the vipMember to set
     */
    public void setVipMember(boolean vipMemner) {
        this.vipMember = vipMemner;
    }

    /**
     * @return the relationType
     */
    public RelationType getRelationType() {
        return relationType;
    }

    /**
     * @param relationType the relationType to set
     */
    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    /**
     * @return the invitationId
     */
    public Long getInvitationId() {
        return invitationId;
    }

    /**
     * @param invitationId the invitationId to set
     */
    public void setInvitationId(Long invitationId) {
        this.invitationId = invitationId;
    }

}
