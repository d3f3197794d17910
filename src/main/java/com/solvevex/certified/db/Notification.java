/*
 * ORMLite entity for the notification table, with a generated key, a title, a body and a creation
 * time, all handled through plain accessors. _id has no getter, so code using this class cannot
 * read a row's key through it.
 */
package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A system notice received by push, listed by NoticeActivity.
 */
@DatabaseTable(tableName = "notification")
public class Notification {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "content")
	private String content;
	@DatabaseField(columnName = "create_time")
	private long createTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
