/*
 * ORMLite entity for one key/value row. The value is always a String, so numbers and flags are
 * stored as text and converted by the reader. The key column has no unique flag, so keeping one
 * row per key depends on how callers insert.
 */
package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key/value setting, one row per key (e.g. "user_id", "switch_push").
 */
@DatabaseTable(tableName = "setting")
public class Setting {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "key")
	private String key;
	@DatabaseField(columnName = "value")
	private String value;
	@DatabaseField(columnName = "create_time")
	private long createTime;

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
