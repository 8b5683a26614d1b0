package com.talredex.Mirivex.Common.Parser;

import android.os.Parcelable;

import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

/**
 * SAX handler whose parsed model DownloadOrRetreiveTask caches under getCacheFileName(), either
 * as one Parcelable (getModelData) or as a list (getModelList).
 */
public abstract class BaseParser extends DefaultHandler {

    public enum ParcelType { TYPE_PARCELABLE, TYPE_PARCELABLE_LIST }

    public abstract String getCacheFileName();

    public boolean isToCache() {
        return true;
    }

    public ParcelType getParcelType() {
        return ParcelType.TYPE_PARCELABLE;
    }

    public Parcelable getModelData() {
        return null;
    }

    /** Takes a model read back from the cache (null when there is none). */
    public void setModelData(Object data) {
    }

    public List<? extends Parcelable> getModelList() {
        return null;
    }

    public Parcelable.Creator<?> getModelCreator() {
        return null;
    }
}
