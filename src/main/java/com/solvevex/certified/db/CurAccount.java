/*
 * Maps one row of the account table to an object through ORMLite annotations, and lets it pass
 * between Android components as a Parcelable. ORMLite fills the fields through the no-argument
 * constructor when it reads rows. The Parcel constructor and writeToParcel move the same thirteen
 * fields in one fixed order. Any field added to the table has to be added to both Parcel methods
 * at the same position, or every value after it is read into the wrong field.
 */
package com.solvevex.certified.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "account")
public class CurAccount implements Parcelable {

	/**
	 * Assigned by the database on insert; a new object keeps 0 until create stores it.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "auth_id")
	private String auth_id;
	/**
	 * name and avatar must be set before insert, because the non-null constraint rejects a row
	 * without them.
	 */
	@DatabaseField(columnName = "name", canBeNull = false)
	private String name;
	@DatabaseField(columnName = "avatar", canBeNull = false)
	private String avatar;
	@DatabaseField(columnName = "wx_alias")
	private String wx_alias;
	/**
	 * An insert fails with a constraint error if this value is null or another row already holds
	 * it, since the column is both unique and non-null.
	 */
	@DatabaseField(columnName = "wx_origin_id", canBeNull = false, unique = true)
	private String wx_origin_id;
	@DatabaseField(columnName = "service_type_info")
	private int service_type_info;
	@DatabaseField(columnName = "is_verify")
	private int is_verify;
	@DatabaseField(columnName = "status")
	private String status;
	@DatabaseField(columnName = "reauth")
	private int reauth;
	@DatabaseField(columnName = "biz")
	private String biz;
	@DatabaseField(columnName = "has_new_msg")
	private int hasNewMsg;
	@DatabaseField(columnName = "msg_new_time")
	private int msgNewTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(auth_id);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeString(wx_alias);
		dest.writeString(wx_origin_id);
		dest.writeInt(service_type_info);
		dest.writeInt(is_verify);
		dest.writeString(status);
		dest.writeInt(reauth);

		dest.writeString(biz);
		dest.writeInt(hasNewMsg);
		dest.writeInt(msgNewTime);
		
	}

	public static final Parcelable.Creator<CurAccount> CREATOR = new Parcelable.Creator<CurAccount>() {

		@Override
		public CurAccount[] newArray(int size) {
			return new CurAccount[size];
		}

		@Override
		public CurAccount createFromParcel(Parcel in) {
			return new CurAccount(in);
		}
	};

	/**
	 * ORMLite needs this to build an empty object before it sets each annotated field from a row.
	 */
	public CurAccount() {

	}

	/**
	 * Reads in the same order writeToParcel wrote, with _id first and msgNewTime last.
	 */
	public CurAccount(Parcel in) {
		this._id = in.readInt();
		this.auth_id = in.readString();
		this.name = in.readString();
		this.avatar = in.readString();
		this.wx_alias = in.readString();
		this.wx_origin_id = in.readString();
		this.service_type_info = in.readInt();
		this.is_verify = in.readInt();
		this.status = in.readString();
		this.reauth = in.readInt();
		this.biz = in.readString();
		this.hasNewMsg = in.readInt();
		this.msgNewTime = in.readInt();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getAuth_id() {
		return auth_id;
	}

	public void setAuth_id(String auth_id) {
		this.auth_id = auth_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getWx_alias() {
		return wx_alias;
	}

	public void setWx_alias(String wx_alias) {
		this.wx_alias = wx_alias;
	}

	public String getWx_origin_id() {
		return wx_origin_id;
	}

	public void setWx_origin_id(String wx_origin_id) {
		this.wx_origin_id = wx_origin_id;
	}

	public int getService_type_info() {
		return service_type_info;
	}

	public void setService_type_info(int service_type_info) {
		this.service_type_info = service_type_info;
	}

	public int getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(int is_verify) {
		this.is_verify = is_verify;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getReauth() {
		return reauth;
	}

	public void setReauth(int reauth) {
		this.reauth = reauth;
	}

	public String getBiz() {
		return biz;
	}

	public void setBiz(String biz) {
		this.biz = biz;
	}

	public void setHasNewMsg(int hasNewMsg) {
		this.hasNewMsg = hasNewMsg;
	}

	public int getHasNewMsg() {
		return hasNewMsg;
	}

	public int getMsgNewTime() {
		return msgNewTime;
	}

	public void setMsgNewTime(int msgNewTime) {
		this.msgNewTime = msgNewTime;
	}

}
