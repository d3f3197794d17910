/*
 * ORMLite entity for news_relation rows. get_id returns the key generated on insert, and
 * NewsArticleRelation.newsRelationId can hold that value.
 */
package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a local News to the account (origin_id = wx_origin_id) it was synced to; status is 0
 * while syncing and 10 once synced.
 */
@DatabaseTable(tableName = "news_relation")
public class NewsRelation {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "origin_id")
	private String originId;
	@DatabaseField(columnName = "news_id")
	private int newsId;
	/**
	 * A plain int with no range check, so setStatus stores whatever number it is given; the
	 * meaning of each value comes from the callers.
	 */
	@DatabaseField(columnName = "status")
	private int status;
	@DatabaseField(columnName = "create_time")
	private long createTime;
	@DatabaseField(columnName = "update_time")
	private long updateTime;

	public int get_id() {
		return _id;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
