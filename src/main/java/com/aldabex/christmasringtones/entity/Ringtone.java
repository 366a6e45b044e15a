/*
 * Carries one ringtone between screens as a Parcelable: writeToParcel writes the five fields and
 * the Parcel constructor reads them back in the same order. Instances built from JSON get their
 * fields from Gson directly.
 */
package com.aldabex.christmasringtones.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ringtone of the list, read by Gson from Ringtones.json. path is "assets://..." for a bundled
 * ringtone and an http address for a remote one; progress is the cell's filled fraction.
 */
public class Ringtone implements Parcelable {
    private String id;
    private String name;
    private String path;
    private String thumb;
    private float progress;

    /**
     * The reads must follow writeToParcel's order exactly; swapping two of them would put one
     * string into another field.
     */
    protected Ringtone(Parcel in) {
        id = in.readString();
        name = in.readString();
        path = in.readString();
        thumb = in.readString();
        progress = in.readFloat();
    }

    /**
     * Android's Parcelable contract finds this static CREATOR by name to rebuild single ringtones
     * and arrays of them.
     */
    public static final Creator<Ringtone> CREATOR = new Creator<Ringtone>() {
        @Override
        public Ringtone createFromParcel(Parcel in) {
            return new Ringtone(in);
        }

        @Override
        public Ringtone[] newArray(int size) {
            return new Ringtone[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumb() {
        return thumb;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(thumb);
        dest.writeFloat(progress);
    }
}
