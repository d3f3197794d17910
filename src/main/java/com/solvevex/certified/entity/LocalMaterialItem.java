/*
 * Bundles one News with its list of NewsArticle entries and makes the pair Parcelable:
 * writeToParcel flattens both fields, and CREATOR rebuilds an item through the Parcel constructor,
 * which reads them back in the same order.
 */
package com.solvevex.certified.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;

import java.util.List;

public class LocalMaterialItem implements Parcelable {
    private News news;

    private List<NewsArticle> articles;

    public LocalMaterialItem(News news, List<NewsArticle> articles) {
        this.news = news;
        this.articles = articles;
    }

    /**
     * Reads the news first and the article list second; this order must match writeToParcel, or
     * each field would be read from the other's position in the parcel.
     */
    protected LocalMaterialItem(Parcel in) {
        news = in.readParcelable(News.class.getClassLoader());
        articles = in.createTypedArrayList(NewsArticle.CREATOR);
    }

    public static final Creator<LocalMaterialItem> CREATOR = new Creator<LocalMaterialItem>() {
        @Override
        public LocalMaterialItem createFromParcel(Parcel in) {
            return new LocalMaterialItem(in);
        }

        @Override
        public LocalMaterialItem[] newArray(int size) {
            return new LocalMaterialItem[size];
        }
    };

    public News getNews() {
        return news;
    }

    /**
     * Returns the stored article list itself rather than a copy, so a caller's changes to it
     * affect this item.
     */
    public List<NewsArticle> getItems() {
        return articles;
    }


    public void setArticles(List<NewsArticle> articles) {
        this.articles = articles;
    }

    public void setNews(News news) {
        this.news = news;

    }

    @Override
    public int describeContents() {
        // Zero marks that neither field carries special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(news, flags);
        dest.writeTypedList(articles);
    }
}
