package com.renvafen.josadab;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. A url without a scheme names an asset in the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the resource arrays: audio is played as it is, live is a Shoutcast
	 * stream, playlist is an M3U list that expanding replaces with its tracks.
	 */
	public enum Type {
		AUDIO,
		LIVE,
		PLAYLIST;

		boolean isLive() {
			return this == LIVE;
		}

		/**
		 * AUDIO for a missing or unknown name.
		 */
		static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	String title;
	String url;
	String description;
	String artist = "";
	String album = "";
	String year = "";
	Type type;

	AudioItem(String title, String url, String description, Type type) {
		this.title = title != null ? title : "";
		this.url = url != null ? url : "";
		this.description = description != null ? description : "";
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Both present and with the same url.
	 */
	static boolean isSameTrack(AudioItem first, AudioItem second) {
		return first != null && second != null && first.url.equals(second.url);
	}

	boolean matches(AudioItem other) {
		return isSameTrack(this, other);
	}

	boolean hasUrl() {
		return url.length() > 0;
	}

	boolean isPlayable() {
		return hasUrl() && type != Type.PLAYLIST;
	}

	boolean isAsset() {
		return hasUrl() && Uri.parse(url).getScheme() == null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(url);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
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
