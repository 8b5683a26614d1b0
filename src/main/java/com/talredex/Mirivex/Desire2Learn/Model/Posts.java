/*
 * Groups the types for discussion posts. RichText holds a message's plain and HTML bodies, and
 * Post holds one post's ids, subject, date and RichText message. Post is a Parcelable, and its
 * nullable parent id travels as an int.
 */
package com.talredex.Mirivex.Desire2Learn.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** Discussion posts of a D2L topic. */
public class Posts {

    /** Rich text as D2L sends it: plain text and HTML. */
    public static class RichText {
        private String Text;
        private String Html;

        public String getText() {
            return Text;
        }

        public String getHtml() {
            return Html;
        }
    }

    /** One post; the fields carry the D2L JSON names. */
    public static class Post implements Parcelable {
        private int ForumId;
        private int TopicId;
        private int PostId;
        private int PostingUserId;
        /** null for a post that starts a thread. */
        private Integer ParentPostId;
        private String Subject;
        private String DatePosted;
        /**
         * Starts as an empty RichText, so writeToParcel and createFromParcel can reach
         * Message.Text and Message.Html on a new Post without creating it first.
         */
        private RichText Message = new RichText();

        public int getForumId() {
            return ForumId;
        }

        public int getTopicId() {
            return TopicId;
        }

        public int getPostId() {
            return PostId;
        }

        public int getPostingUserId() {
            return PostingUserId;
        }

        /** 0 for a post that starts a thread. */
        public int getParentPostId() {
            // Checks for null before unboxing, because unboxing a null Integer throws
            // NullPointerException.
            return ParentPostId == null ? 0 : ParentPostId;
        }

        public String getSubject() {
            return Subject;
        }

        public String getDatePosted() {
            return DatePosted;
        }

        public RichText getMessage() {
            return Message;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ForumId);
            dest.writeInt(TopicId);
            dest.writeInt(PostId);
            dest.writeInt(PostingUserId);
            // Goes through getParentPostId, so a null parent is written as 0. After a round trip
            // the field holds 0, not null, and the getter answers 0 either way.
            dest.writeInt(getParentPostId());
            dest.writeString(Subject);
            dest.writeString(DatePosted);
            // Reads RichText's private fields directly, which Java allows because Post and
            // RichText are both nested in Posts.
            dest.writeString(Message.Text);
            dest.writeString(Message.Html);
        }

        public static final Creator<Post> CREATOR = new Creator<Post>() {
            @Override
            public Post createFromParcel(Parcel in) {
                Post p = new Post();
                p.ForumId = in.readInt();
                p.TopicId = in.readInt();
                p.PostId = in.readInt();
                p.PostingUserId = in.readInt();
                // Autoboxes the int, so ParentPostId is never null after unparcelling.
                p.ParentPostId = in.readInt();
                p.Subject = in.readString();
                p.DatePosted = in.readString();
                p.Message.Text = in.readString();
                p.Message.Html = in.readString();
                return p;
            }

            @Override
            public Post[] newArray(int size) {
                return new Post[size];
            }
        };
    }
}
