package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notification")
public class Notification {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
}
