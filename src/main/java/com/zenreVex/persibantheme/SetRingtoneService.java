/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the item, folder and type
 * extras, chooses the public directory by type and fills the MediaStore columns. It then streams
 * the track in through open and out through copy, and makes the new entry the default sound. The
 * outcome is always sent as a local broadcast: any IOException or RuntimeException inside the try
 * turns it into ERROR.
 */
package com.zenreVex.persibantheme;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: it copies the track into the shared
 * sounds folder of that kind through MediaStore and makes it the default through RingtoneManager,
 * then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Start of every extra key and broadcast action, so callers must build names as this prefix
	 * plus, for example, AUDIO_ITEM or RINGTONE_SET.
	 */
	private static final String PREFIX = "com.zenreVex.persibantheme.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means ringtone. Any value other than alarm or notification also
		// falls through to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The last path segment of the item's uri, so a uri ending in /songs/track2.mp3 gives
		// track2.mp3. This name is used both for the MediaStore entry and for the file on older
		// systems.
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		String result = PREFIX + "RINGTONE_SET";
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is always audio/mpeg, whatever the source is.
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For each of the three known types exactly one of these flags is true. For any other type
		// value all three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// try-with-resources closes the source stream on every path, including a failed insert or
		// copy.
		try (InputStream in = open(item, folder)) {
			Uri uri;
			// From API 29 storage is scoped. The entry is placed by DISPLAY_NAME and RELATIVE_PATH
			// and written through the resolver's stream, with no file path at all.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// Below API 29 the file is written into the public directory first and only then
				// registered, with DATA pointing at it.
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is not checked. If the folder is still missing,
				// FileOutputStream throws an IOException and the outcome becomes ERROR.
				target.getParentFile().mkdirs();
				copy(in, new FileOutputStream(target));
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			// This call needs the WRITE_SETTINGS permission. Without it the SecurityException is a
			// RuntimeException and is reported as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = PREFIX + "ERROR";
		}
		// A receiver's filter must also list CATEGORY_DEFAULT, because every category on an intent
		// has to be present in the filter for it to match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The track from the assets, the cache or its URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Lookup order: an asset is opened from the app's assets; otherwise a cached copy is used
		// if its file exists; otherwise the track is downloaded from the item's URL.
		File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
		// A non-empty folder is put in front of the uri, so folder "a" and uri "t.mp3" open
		// "a/t.mp3". A null or empty folder opens the uri alone.
		return item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Only the output is closed here. The input belongs to the caller's try-with-resources.
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			// Each pass writes just the n bytes read, since the last read may fill only part of
			// the buffer.
			for (int n; (n = in.read(buffer)) != -1; ) {
				target.write(buffer, 0, n);
			}
		}
	}
}
