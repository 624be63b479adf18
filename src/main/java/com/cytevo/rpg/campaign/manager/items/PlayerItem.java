/*
 * Carries one player's name, role name, user and role ids, color and group list through an Android
 * Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes them: four
 * strings, the color, then a group count followed by that many nested GroupItem parcelables.
 */
package com.cytevo.rpg.campaign.manager.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlayerItem implements Parcelable {

    public String name;
    public String roleName;
    public String userId;
    public String roleId;
    public int color;
    public ArrayList<GroupItem> groups = new ArrayList<>();

    public PlayerItem() {
    }

    public PlayerItem(Parcel parcel) {
        name = parcel.readString();
        roleName = parcel.readString();
        userId = parcel.readString();
        roleId = parcel.readString();
        color = parcel.readInt();

        // The count prefix tells the loop how many groups to read; 0 leaves an empty list.
        int size = parcel.readInt();
        groups = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Each group is read with GroupItem's class loader, so the nested object is rebuilt by
            // GroupItem.CREATOR.
            groups.add((GroupItem) parcel.readParcelable(GroupItem.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(roleName);
        parcel.writeString(userId);
        parcel.writeString(roleId);
        parcel.writeInt(color);

        // Written ahead of the groups so the reading constructor knows when to stop.
        parcel.writeInt(groups.size());
        for (GroupItem item : groups) {
            parcel.writeParcelable(item, 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PlayerItem createFromParcel(Parcel in) {
            return new PlayerItem(in);
        }

        @Override
        public PlayerItem[] newArray(int size) {
            return new PlayerItem[size];
        }
    };
}
