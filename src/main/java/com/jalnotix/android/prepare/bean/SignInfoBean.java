/*
 * Plain record of a user's sign-in series: its start and end, the day count, the score and today's
 * score.
 */
package com.jalnotix.android.prepare.bean;

public class SignInfoBean {

    public long id;
    public String userId;
    public String signUuid;
    public long signSeriesStart;
    public long signSeriesEnd;
    public int days;
    public int score;
    public long updateTime;
    public long createTime;
    public int todaySignScore;
}
