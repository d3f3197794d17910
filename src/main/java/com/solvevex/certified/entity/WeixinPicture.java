package com.solvevex.certified.entity;

/**
 * 微信图片素材，由 Gson 从 batchget 的 image 条目生成，字段名即 JSON 键名
 */
public class WeixinPicture {

    private String media_id;
    private String url;

    public String getMedia_id() {
        return media_id;
    }

    public String getUrl() {
        return url;
    }
}
