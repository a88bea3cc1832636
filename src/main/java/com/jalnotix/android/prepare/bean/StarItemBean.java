/*
 * Plain record of one ranked entry with name, avatar, total score, today's score and timestamps.
 */
package com.jalnotix.android.prepare.bean;

public class StarItemBean {

    public String id;
    public int score;
    public String userName;
    public long updateTime;
    public long createTime;
    public String headImg;
    public String name;
    public String validFlag;
    public int todayScore;
}
