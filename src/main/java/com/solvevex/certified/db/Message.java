package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * date_time is in seconds; clearing the cache deletes rows older than 10 days.
 */
@DatabaseTable(tableName = "message")
public class Message {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "date_time")
	private int dateTime;
}
