/*
 * Maps one row of material_article through ORMLite annotations and passes it between Android
 * components as a Parcelable. ORMLite builds objects through the empty constructor and sets the
 * fifteen annotated fields from each row. writeToParcel and the Parcel constructor move those same
 * fields in one shared order. appId and fileId are strings here, and getNewsId and setNewsId read
 * and write appId, since this class has no newsId field.
 */
package com.solvevex.certified.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "material_article")
public class MaterialArticle implements Parcelable {

	/**
	 * Assigned by the database when the row is inserted; unsaved objects keep 0.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "app_id")
	private String appId;
	@DatabaseField(columnName = "file_id")
	private String fileId;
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
	@DatabaseField(columnName = "article_category")
	private String articleCategory;
	@DatabaseField(columnName = "open_comment")
	private int openComment;
	@DatabaseField(columnName = "is_reprint")
	private int isReprint;
	/**
	 * A primitive long is never null, so an unset value is stored as 0 rather than rejected.
	 */
	@DatabaseField(columnName = "create_time", canBeNull = false)
	private long createTime;

	/**
	 * Android uses this to rebuild objects from a Parcel: createFromParcel hands the parcel to the
	 * matching constructor, and newArray sizes arrays of them.
	 */
	public static final Parcelable.Creator<MaterialArticle> CREATOR = new Parcelable.Creator<MaterialArticle>() {
		@Override
		public MaterialArticle[] newArray(int size) {
			return new MaterialArticle[size];
		}

		@Override
		public MaterialArticle createFromParcel(Parcel in) {
			return new MaterialArticle(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_id);
		out.writeString(appId);
		out.writeString(fileId);
		out.writeString(title);
		out.writeString(author);
		out.writeString(coverImage);
		out.writeInt(showCoverpic);
		out.writeString(cdnUrl);
		out.writeString(digest);
		out.writeString(content);
		out.writeString(sourceUrl);
		out.writeString(articleCategory);
		out.writeInt(openComment);
		out.writeInt(isReprint);
		out.writeLong(createTime);
	}

	/**
	 * ORMLite requires this to create the object before it fills fields from a row.
	 */
	public MaterialArticle() {

	}

	/**
	 * Reads each value with the same type and position writeToParcel used, from _id through
	 * createTime.
	 */
	public MaterialArticle(Parcel in) {
		this._id = in.readInt();
		this.appId = in.readString();
		this.fileId = in.readString();
		this.title = in.readString();
		this.author = in.readString();
		this.coverImage = in.readString();
		this.showCoverpic = in.readInt();
		this.cdnUrl = in.readString();
		this.digest = in.readString();
		this.content = in.readString();
		this.sourceUrl = in.readString();
		this.articleCategory = in.readString();
		this.openComment = in.readInt();
		this.isReprint = in.readInt();
		this.createTime = in.readLong();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	/**
	 * Named for a news id but backed by appId, so values set here are stored in and read back from
	 * the app_id column.
	 */
	public String getNewsId() {
		return appId;
	}

	public void setNewsId(String appId) {
		this.appId = appId;
	}

	public void setfileId(String fileId) {
		this.fileId = fileId;
	}

	public String getfileId() {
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

	public String getArticleCategory() {
		return articleCategory;
	}

	public void setArticleCategory(String articleCategory) {
		this.articleCategory = articleCategory;
	}

	public int getIsReprint() {
		return isReprint;
	}

	public void setIsReprint(int isReprint) {
		this.isReprint = isReprint;
	}

}
