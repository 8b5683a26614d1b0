/*
 * Models the bulletins feed for Gson, which fills item's news items and categories. The fields
 * start as empty objects, so a feed that lacks them still yields empty lists. CREATOR from
 * JsonParcelable lets it pass through intents.
 */
package com.talredex.Mirivex.Bulletins.Model;

import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.Utils.JsonParcelable;

import java.util.ArrayList;

/** The bulletins feed: {"item":{"newsItems":[...],"categories":[...]}}; parcelled as its JSON. */
public class BulletinsData extends JsonParcelable {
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

    public static final Creator<BulletinsData> CREATOR = creator(BulletinsData.class);
}
