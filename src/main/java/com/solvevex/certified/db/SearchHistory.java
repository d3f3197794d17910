/*
 * ORMLite entity for search_history, where each row holds one keyword and its creation time.
 * Nothing here prevents the same keyword from being stored twice, so any duplicate check has to
 * happen in the callers.
 */
package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "search_history")
public class SearchHistory {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "keyword")
	private String keyword;
	@DatabaseField(columnName = "create_time")
	private long createTime;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
