package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** The events feed's reply: the group's events changed since the asked time, and the tab counts. */
public class GroupEvents extends TabCounts {
    private String rm;
    private long server_timestamp;
    private List<Event> events;

    public String getRm() {
        return rm;
    }

    public long getServer_timestamp() {
        return server_timestamp;
    }

    public List<Event> getEvents() {
        return events;
    }

    /** One event; times are "yyyy-MM-dd HH:mm:ss" in the asked time zone, timestamp its start in epoch seconds. */
    public static class Event implements ListItem, Parcelable {
        private String eventId, groupId, title, description, location, startTime, endTime, displayEventTime, userName;
        private long timestamp;

        public Event() {
        }

        public String getEventId() {
            return eventId;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getLocation() {
            return location;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getDisplayEventTime() {
            return displayEventTime;
        }

        public String getUserName() {
            return userName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        protected Event(Parcel in) {
            eventId = in.readString();
            groupId = in.readString();
            title = in.readString();
            description = in.readString();
            location = in.readString();
            startTime = in.readString();
            endTime = in.readString();
            displayEventTime = in.readString();
            userName = in.readString();
            timestamp = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(groupId);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(location);
            dest.writeString(startTime);
            dest.writeString(endTime);
            dest.writeString(displayEventTime);
            dest.writeString(userName);
            dest.writeLong(timestamp);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel in) {
                return new Event(in);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };
    }
}
