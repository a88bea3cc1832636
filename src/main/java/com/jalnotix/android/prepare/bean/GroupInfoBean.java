/*
 * Serializable group summary, built from a FoundItemGroup by the static transData.
 */
package com.jalnotix.android.prepare.bean;

import com.jalnotix.shared.dto.FoundItemGroup;

import java.io.Serializable;

public class GroupInfoBean implements Serializable {

    public String id;
    public String name;
    public String mark;
    public String profile;
    public String followStatus;
    public int followNum; //关注人数
    public int scopeNum; //群组内Scope数量
    public long updateTime;
    public long createTime;

    /**
     * Copies the group's fields one to one, with groupId becoming id and followState becoming
     * followStatus. updateTime and createTime are not copied and stay at 0. A null group throws
     * NullPointerException.
     */
    public static GroupInfoBean transData(FoundItemGroup group) {
        GroupInfoBean infoBean = new GroupInfoBean();
        infoBean.id = group.groupId;
        infoBean.name = group.name;
        infoBean.mark = group.mark;
        infoBean.profile = group.profile;
        infoBean.followStatus = group.followState;
        infoBean.followNum = group.followNum;
        infoBean.scopeNum = group.scopeNum;
        return infoBean;
    }
}
