/*
 * Wraps the attributes of one module element of the config feed, and each getter reads one named
 * attribute through helpers inherited from AttributeModel. The attributes constructor builds a
 * Module while the feed is parsed. The private parcel constructor, reached only through CREATOR,
 * rebuilds one by handing the parcel to the parent class.
 */
package com.talredex.Mirivex.Config.Model;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

/** One <module> element of the config feed. */
public class Module extends AttributeModel {

    public Module(Attributes attributes) {
        super(attributes);
    }

    /**
     * Reached only through CREATOR; the parent constructor reads the parcel, so nothing is read
     * here.
     */
    private Module(Parcel in) {
        super(in);
    }

    public int getId() {
        return num("id");
    }

    public String getDisplayName() {
        return str("name");
    }

    public String getSecurity() {
        return str("security");
    }

    public int getBaseModuleId() {
        return num("baseModuleId");
    }

    public String getFeedURL() {
        return str("feedURL");
    }

    public boolean isDistrictApp() {
        return flag("districtApp");
    }

    public boolean isUseExternalBrowser() {
        return flag("useBrowser");
    }

    public boolean isInitialCategory() {
        return flag("initialCategory");
    }

    public boolean isSkipDetails() {
        return flag("skipDetails");
    }

    /**
     * A missing attribute gives 0. A present value must be a decimal long, or Long.parseLong
     * throws NumberFormatException. str is called twice, once for the null test and once for
     * parsing.
     */
    public long getLastUpdated() {
        return str("lastUpdated") == null ? 0 : Long.parseLong(str("lastUpdated"));
    }

    public boolean isEnabled() {
        return flag("enabled");
    }

    public int getFlowSort() {
        return num("flowSort");
    }

    public int getListSort() {
        return num("listSort");
    }

    public boolean isDefaultInFlow() {
        return flag("defaultInFlow");
    }

    public String getPrimaryicon() {
        return str("primaryIcon");
    }

    public String getSecondaryicon() {
        return str("secondaryIcon");
    }

    /**
     * Lets Android rebuild a Module, or an array of them, from a parcel written by the inherited
     * writeToParcel.
     */
    public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator<Module>() {
        public Module createFromParcel(Parcel in) {
            return new Module(in);
        }

        public Module[] newArray(int size) {
            return new Module[size];
        }
    };
}
