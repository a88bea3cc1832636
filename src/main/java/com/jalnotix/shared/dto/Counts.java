/*
 * Carries a set of long counters for one subject. Some are reached through getters and setters,
 * and the last four are public fields. All values start at zero, and unknown JSON properties are
 * ignored.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Counts implements Serializable {
    
    private static final long serialVersionUID = -1225021873469277970L;
    
    private long numOfBookmarks;
    private long numOfFollowers;
    private long numOfFollowings;
    private long numOfPubEvents;
    private long numOfTotalEvents;
    private long numOfMedia;

    public Counts() {
    }

    /**
     * Sets the six private counters only. The four public counters stay at zero, so callers must
     * assign them separately. numOfMedia goes through its setter, so a subclass overriding
     * setNumOfMedia would be called during construction.
     */
    public Counts(long numOfBookmarks, long numOfFollowers, long numOfFollowings, long numOfPubEvents, long numOfTotalEvents, long numOfMedia) {
        this.numOfBookmarks = numOfBookmarks;
        this.numOfFollowers = numOfFollowers;
        this.numOfFollowings = numOfFollowings;
        this.numOfPubEvents = numOfPubEvents;
        this.numOfTotalEvents = numOfTotalEvents;
        setNumOfMedia(numOfMedia);
    }

    public long getNumOfFollowers() {
        return numOfFollowers;
    }

    public void setNumOfFollowers(long numOfFollowers) {
        this.numOfFollowers = numOfFollowers;
    }

    public long getNumOfFollowings() {
        return numOfFollowings;
    }

    public void setNumOfFollowings(long numOfFollowings) {
        this.numOfFollowings = numOfFollowings;
    }

    public long getNumOfBookmarks() {
        return numOfBookmarks;
    }

    public void setNumOfBookmarks(long numOfBookmarks) {
        this.numOfBookmarks = numOfBookmarks;
    }

    public long getNumOfPubEvents() {
        return numOfPubEvents;
    }

    public void setNumOfPubEvents(long numOfPubEvents) {
        this.numOfPubEvents = numOfPubEvents;
    }

    public long getNumOfTotalEvents() {
        return numOfTotalEvents;
    }

    public void setNumOfTotalEvents(long numOfTotalEvents) {
        this.numOfTotalEvents = numOfTotalEvents;
    }

    public long getNumOfMedia() {
        return numOfMedia;
    }

    public void setNumOfMedia(long numOfMedia) {
        this.numOfMedia = numOfMedia;
    }
    
    /**
     * These public counters have no accessors. Jackson's default visibility reads and writes
     * public fields directly, so they still appear in JSON.
     */
    public long numOfMixedBookmarks;
    public long numOfScopeBookmarks;
    public long numOfScopes;
    public long numOfMixed;
}
