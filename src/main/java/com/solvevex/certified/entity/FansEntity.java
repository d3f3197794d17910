/*
 * Has getters only, so values come solely from JSON parsing; a key missing from the JSON leaves
 * its field null, or 0 for subscribe_time.
 */
package com.solvevex.certified.entity;

/**
 * 粉丝列表的一行，由 Gson 按 JSON 字段名填充
 */
public class FansEntity {
    private String openid;
    private String nickname;
    private String headimgurl;
    private String remark;
    //关注时间(秒)，0 为未知
    private long subscribe_time;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getRemark() {
        return remark;
    }

    public long getSubscribe_time() {
        return subscribe_time;
    }
}
