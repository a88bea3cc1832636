package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.EnumSet;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UserRelationship {
    /**
     * Null after the no-arg constructor, which is different from an empty EnumSet. Callers have to
     * handle both.
     */
    private EnumSet<RelationType> relations; // relation types between two users
    private Long invitationId;
    
    /**
     * empty constructor
     */
    public UserRelationship() {}
    
    /**
     * The set is stored by reference, and getRelations returns that same set. Changes made by the
     * caller or by a reader alter this object.
     */
    public UserRelationship(EnumSet<RelationType> relations, Long invitationId) {
        this.relations = relations;
        this.invitationId = invitationId;
    }

    /**
     * @return the relationTypes
     */
    public EnumSet<RelationType> getRelations() {
        return relations;
    }

    /**
     * @param relationTypes the relationTypes to set
     */
    public void setRelations(EnumSet<RelationType> relationTypes) {
        this.relations = relationTypes;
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
