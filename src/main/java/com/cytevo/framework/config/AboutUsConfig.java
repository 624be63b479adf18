package com.cytevo.framework.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AboutUsConfig implements Parcelable {

    private String version;
    private String[] text;
    private ArrayList<String> logList;

    public AboutUsConfig(String version, String[] text, ArrayList<String> logList) {
        this.version = version;
        this.text = text;
        this.logList = logList;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: version, text, then the log
     * list.
     */
    public AboutUsConfig(Parcel in) {
        version = in.readString();
        text = in.createStringArray();
        logList = in.readArrayList(String.class.getClassLoader());
    }

    public static final Creator<AboutUsConfig> CREATOR = new Creator<AboutUsConfig>() {
        @Override
        public AboutUsConfig createFromParcel(Parcel in) {
            return new AboutUsConfig(in);
        }

        @Override
        public AboutUsConfig[] newArray(int size) {
            return new AboutUsConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(version);
        parcel.writeStringArray(text);
        parcel.writeList(logList);
    }

    /**
     * Gets the application version string
     * @return Application version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Gets the text entries, each one split at '|'
     * @return Parts of every entry, or null if there is no text
     */
    public String[][] getText() {
        if (text != null) {
            // "Title|Body" gives {"Title", "Body"}. The pipe is escaped because split takes a
            // regular expression.
            String[][] s = new String[text.length][];
            for (int i = 0; i < text.length; i++)
                s[i] = text[i].split("\\|");
            return s;
        } else
            return null;
    }

    /**
     * Gets the log data arranged into a list
     * @return List of strings
     */
    public ArrayList<String> getChangeLog() {
        // Returns the stored list itself, not a copy.
        return logList;
    }

}
