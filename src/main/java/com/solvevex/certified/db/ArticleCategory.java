package com.solvevex.certified.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tab of the article lists: a group id or keyword index, and its title. Parcelable because
 * ArticleDragAdapter sends the removed category in a broadcast.
 */
public class ArticleCategory implements Parcelable {

	private int id;
	private String category;

	public static final Parcelable.Creator<ArticleCategory> CREATOR = new Parcelable.Creator<ArticleCategory>() {
		@Override
		public ArticleCategory[] newArray(int size) {
			return new ArticleCategory[size];
		}

		@Override
		public ArticleCategory createFromParcel(Parcel in) {
			return new ArticleCategory(in);
		}
	};

	public ArticleCategory() {

	}

	public ArticleCategory(Parcel in) {
		this.id = in.readInt();
		this.category = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(category);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
