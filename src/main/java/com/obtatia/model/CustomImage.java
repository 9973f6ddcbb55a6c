/*
 * Holds the four URLs of one image, built either from the API's JSON by convertToObject or from a
 * Parcel through CREATOR. A Parcel is read back by position, so writeToParcel and the Parcel
 * constructor must keep the same order of the four strings. The getters only return the fields,
 * and any of them may be null.
 */
package com.obtatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One image in its four sizes, keyed as the API sends them: "o" original, "l" HD, "m" medium
 * and "s" small.
 */
public class CustomImage implements Parcelable {
    private String original_url;
    private String hd_url;
    private String medium_url;
    private String small_url;

    public static final Creator<CustomImage> CREATOR = new Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel(Parcel in) {
            return new CustomImage(in);
        }

        @Override
        public CustomImage[] newArray(int size) {
            return new CustomImage[size];
        }
    };

    public CustomImage() {
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; if one order changes without the
     * other, the sizes come back swapped.
     */
    protected CustomImage(Parcel in) {
        original_url = in.readString();
        hd_url = in.readString();
        medium_url = in.readString();
        small_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(original_url);
        dest.writeString(hd_url);
        dest.writeString(medium_url);
        dest.writeString(small_url);
    }

    /**
     * Null gives null. Absent sizes stay null.
     */
    public static CustomImage convertToObject(JSONObject json) {
        if (json == null) return null;

        CustomImage image = new CustomImage();
        // The null fallback is what keeps a missing key null; the one-argument optString would
        // give an empty string, which callers could not tell apart from a real value.
        image.original_url = json.optString("o", null);
        image.hd_url = json.optString("l", null);
        image.medium_url = json.optString("m", null);
        image.small_url = json.optString("s", null);
        return image;
    }

    public String getOriginalURL() {
        return original_url;
    }

    public String getHdURL() {
        return hd_url;
    }

    public String getMediumURL() {
        return medium_url;
    }

    public String getSmallURL() {
        return small_url;
    }
}
