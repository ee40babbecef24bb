/*
 * Describes a track and converts it to and from JSON and a Parcel. toJson and fromJson pair up
 * through the same keys, and writeToParcel and CREATOR through the same field order. The type
 * travels as its enum name in both forms.
 */
package com.mivavan.app478937;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it is (url, an asset name for asset tracks), what it is (type)
 * and the text shown for it.
 */
public class AudioItem implements Parcelable {

    /** The track types that the screens' track_types resource arrays name (lower case). */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * A null name means REMOTE. Other names are trimmed and upper-cased in the US locale, so "
         * stream " gives STREAM, and an unknown name throws IllegalArgumentException.
         */
        static Type parse(String name) {
            return name == null ? REMOTE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.REMOTE);
    }

    /** A stream shows its url next to its title, a file does not. */
    public boolean showUrl() {
        return type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded for offline play. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Two items match only with the same type and an equal non-null url; an item with a null url
     * never matches, not even itself.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == null ? b == null : a.isSameAs(b);
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so an unset title, description, album,
        // artist or year is left out, and fromJson reads it back as null.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // Only url and type are required, and the type must be an exact enum name as toJson writes
        // it.
        AudioItem item = new AudioItem(json.getString("url"), json.optString("title", null),
                json.optString("description", null), Type.valueOf(json.getString("type")));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel read for read, or fields land in the wrong
        // places.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type comes last in the parcel, after album, artist and year, so it is filled in
            // below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
