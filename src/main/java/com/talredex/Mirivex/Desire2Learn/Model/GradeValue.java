/*
 * Holds one grade entry for JSON mapping, with its field names set by Gson's SerializedName, and
 * lets it pass between Android components as a Parcelable.
 */
package com.talredex.Mirivex.Desire2Learn.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** One grade of a user, as the D2L grade values call answers it. */
public class GradeValue implements Parcelable {
    @SerializedName("GradeObjectName")
    private String gradeObjName;
    /** 2 = pass/fail. */
    @SerializedName("GradeObjectType")
    private int gradeObjType;
    /** For example "8 / 10". */
    @SerializedName("DisplayedGrade")
    private String displayGrade;

    public String getGradeObjName() {
        return gradeObjName;
    }

    public int getGradeObjType() {
        return gradeObjType;
    }

    public String getDisplayGrade() {
        return displayGrade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes string, int, string. createFromParcel reads them back in the same order, so
        // adding a field means changing both methods the same way.
        dest.writeString(gradeObjName);
        dest.writeInt(gradeObjType);
        dest.writeString(displayGrade);
    }

    public static final Creator<GradeValue> CREATOR = new Creator<GradeValue>() {
        @Override
        public GradeValue createFromParcel(Parcel in) {
            // The fields are private and have no setters, so the creator fills them directly.
            GradeValue g = new GradeValue();
            g.gradeObjName = in.readString();
            g.gradeObjType = in.readInt();
            g.displayGrade = in.readString();
            return g;
        }

        @Override
        public GradeValue[] newArray(int size) {
            return new GradeValue[size];
        }
    };
}
