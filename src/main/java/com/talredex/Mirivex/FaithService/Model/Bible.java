/*
 * Mirrors the Bible JSON as nested levels: Testament, BookGroup, Book and Chapter. Each level has
 * a title, and only Chapter carries a link. Only the top-level list starts empty. The nested lists
 * are null until deserialization sets them, so code walking the tree must allow for null at each
 * level.
 */
package com.talredex.Mirivex.FaithService.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bible feed (JSON): testaments, each of groups of books, each book of chapters with the link
 * of the chapter's page.
 */
public class Bible {

    /**
     * Starts empty, so getTestaments answers an empty list rather than null when the feed has no
     * testaments.
     */
    private ArrayList<Testament> testaments = new ArrayList<Testament>();

    public List<Testament> getTestaments() {
        return testaments;
    }

    public static class Testament {
        private String title;
        /**
         * No initializer, so this stays null when the JSON leaves it out.
         */
        private List<BookGroup> bookGroups;

        public String getTitle() {
            return title;
        }

        public List<BookGroup> getBookGroups() {
            return bookGroups;
        }
    }

    public static class BookGroup {
        private String title;
        private List<Book> books;

        public String getTitle() {
            return title;
        }

        public List<Book> getBooks() {
            return books;
        }
    }

    public static class Book {
        private String title;
        private List<Chapter> chapters;

        public String getTitle() {
            return title;
        }

        public List<Chapter> getChapters() {
            return chapters;
        }
    }

    public static class Chapter {
        private String title;
        private String link;

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }
    }
}
