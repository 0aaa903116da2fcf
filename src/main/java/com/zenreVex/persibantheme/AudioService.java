/*
 * Keeps one MediaPlayer at a time for the current track, replacing it on each prepare and
 * releasing it on stop. Playback moves from Stopped to Preparing to Playing, and between Playing
 * and Paused. Every change goes through setState, which copies the state into the playlist,
 * broadcasts it and shows or removes the foreground notification. Commands arrive as action
 * intents in onStartCommand. A PLAY for a playlist the service does not hold waits until a manager
 * reports that list through onPlaylistLoaded, whose work runs on the main thread. When a track
 * ends, the service moves to the playlist's next track or stops.
 */
package com.zenreVex.persibantheme;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the app's assets, remote tracks
 * from the cache when downloaded or else by URL, live streams by URL. Screens bind it for its
 * state and drive it with action intents; it reports through local broadcasts and shows a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared, and only Playing and Paused have a
	 * usable position and duration.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.zenreVex.persibantheme.";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final int NOTIFICATION_ID = 163700;
	private static final String CHANNEL_ID = "audio_player";
	/** The running service, which the playlist managers' worker threads hand loaded lists to. */
	private static volatile AudioService instance;

	/** Where the next track starts, in milliseconds; it is used once. */
	int startPosition;
	/**
	 * onPlaylistLoaded posts through this handler, so pendingPlay and the player are only touched
	 * on the main thread, where service and MediaPlayer callbacks also run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText;
	private boolean streaming;
	private boolean autoResume;
	/** A play request whose playlist is still being loaded by its manager. */
	private Intent pendingPlay;

	/** A manager loaded a playlist: a play request that waits for it plays now. */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Read once into a local because onDestroy may clear it in the meantime. A list that
		// arrives when no service is running is dropped.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Intent request = service.pendingPlay;
					// Only the awaited playlist id starts playback; any other loaded list, or a
					// load with nothing pending, is ignored. Example: a pending request with
					// PLAYLIST_ID "p1" and TRACK_INDEX 3 plays item 3 of p1 once p1 arrives.
					if (request != null && playlist.id != null && playlist.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID))) {
						// Cleared before playing, so a later load of the same list does not start
						// the track again.
						service.pendingPlay = null;
						service.setPlaylist(playlist);
						service.play(request.getIntExtra(EXTRA_TRACK_INDEX, 0));
					}
				}
			});
		}
	}

	/**
	 * A manager has expanded a playlist into this one; the screens hand the new list over
	 * through setPlaylist, so the service keeps playing what it has until then.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set at creation so onPlaylistLoaded can reach the running service. onDestroy clears it
		// after releasing the player.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// No STATE_CHANGED broadcast is sent on destroy; the player is only released.
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: the service holds list "a" and a PLAY names "b", so the request waits. A
			// PLAY with no id, or one that names "a", plays at once from the held list.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				waitForPlaylist(intent);
			} else {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// When next returns false, nothing changes and the current track keeps playing.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				prepare(playlist.getCurrentItem());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				// The current item is always prepared again, so the track restarts from the
				// beginning even when the index did not move.
				playlist.previous();
				prepare(playlist.getCurrentItem());
			}
		}
		// Not sticky: if the system kills the service, it is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/** A play request from a finished download: its playlist is loaded first, by its manager. */
	private void waitForPlaylist(Intent request) {
		// A newer waiting request replaces an older one, so only the latest waits.
		pendingPlay = request;
		// The requested title is shown while the list loads, although no player is running yet.
		nowPlayingText = request.getStringExtra(EXTRA_TITLE);
		PendingIntent load = request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (load != null) {
				// With no load intent, the request simply waits until some manager reports that
				// list.
				load.send();
			}
		} catch (PendingIntent.CanceledException e) {
			pendingPlay = null;
			sendError(e.toString());
		}
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes a screen's playlist; with auto-resume on, a stopped player starts its current track. */
	public void setPlaylist(Playlist playlist) {
		// No player is touched here, so a track that is playing keeps playing even if it is not in
		// the new list.
		this.playlist = playlist;
		if (playlist != null) {
			// The new list gets the service's state at once, because setState only updates the
			// list on the next change.
			playlist.playbackState = state;
			// Example: with auto-resume on, nothing playing and a current item in the list, that
			// track starts preparing. While Preparing, Playing or Paused, nothing starts.
			if (autoResume && state == PlaybackState.Stopped && playlist.getCurrentItem() != null) {
				prepare(playlist.getCurrentItem());
			}
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared, so its position and duration are known. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The current track plays from the network, not from the app or the cache. */
	public boolean isStreaming() {
		return streaming;
	}

	public int getCurrentPosition() {
		// Gives -1 while Stopped or Preparing, when the player is null or not yet ready to report
		// a position.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// The seek target is broadcast immediately, not after the seek completes.
			broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	public String getNowPlayingText() {
		// Falls back to the no_track string when the text is null or empty.
		return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Plays the playlist's track at index; the paused current track resumes instead. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Resumes only when paused at this index and the list still holds the same track there.
		// Otherwise the track is prepared from the start.
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The index is set before prepare, which reads the playlist's folder for asset tracks.
		playlist.setCurrentIndex(index);
		prepare(playlist.getItem(index));
	}

	private void prepare(AudioItem item) {
		if (item == null) {
			return;
		}
		// The old player is released first, so at most one exists and its callbacks stop.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with a
				// null or empty folder, "a.mp3" itself is opened.
				AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				streaming = false;
			} else {
				// createPath depends only on the uri, so any map gives the same cache path. An
				// existing file there counts as cached, whatever a map records.
				String cached = AudioCacheMap.EMPTY.createPath(item.uri);
				// Live streams always play from the network, even when a file exists at the cache
				// path.
				streaming = item.type.isLiveStream() || !new File(cached).exists();
				player.setDataSource(streaming ? item.uri : cached);
				// An uncached remote file also asks AudioCacheService to download it when caching
				// and auto-download are both on. The current play still streams.
				if (streaming && item.isCacheable() && !item.type.isLiveStream() && CachePrefs.isCacheEnabled() && CachePrefs.isAutoDownloadEnabled()) {
					startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
							.putExtra(PREFIX + "extra.FROM_URI", item.uri));
				}
			}
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
			broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_unable_to_play, item.title));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Reset after every prepare, so a start position set for one track never carries over to
		// the next.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		startPosition = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			prepare(playlist.getCurrentItem());
		} else {
			// With no next track, the player is released and the notification removed.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The title is read before stop, which clears currentItem.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		sendError(getString(R.string.error_unable_to_play, title));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// A pause in any other state, Preparing included, is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		nowPlayingText = null;
		setState(PlaybackState.Stopped);
		// An empty text tells listeners that nothing plays; getNowPlayingText itself falls back to
		// no_track.
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
	}

	private void releasePlayer() {
		// The null check lets stop, prepare and onDestroy each call this whether or not a player
		// exists.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// PLAYER_TYPE is always 0 from this service.
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		if (newState == PlaybackState.Stopped) {
			// Stopped removes the notification. Every other state posts it again, so each change
			// refreshes its title, text and icon.
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void sendError(String message) {
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private Intent broadcast(String name) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** Shows what plays; a tap opens the screen that owns the playlist. */
	private android.app.Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 on, notifications need a channel. It is created on every build, and an
			// existing channel keeps the user's settings.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Without an owner class name, the app's launch intent opens instead.
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (playlist != null && playlist.ownerClassName != null) {
			open = new Intent().setClassName(this, playlist.ownerClassName);
		}
		// SINGLE_TOP reuses the screen if it is already on top, and fromNotification tells the
		// screen how it was opened.
		open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(state == PlaybackState.Paused ? R.string.status_paused : R.string.status_playing))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(state != PlaybackState.Paused)
				.build();
	}
}
