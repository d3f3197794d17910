package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An article added to the composer (合成器); callers keep at most 8 rows and refuse a url that is
 * already stored.
 */
@DatabaseTable(tableName = "temp_article")
public class TempArticle {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "url")
	private String url;
	@DatabaseField(columnName = "cover_url")
	private String coverUrl;
	@DatabaseField(columnName = "create_time")
	private long createTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
