/*
 * Maps one row of local_material_article through ORMLite annotations and carries the same thirteen
 * values across Android component boundaries as a Parcelable. ORMLite builds objects through the
 * empty constructor. writeToParcel and the Parcel constructor must keep their writes and reads in
 * one shared order, with createTime handled as a long. Unlike MaterialArticle, fileId here is an
 * int, and the row has a news_id column instead of app_id.
 */
package com.solvevex.certified.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "local_material_article")
public class LocalMaterialArticle implements Parcelable {

	/**
	 * Filled in by the database on insert; 0 on an object not yet stored.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "news_id")
	private int newsId;
	@DatabaseField(columnName = "file_id")
	private int fileId;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "author")
	private String author;
	@DatabaseField(columnName = "cover_image")
	private String coverImage;
	@DatabaseField(columnName = "show_cover_pic")
	private int showCoverpic;
	@DatabaseField(columnName = "cdn_url")
	private String cdnUrl;
	@DatabaseField(columnName = "digest")
	private String digest;
	@DatabaseField(columnName = "content")
	private String content;
	@DatabaseField(columnName = "source_url")
	private String sourceUrl;
	@DatabaseField(columnName = "open_comment")
	private int openComment;
	/**
	 * Declared non-null, but as a primitive long it always has a value, 0 if never set, so this
	 * constraint never rejects an insert.
	 */
	@DatabaseField(columnName = "create_time", canBeNull = false)
	private long createTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_id);
		out.writeInt(newsId);
		out.writeInt(fileId);
		out.writeString(title);
		out.writeString(author);
		out.writeString(coverImage);
		out.writeInt(showCoverpic);
		out.writeString(cdnUrl);
		out.writeString(digest);
		out.writeString(content);
		out.writeString(sourceUrl);
		out.writeInt(openComment);
		out.writeLong(createTime);
	}

	public static final Parcelable.Creator<LocalMaterialArticle> CREATOR = new Parcelable.Creator<LocalMaterialArticle>() {
		@Override
		public LocalMaterialArticle[] newArray(int size) {
			return new LocalMaterialArticle[size];
		}

		@Override
		public LocalMaterialArticle createFromParcel(Parcel in) {
			return new LocalMaterialArticle(in);
		}
	};

	/**
	 * ORMLite needs this to create an object before it sets fields from a row.
	 */
	public LocalMaterialArticle() {

	}

	/**
	 * Mirrors writeToParcel step for step and ends with readLong for createTime.
	 */
	public LocalMaterialArticle(Parcel in) {
		this._id = in.readInt();
		this.newsId = in.readInt();
		this.fileId = in.readInt();
		this.title = in.readString();
		this.author = in.readString();
		this.coverImage = in.readString();
		this.showCoverpic = in.readInt();
		this.cdnUrl = in.readString();
		this.digest = in.readString();
		this.content = in.readString();
		this.sourceUrl = in.readString();
		this.openComment = in.readInt();
		this.createTime = in.readLong();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	/**
	 * These accessor names keep a lowercase f after get and set, so callers must use setfileId and
	 * getfileId exactly.
	 */
	public void setfileId(int fileId) {
		this.fileId = fileId;
	}

	public int getfileId() {
		return this.fileId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getShowCoverpic() {
		return showCoverpic;
	}

	public void setShowCoverpic(int showCoverpic) {
		this.showCoverpic = showCoverpic;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public String getCdnUrl() {
		return cdnUrl;
	}

	public void setCdnUrl(String cdn_url) {
		this.cdnUrl = cdn_url;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public int getOpenComment() {
		return openComment;
	}

	public void setOpenComment(int openComment) {
		this.openComment = openComment;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

}
