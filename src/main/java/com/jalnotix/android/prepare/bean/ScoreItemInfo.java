/*
 * Plain record of one score entry for a user, with its ids, action type, valid flag, points and
 * timestamps.
 */
package com.jalnotix.android.prepare.bean;

public class ScoreItemInfo {

    public long id;
    public String userId;
    public String scoreUuid;
    public String scoreDetailUuid;
    public String mark;
    public String actionType;
    public String validFlag;
    public int score;
    public long updateTime;
    public long createTime;
}
