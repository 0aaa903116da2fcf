package com.zenreVex.persibantheme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (uri relative to the playlist's folder), a remote file
 * or a live stream (uri a URL).
 */
public class AudioItem implements Parcelable {
	/** A track's kind, named in the screen's track_types array: "stream" or "file". */
	public enum Type {
		FILE, LIVE_STREAM;

		static Type fromName(String name) {
			// Any other name, in any case and including null, gives FILE.
			return "stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * One shared instance is returned by every empty() call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist;
	public String album;
	public String year;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for no track; it is the same as no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isUrl(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isUrl() {
		return isUrl(uri);
	}

	public boolean isAsset() {
		return !isUrl();
	}

	/** Remote tracks may be downloaded into the cache. */
	public boolean isCacheable() {
		return isUrl();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri.equals(other.uri) && type == other.type
				&& String.valueOf(title).equals(String.valueOf(other.title))
				&& String.valueOf(description).equals(String.valueOf(other.description));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same. A null and a non-null never do, in either order, because
		// isSameAs rejects a null argument.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads in exactly this order, so the two must change together.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates these arguments left to right, which matches the write order of uri,
			// title, description and type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
