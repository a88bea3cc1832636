/*
 * Extends UserItem with a user's role in one scope, whether that role is added or only requested,
 * and the id of the related invitation. The full constructor passes id, name and avatar on to
 * UserItem and sets the three extra fields itself. The no-argument constructor leaves all three
 * extra fields null, so they are filled later through the setters.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Basic scope and user association representation, for the purpose of only UI display
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ScopeUserItem extends UserItem{

    private static final long serialVersionUID = -2654184819048358824L;

    private ScopeRole scopeRole;
    private ScopeRoleStatus status;
    /**
     * invitationId is a nullable Long, so a member with no related invitation can hold null here.
     */
    private Long invitationId;

    public ScopeUserItem(){
    }

    public ScopeUserItem(Long id, String name, String avatar, ScopeRole scopeRole, ScopeRoleStatus status, Long invitationId) {
        super(id, name, avatar);
        this.scopeRole = scopeRole;
        this.status = status;
        this.invitationId = invitationId;
    }

    public ScopeRole getScopeRole() {
        return scopeRole;
    }

    public void setScopeRole(ScopeRole scopeRole) {
        this.scopeRole = scopeRole;
    }

    public ScopeRoleStatus getStatus() {
        return status;
    }

    public void setStatus(ScopeRoleStatus status) {
        this.status = status;
    }

    public Long getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(Long invitationId) {
        this.invitationId = invitationId;
    }

}
