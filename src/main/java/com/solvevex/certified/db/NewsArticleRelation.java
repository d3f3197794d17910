/*
 * ORMLite entity for news_article_relation rows, holding int ids that point at a NewsRelation and
 * a NewsArticle, plus a cover path and a position. It has setters only, so it is filled before an
 * insert and cannot be read back through this class.
 */
package com.solvevex.certified.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One article of a synced material: the NewsArticle, its NewsRelation, its cover and position.
 */
@DatabaseTable(tableName = "news_article_relation")
public class NewsArticleRelation {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	/**
	 * Both ids are plain int columns with no foreign-key flag, so the database does not check that
	 * the referenced rows exist.
	 */
	@DatabaseField(columnName = "news_relation_id")
	private int newsRelationId;
	@DatabaseField(columnName = "news_article_id")
	private int newsArticleId;
	@DatabaseField(columnName = "cover_image")
	private String coverImage;
	@DatabaseField(columnName = "index")
	private int index;
	@DatabaseField(columnName = "create_time")
	private long createTime;

	public void setNewsRelationId(int newsRelationId) {
		this.newsRelationId = newsRelationId;
	}

	public void setNewsArticleId(int newsArticleId) {
		this.newsArticleId = newsArticleId;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
