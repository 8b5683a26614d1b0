package com.talredex.Mirivex.Config.Model;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

import java.util.HashMap;

/** A config feed element kept as its XML attributes; getters read them by name. */
public abstract class AttributeModel implements Parcelable {
    private final HashMap<String, String> attrs = new HashMap<>();

    AttributeModel(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            attrs.put(attributes.getQName(i), attributes.getValue(i));
        }
    }

    @SuppressWarnings("unchecked")
    AttributeModel(Parcel in) {
        attrs.putAll(in.readHashMap(String.class.getClassLoader()));
    }

    /** The attribute's value, or null when it is absent. */
    String str(String name) {
        return attrs.get(name);
    }

    int num(String name) {
        return attrs.containsKey(name) ? Integer.parseInt(attrs.get(name)) : 0;
    }

    boolean flag(String name) {
        return Boolean.parseBoolean(attrs.get(name));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(attrs);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
