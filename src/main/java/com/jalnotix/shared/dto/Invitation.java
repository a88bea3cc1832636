/*
 * Records one invitation: its category, when it was sent and when it was answered, the response,
 * and the inviting and invited UserItem. Only the default constructor exists, so every field
 * starts null and is filled through setters.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Invitation extends BaseType {

    private static final long serialVersionUID = -3312883577383477836L;

    /**
     * validate and equals come from BaseType. Validation therefore only checks the id against the
     * operation, and two invitations with the same id are equal whatever their other fields hold.
     */
    private InvitationCategory category;
    private Date inviteTime;
    private Date respondTime;
    private ResponseType response;
    private UserItem inviter;
    private UserItem invitee;

    public Date getInviteTime() {
		return inviteTime;
	}

    public void setInviteTime(Date inviteTime) {
		this.inviteTime = inviteTime;
	}

    public Date getRespondTime() {
		return respondTime;
	}

    public void setRespondTime(Date respondTime) {
		this.respondTime = respondTime;
	}

    public ResponseType getResponse() {
		return response;
	}

    public void setResponse(ResponseType response) {
		this.response = response;
	}

    public UserItem getInviter() {
		return inviter;
	}

    public void setInviter(UserItem inviter) {
		this.inviter = inviter;
	}

    public UserItem getInvitee() {
		return invitee;
	}

    public void setInvitee(UserItem invitee) {
		this.invitee = invitee;
	}
    
    public InvitationCategory getCategory() {
		return category;
	}

    public void setCategory(InvitationCategory category) {
		this.category = category;
	}

}
