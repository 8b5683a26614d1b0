/*
 * Parcels a model as one Gson JSON string. The creator reads that string back into the given class
 * with Gson. Every field to be kept must therefore be one Gson can serialize, and each subclass
 * needs its own CREATOR built by creator.
 */
package com.talredex.Mirivex.Utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** A model parcelled as its Gson JSON; each subclass's CREATOR is {@code creator(ItsClass.class)}. */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static <T extends JsonParcelable> Creator<T> creator(Class<T> type) {
        return new Creator<T>() {
            public T createFromParcel(Parcel in) {
                return new Gson().fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Java cannot create a T[] directly, so the array is made by reflection from the
                // class.
                return (T[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }
}
