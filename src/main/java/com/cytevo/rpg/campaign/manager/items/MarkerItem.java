/*
 * Holds a marker string and a font name, and moves them through an Android Parcel.
 */
package com.cytevo.rpg.campaign.manager.items;

import android.os.Parcel;
import android.os.Parcelable;

public class MarkerItem implements Parcelable {

    public String font;
    public String marker;

    public MarkerItem() {
    }

    /**
     * Reads marker then font, the same order writeToParcel writes them; swapping either side would
     * swap the two values.
     */
    public MarkerItem(Parcel in) {
        this.marker = in.readString();
        this.font = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(marker);
        dest.writeString(font);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MarkerItem createFromParcel(Parcel in) {
            return new MarkerItem(in);
        }

        @Override
        public MarkerItem[] newArray(int size) {
            return new MarkerItem[size];
        }
    };
}
