/*
 * Holds a list of tracks and a current row. next, previous and step walk the rows either in list
 * order or through a shuffled permutation of row positions. PlaylistBuilder collects tracks from
 * string arrays and copies its settings into a new Playlist on build. PlaylistFile stores that
 * state as JSON in a private file; load must come before read. Both nested classes use volatile
 * flags so another thread can cancel or poll them.
 */
package com.zenreVex.persibantheme;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the folder its asset tracks lie in and its shuffle and repeat
 * modes. PlaylistBuilder makes one from the resource arrays; PlaylistFile keeps it as JSON.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

	public enum ExpandPolicy { AUTOMATIC }

	/** Why the playlist moves on: a user's step, or the end of a track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Created lazily by ensureInitialized and shared by all playlists.
	 */
	private static Random random;

	public final String id;
	public final String title;
	public String folder;
	public String description;
	public String author;
	public String category;
	public ExpandPolicy expandPolicy;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String ownerClassName;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; both build and read set it to 0 when there are tracks.
	 */
	private int currentIndex = -1;
	/** The shuffled play order, list positions; made by shuffle. */
	private int[] order;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	static void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		// The index must be valid, because getItem returns null outside 0 to size-1.
		return getItem(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with AudioItem.areSame rather than by identity; the first match wins, and
			// -1 means no match.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, whether or not the same instance: both were built under one key. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** Makes a new random play order; the rows keep their positions. */
	public void shuffle() {
		ensureInitialized();
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			// Builds the permutation in place: each new position i is swapped in at a random slot
			// j in 0..i. For 3 tracks with j equal to 0, 0 and then 1, the order grows from [0] to
			// [1,0] to [1,2,0].
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
	}

	/**
	 * Moves to the next track of the play order. A manual step wraps around; at a track's end
	 * ONE_TRACK stays, ALL_TRACKS wraps and OFF ends the list. False when no track follows.
	 */
	public boolean next(AdvanceReason reason) {
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
			// When a track ends under ONE_TRACK the index stays put, and the result only tells
			// whether it is still valid.
			return isValidIndex(currentIndex);
		}
		// A manual step always wraps, but an automatic one wraps only under ALL_TRACKS. Under OFF,
		// the end of the last track returns false and leaves the index unchanged.
		int index = step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
		if (index == -1) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	public void previous() {
		// Always wraps, and does nothing on an empty list.
		int index = step(-1, true);
		if (index != -1) {
			currentIndex = index;
		}
	}

	/**
	 * Returns a row index, or -1 for an empty list or for a step past either end when wrap is
	 * false.
	 */
	private int step(int delta, boolean wrap) {
		int n = items.size();
		if (n == 0) {
			return -1;
		}
		// The shuffled order is used only while its length still equals the list size; otherwise
		// the rows are stepped in list order.
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == n;
		int position = currentIndex;
		// Finds where the current row sits in the order. If the row is absent, as with -1, the
		// position stays at the raw index.
		for (int i = 0; shuffled && i < n; i++) {
			if (order[i] == currentIndex) {
				position = i;
			}
		}
		position += delta;
		if (position < 0 || position >= n) {
			if (!wrap) {
				return -1;
			}
			// With 4 tracks and order [2,0,3,1], current row 3 sits at position 2, so next gives
			// order[3], row 1. From row 1, position 4 wraps to 0 and gives row 2.
			position = (position + n) % n;
		}
		return shuffled ? order[position] : position;
	}

	/**
	 * Whether the arrays name a remote track: such a list is expanded by its playlist manager and
	 * kept in a file, a list of assets alone is built straight from the arrays.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		// True as soon as one file entry is a URL; an empty array gives false.
		for (String file : context.getResources().getStringArray(filesResId)) {
			if (AudioItem.isUrl(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist: a screen's from its resource arrays, a manager's expansion from the
	 * arrays that its intent names. A cancel stops the tracks being added.
	 */
	public static class PlaylistBuilder {
		private final String id;
		private final String title;
		/** A screen's key for its playlist: the playlist's id, and the folder of its assets. */
		public String storageKey;
		/**
		 * When folder is null, build uses storageKey instead.
		 */
		public String folder;
		public String description;
		public String author;
		public String category;
		public ExpandPolicy expandPolicy;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a thread polling isRunning or isPending, or calling cancel, sees changes
		 * made by the building thread.
		 */
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			// The files array sets the track count. Cancel is checked before each track, so a
			// cancel from another thread stops the adding between tracks. A second call appends to
			// the same list.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(trackTypes, i))));
			}
			running = false;
			return this;
		}

		private static String at(String[] values, int index) {
			// For example, three files with two titles give the third track an empty title.
			return index < values.length ? values[index] : "";
		}

		/** The playlist, or null once cancelled. */
		public Playlist build() {
			// Marked built even when cancelled, so isPending is false afterwards in either case.
			built = true;
			if (cancelled) {
				return null;
			}
			// An explicit id wins over storageKey; with neither set, the id is null and
			// isSamePlaylist matches nothing.
			Playlist playlist = new Playlist(id != null ? id : storageKey, title);
			playlist.folder = folder != null ? folder : storageKey;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.expandPolicy = expandPolicy;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// The tracks are copied into the new playlist's own list, so later addTracks calls do
			// not change a built playlist.
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// True whenever no addTracks is in progress and build has not been called, including
			// after addTracks has finished.
			return !running && !built;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * A playlist kept as JSON in a file of the app's files, with the time it was saved. load reads
	 * the file and its time; read then gives its playlist.
	 */
	public static class PlaylistFile {
		public enum CancelMode { NONE, CANCELLED }

		private enum Phase { IDLE, LOADING, SAVING, DONE, FAILED }

		/**
		 * Set from another thread to stop load between buffers; save never checks it.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Volatile, so other threads can poll isLoading, isSaving and hasError while a load or
		 * save runs.
		 */
		private volatile Phase phase = Phase.IDLE;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		public boolean hasError() {
			return phase == Phase.FAILED;
		}

		public boolean isLoading() {
			return phase == Phase.LOADING;
		}

		public boolean isSaving() {
			return phase == Phase.SAVING;
		}

		/** Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException. */
		public void load(Context context, String filename) throws IOException {
			phase = Phase.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The read comes before the cancel check, so a cancel can cost one extra buffer,
				// but that buffer is not kept.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				// A cancelled load leaves json and timestamp as they were, yet it still ends in
				// DONE rather than FAILED.
				if (!isCancelled()) {
					json = new JSONObject(bytes.toString("UTF-8"));
					// A file without a timestamp throws JSONException here, which is rethrown as
					// IOException and marks the load FAILED.
					timestamp = json.getLong("timestamp");
				}
				phase = Phase.DONE;
			} catch (IOException | JSONException e) {
				phase = Phase.FAILED;
				// FileNotFoundException is an IOException and passes through unchanged; JSON
				// errors are wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist read(Context context) throws IOException {
			try {
				// Builds a new Playlist from the json that load kept. The id and items are
				// required; the other fields fall back to null.
				Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.category = json.optString("category", null);
				result.ownerClassName = json.optString("ownerClassName", null);
				// An unknown policy name throws IllegalArgumentException, which is reported the
				// same way as a JSON error.
				if (json.has("expandPolicy")) {
					result.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
				}
				JSONArray tracks = json.getJSONArray("items");
				// Shuffle and repeat modes are not in the file, so the result starts as SEQUENTIAL
				// and OFF, at the first track.
				result.currentIndex = tracks.length() > 0 ? 0 : -1;
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Each track needs a uri and a type; a missing title or description reads as
					// an empty string.
					result.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.Type.valueOf(track.getString("type"))));
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				phase = Phase.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * Needs the playlist given to the constructor; MODE_PRIVATE replaces any earlier file of
		 * the same name.
		 */
		public void save(Context context, String filename) throws IOException {
			phase = Phase.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				// org.json drops keys whose value is null, and read turns those absent keys back
				// into null.
				JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("ownerClassName", playlist.ownerClassName)
						.put("items", tracks);
				// Left out when null, so read leaves the policy null.
				if (playlist.expandPolicy != null) {
					file.put("expandPolicy", playlist.expandPolicy.name());
				}
				out.write(file.toString().getBytes("UTF-8"));
				phase = Phase.DONE;
			} catch (IOException | JSONException e) {
				phase = Phase.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
