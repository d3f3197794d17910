/*
 * ORMLite entity for news_article rows that is also Parcelable, so one article can be passed in a
 * Bundle or Intent. Fourteen fields are persisted, and writeToParcel and the Parcel constructor
 * move all of them in one fixed order. CREATOR lets Android rebuild the object from that stream.
 * Getters and setters are plain field access, and _id has only a getter because the database
 * assigns it.
 */
package com.solvevex.certified.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One article of a local News; news_id points at News._id and index is its position in the
 * material. cover_image is a local file path, cdn_url the remote cover.
 */
@DatabaseTable(tableName = "news_article")
public class NewsArticle implements Parcelable {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	/**
	 * A plain int column rather than an ORMLite foreign field, so keeping it equal to the owning
	 * News._id is left to the code that calls setNewsId.
	 */
	@DatabaseField(columnName = "news_id")
	private int newsId;
	@DatabaseField(columnName = "cloud_article_id")
	private String cloudArticleId;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "author")
	private String author;
	@DatabaseField(columnName = "cover_image")
	private String coverImage;
	/**
	 * Stored as an int, so this class accepts any number the caller passes; nothing here limits it
	 * to a flag range.
	 */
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
	@DatabaseField(columnName = "article_url")
	private String articleUrl;
	/**
	 * This class does not check that positions are unique or consecutive within one news_id, so
	 * the article order depends on the values callers set.
	 */
	@DatabaseField(columnName = "index")
	private int index;
	@DatabaseField(columnName = "create_time")
	private long createTime;

	public static final Parcelable.Creator<NewsArticle> CREATOR = new Parcelable.Creator<NewsArticle>() {
		@Override
		public NewsArticle[] newArray(int size) {
			return new NewsArticle[size];
		}

		@Override
		public NewsArticle createFromParcel(Parcel in) {
			return new NewsArticle(in);
		}
	};

	public NewsArticle() {

	}

	/**
	 * Reads in exactly the order of writeToParcel.
	 */
	public NewsArticle(Parcel in) {
		this._id = in.readInt();
		this.newsId = in.readInt();
		this.cloudArticleId = in.readString();
		this.title = in.readString();
		this.author = in.readString();
		this.coverImage = in.readString();
		// Read with readInt because writeToParcel uses writeInt here; a type mismatch would shift
		// every read that follows.
		this.showCoverpic = in.readInt();
		this.cdnUrl = in.readString();
		this.digest = in.readString();
		this.content = in.readString();
		this.sourceUrl = in.readString();
		this.articleUrl = in.readString();
		this.index = in.readInt();
		this.createTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must mirror the Parcel constructor field for field. String fields may be null, because
		// Parcel.writeString accepts null and readString hands it back as null.
		out.writeInt(_id);
		out.writeInt(newsId);
		out.writeString(cloudArticleId);
		out.writeString(title);
		out.writeString(author);
		out.writeString(coverImage);
		out.writeInt(showCoverpic);
		out.writeString(cdnUrl);
		out.writeString(digest);
		out.writeString(content);
		out.writeString(sourceUrl);
		out.writeString(articleUrl);
		out.writeInt(index);
		out.writeLong(createTime);
	}

	public int get_id() {
		return _id;
	}

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public void setCloudArticleId(String cloudArticleId) {
		this.cloudArticleId = cloudArticleId;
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

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public int getShowCoverpic() {
		return showCoverpic;
	}

	public void setShowCoverpic(int showCoverpic) {
		this.showCoverpic = showCoverpic;
	}

	public void setCdnUrl(String cdnUrl) {
		this.cdnUrl = cdnUrl;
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

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
