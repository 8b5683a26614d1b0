/*
 * Config keeps the root element's attributes through AttributeModel plus a module list. Parceling
 * writes the attributes, then the modules, and the private Parcel constructor reads them back in
 * that same order. Getters read attributes by name. String getters give null when an attribute is
 * absent, except getAppType. Flag getters give false unless the value is "true" in any case.
 * getStrictLevel gives 0 when absent.
 */
package com.talredex.Mirivex.Config.Model;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Arrays;

/** The app settings: the attributes of the config feed's root element, and its modules. */
public class Config extends AttributeModel {
    private final ArrayList<Module> modules;

    public Config(Attributes attributes) {
        super(attributes);
        // Starts empty; getModules returns this same list, not a copy, so additions to the
        // returned list change this Config.
        modules = new ArrayList<>();
    }

    private Config(Parcel in) {
        super(in);
        // Must read in writeToParcel's order: attributes through super first, then the module
        // list.
        modules = in.createTypedArrayList(Module.CREATOR);
    }

    public ArrayList<Module> getModules() {
        return modules;
    }

    /** Never null, "" when absent. */
    public String getAppType() {
        return str("appType") == null ? "" : str("appType");
    }

    public boolean isInActive() {
        // Boolean.parseBoolean gives true only for "true" in any case; an absent attribute or
        // other text such as "1" or "yes" gives false.
        return flag("inActive");
    }

    public String getInactiveText() {
        return str("inactiveText");
    }

    public String getInactiveLink() {
        return str("inactiveLink");
    }

    public String getGaAccountCode() {
        return str("gaAccountCode");
    }

    public String getPrimaryUI() {
        return str("primaryUI");
    }

    public String getSecondaryUI() {
        return str("secondaryUI");
    }

    public boolean isGroupFlagOn() {
        return flag("groupFlag");
    }

    public String getGroupAppType() {
        return str("groupAppType");
    }

    public boolean isBadgeIndicatorOn() {
        return flag("badgeIndicator");
    }

    public String getInstanceID() {
        return str("instanceId");
    }

    public boolean hasCategory() {
        return flag("hasCategory");
    }

    public boolean isCelsius() {
        return flag("celsius");
    }

    public boolean isHasReminder() {
        return flag("hasReminder");
    }

    public String getReminderTitle() {
        return str("reminderTitle");
    }

    public String getReminderText() {
        return str("reminderText");
    }

    public String getReminderLink() {
        return str("reminderLink");
    }

    /** Like 2024-05-01T10:00:00-0500. */
    public String getReminderDate() {
        return str("reminderDate");
    }

    /** Bottom-bar button names, from the comma-separated attribute "buttons". */
    public ArrayList<String> getButtons() {
        // E.g. "home,news,maps" gives [home, news, maps]. Entries are not trimmed, so "home, news"
        // keeps " news" with its space, and an empty attribute gives one empty entry. Each call
        // builds a fresh list.
        return str("buttons") == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(str("buttons").split(",")));
    }

    public int getStrictLevel() {
        // An attribute that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        return num("strictLevel");
    }

    public boolean isHasD2L() {
        return flag("hasD2L");
    }

    public String getD2lHostUrl() {
        return str("d2lHostUrl");
    }

    public String getD2lAppId() {
        return str("d2lAppId");
    }

    public String getD2lAppKey() {
        return str("d2lAppKey");
    }

    public boolean isPushEnabled() {
        return flag("pushEnabled");
    }

    public String getPushId() {
        return str("pushId");
    }

    public boolean isDirectoryVisible() {
        return flag("directoryVisible");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Modules are written after the attributes, the order the Parcel constructor reads them.
        out.writeTypedList(modules);
    }

    /**
     * Parcel readers rebuild a Config through this, via the private Parcel constructor.
     */
    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    /** Country dialling code put before short phone numbers, e.g. "+1"; null when absent. */
    public String getIsd() {
        return str("isd");
    }

    /** Whether the directory offers its filters to every user. */
    public boolean isDirectoryFilterOn() {
        return flag("directoryFilterOn");
    }
}
