package com.talredex.Mirivex.Bulletins.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;

import java.util.ArrayList;

/** The bulletins feed: {"item":{"newsItems":[...],"categories":[...]}}; parcelled as its JSON. */
public class BulletinsData implements Parcelable {
    private Item item = new Item();

    public static class Item {
        private ArrayList<NewsItem> newsItems = new ArrayList<>();
        private ArrayList<String> categories = new ArrayList<>();

        public ArrayList<NewsItem> getNewsItems() {
            return newsItems;
        }

        public ArrayList<String> getCategories() {
            return categories;
        }
    }

    public Item getItem() {
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<BulletinsData> CREATOR = new Creator<BulletinsData>() {
        public BulletinsData createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), BulletinsData.class);
        }

        public BulletinsData[] newArray(int size) {
            return new BulletinsData[size];
        }
    };
}
