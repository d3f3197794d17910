/*
 * ORMLite entity for the news table that can also be flattened into a Parcel and rebuilt from one.
 * The Parcel constructor and writeToParcel must handle the six fields in the same order and with
 * matching types. CREATOR is what Android calls to run that constructor when unpacking. The no-arg
 * constructor leaves every field at its default for ORMLite and for callers that fill the object
 * through setters.
 */
package com.solvevex.certified.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A local multi-article material ("图文"); its articles are NewsArticle rows whose news_id is this
 * _id. Parcelable so it can travel in a Bundle, alone or inside LocalMaterialItem.
 */
@DatabaseTable(tableName = "news")
public class News implements Parcelable {

	/**
	 * Assigned by the database on insert, so a News that has not been saved reports 0 from get_id.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "user_id")
	private int userId;
	@DatabaseField(columnName = "original_username")
	private String originalUsername;
	@DatabaseField(columnName = "cloud_id")
	private String cloudId;
	@DatabaseField(columnName = "create_time")
	private long createTime;
	@DatabaseField(columnName = "update_time")
	private long updateTime;

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
		@Override
		public News[] newArray(int size) {
			return new News[size];
		}

		@Override
		public News createFromParcel(Parcel in) {
			return new News(in);
		}
	};

	public News() {

	}

	/**
	 * Reads in exactly the order of writeToParcel.
	 */
	public News(Parcel in) {
		this._id = in.readInt();
		this.userId = in.readInt();
		this.originalUsername = in.readString();
		this.cloudId = in.readString();
		this.createTime = in.readLong();
		this.updateTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Any new field needs a write here and a read at the same position in the Parcel
		// constructor; otherwise every field after it is read out of step.
		out.writeInt(_id);
		out.writeInt(userId);
		out.writeString(originalUsername);
		out.writeString(cloudId);
		out.writeLong(createTime);
		out.writeLong(updateTime);
	}

	public int get_id() {
		return _id;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setOriginalUsername(String originalUsername) {
		this.originalUsername = originalUsername;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
