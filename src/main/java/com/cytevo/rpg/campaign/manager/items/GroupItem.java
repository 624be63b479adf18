/*
 * Carries one group's data, namely an owning ParseObject, a name, an id, a color as both string
 * and int, and member strings, so it can travel through an Android Parcel. writeToParcel and the
 * Parcel constructor must handle fields in the same order: parent, groupName, groupId, colorStr,
 * color, then a member count followed by that many strings. CREATOR rebuilds instances through
 * that constructor.
 */
package com.cytevo.rpg.campaign.manager.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class GroupItem implements Parcelable {

    public ParseObject parent;
    public List<String> members = new ArrayList<>();
    public String groupName;
    public String groupId;
    public String colorStr;
    public int color;

    public GroupItem() {
    }

    public GroupItem(Parcel parcel) {
        parent = parcel.readParcelable(ParseObject.class.getClassLoader());

        groupName = parcel.readString();
        groupId = parcel.readString();
        colorStr = parcel.readString();
        color = parcel.readInt();

        // The count written ahead of the members says how many strings follow; a count of 0 gives
        // an empty list.
        int size = parcel.readInt();
        members = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            members.add(parcel.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any field added here must be read back at the same position in the Parcel constructor,
        // or every later read shifts.
        parcel.writeParcelable(parent, 0);

        parcel.writeString(groupName);
        parcel.writeString(groupId);
        parcel.writeString(colorStr);
        parcel.writeInt(color);

        parcel.writeInt(members.size());
        for (String item : members) {
            parcel.writeString(item);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };
}
