/*
 * Runs an audio player screen: a track list backed by a Playlist, transport controls, and
 * per-track actions for ringtone, notification and alarm sounds, sharing, caching and a track-info
 * dialog. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves an expandable playlist, unbinds both services and unregisters the
 * receivers. A fixed playlist is built from resource arrays in onCreate, while an expandable one
 * is loaded or expanded by Audio163778_PlaylistManager, which reports through
 * PlaylistManagerReceiver and hands the result over through getLastPlaylist. Shuffle and repeat
 * modes live in a preferences file and are pushed into both the local playlist and the one the
 * service plays. Ringtone-type actions pass a write-settings check, then a storage permission
 * check, carried between callbacks by pendingPermissionType and pendingPermissionTrack, before
 * SetRingtoneService is started.
 */
package com.zenreVex.persibantheme;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and receives row taps and row
 * context-menu requests from PlaylistAdapter.
 */
public class Audio163778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * getEventAction lowercases this and appends "_event", giving "audio_event".
     */
    private static final String ACTION_SUFFIX = "Audio";
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a newer now-playing
     * text may replace it.
     */
    private String statusText;
    private TextView titleView;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding turns true as soon as a
     * bind is requested; onStart checks both so a second bind is not issued while the first is
     * still connecting, and onStop clears both.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean serviceBinding = false;
    /**
     * Set from the return value of bindService in onStart, so it is true once the bind request is
     * accepted, before cacheConnection reports the connection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Initial icon color; applyControlColors replaces it with the toolbar theme's primary text
     * color or with the swatch foreground color.
     */
    private int normalIconColor = -536870913;
    /**
     * Dimmed color used for the shuffle and repeat indicators when the mode is off;
     * applyControlColors derives it from normalIconColor through the theme's secondary text color.
     */
    private int tintColor = -536870913;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareVisible = true;
    /**
     * Whether the options menu keeps its refresh action; set when the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh action while the menu holds it, else null; updateRefreshItem expands its action
     * view to show work in progress and hideRefreshItem collapses it.
     */
    private MenuItem refreshMenuItem;
    int defaultTitleId = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means no request is waiting. Otherwise the type is 1, 2 or 3 for ringtone, notification
     * or alarm, and it is also the request code given to requestPermissions, so
     * onRequestPermissionsResult can pick the ringtone kind from it.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamPreference = PlayerType.STREAM;
    /**
     * True when a refresh began before refreshMenuItem existed; onCreateOptionsMenu then expands
     * the item, and hideRefreshItem clears the flag.
     */
    private boolean progressStarted;
    private boolean retainingInstance;
    /**
     * Kept between calls so that a new message replaces the text of the one already showing
     * instead of stacking another toast.
     */
    private Toast toast = null;
    private CacheTracker cacheTracker;
    private CacheSyncTask cacheSyncTask;
    /**
     * The track-info dialog is built from these fields; fillTrackInfo writes them, onPrepareDialog
     * reads them, and onSaveInstanceState with onCreate carries them across recreation along with
     * the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; it is parcelled into
     * instance state so a recreated screen resumes the lookup, and presentTrackInfo or a cancel
     * clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled by onDestroy or by cancelling the progress dialog.
     */
    MetadataTask metadataTask;
    /**
     * A stream url for which onPrepareDialog skips the live lookup and shows basic info at once;
     * volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources;
     * this decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the adapter is refreshed; onCreate
     * starts it at false.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick, so successive ticks alternate the time display between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread's message loop; the
     * dialog steps of the track-info flow go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent, -1 for none; it is played once, by
     * onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PROGRESS_STARTED = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the per-activity preferences from
     * getPreferences, while PLAYLIST_MODE and REPEAT_MODE go to the named file from getPrefs; in
     * this class refreshAdapter reads LIST_INDEX back to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * The file the playlist manager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio163778_playlist.json";
    /**
     * Storage key for every playlist built here, and the asset folder onPrepareDialog falls back
     * to when no playlist is loaded yet.
     */
    private static final String PLAYLIST_PATH = "Audio163778/playlist_635257_417767_163778";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Sent as the player type extra with every play and start intent from this screen.
     */
    private static final int PLAYER_TYPE = 0;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int SET_RINGTONE_REQUEST = 50;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Extras read by the audio, cache and playlist services.
     */
    private static final String TRACK_INDEX_EXTRA = "com.zenreVex.persibantheme.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.zenreVex.persibantheme.extra.PLAYER_TYPE";
    private static final String FROM_URI_EXTRA = "com.zenreVex.persibantheme.extra.FROM_URI";
    private static final String PLAYLIST_LOAD_INTENT = "com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT";
    private static final String CACHE_DOWNLOAD_ACTION = "com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD";

    private static final String FILENAME_EXTRA = "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";

    /**
     * Broadcasts that AudioServiceReceiver listens for; onStart registers them with the local
     * broadcast manager.
     */
    private static final String STATE_CHANGED_BROADCAST = "com.zenreVex.persibantheme.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST = "com.zenreVex.persibantheme.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = "com.zenreVex.persibantheme.broadcast.TRACK_CHANGED";
    private static final String ERROR_BROADCAST = "com.zenreVex.persibantheme.broadcast.ERROR";

    /**
     * Outcome broadcasts registered for SetRingtoneReceiver in onStart.
     */
    private static final String RINGTONE_SET = "com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.zenreVex.persibantheme.SetRingtoneService.ERROR";

    /**
     * Playlist manager results handled by PlaylistManagerReceiver; the action strings include this
     * screen's class name.
     */
    private static final String PLAYLIST_LOADED = "com.zenreVex.persibantheme.Audio163778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.zenreVex.persibantheme.Audio163778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.zenreVex.persibantheme.Audio163778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.zenreVex.persibantheme.Audio163778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.zenreVex.persibantheme.Audio163778.PlaylistManager.broadcast.ERROR";

    /**
     * Connection to AudioService; when it connects, the UI is refreshed and the local and service
     * playlists are reconciled before any pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The service is read from the binder's serviceReference; the result is checked for
            // null below, yet serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Done first so the seek bar and buttons reflect the service before the playlists are
            // reconciled.
            refreshPlayerUi();
            if (audioService != null) {
                // A service paused on this same playlist restarts the blinking time display that a
                // new screen does not have.
                if (isPlaybackActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            // If the service already holds a non-empty list that isSamePlaylist matches, that
            // instance is adopted so both sides share one object and its current index; if the
            // service list is null or empty, the local list is handed over; a different non-empty
            // list is left as is.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // Playback starts from position 0 with auto-resume off, the same reset
                        // playTrackAt performs.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // An explicit track from the intent takes precedence over the pending
                    // auto-play of track 0; both markers are cleared so the play runs only once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect starts a new CacheSyncTask that lines row
     * cache states up with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The service is given its current file first and then asked to load this screen's own
            // cache file, so the sync task that follows reads the right cache states.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio163778_cache.dat");
            // The task reads its activity field in doInBackground, so the field must be set before
            // execute; onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio163778.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheTracker = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick before that does
            // nothing.
            if (currentTimeView != null) {
                // The flag names the state to apply on this tick and is then flipped, so the view
                // is shown on one tick and hidden on the next.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * text; it reposts itself only while isPlaying holds, so a pause or stop ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar is still handed the raw value,
                    // while the text shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return ACTION_SUFFIX.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the sendRingtone toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * A named private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenreVex.persibantheme.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf never returns null and throws for an unknown name,
     * so the fallback chain below runs only when getPrefs returns null, trying the playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, stores the
     * name with commit, which writes synchronously, and shows the toast only when it is non-empty;
     * the menu path passes null, so it shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Records the pending type and track, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it
     * is missing, the request goes out either after a rationale dialog or at once, and
     * onRequestPermissionsResult finishes the job; if it is granted, the ringtone is sent now and
     * the pending pair is cleared.
     */
    private void startPermissionFlow(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused once before; the rationale dialog explains the need
            // first, and only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, so the matching
                                // case in onRequestPermissionsResult picks the ringtone kind.
                                ActivityCompat.requestPermissions(Audio163778.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap clears the pending pair so a
                // later result cannot act on a stale track.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sends
            // nothing, but the pending pair is still cleared.
            switch (type) {
                case 1: sendRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: sendRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: sendRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given age limit; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist from resources. onCreate passes PLAYLIST_MAX_AGE_MILLIS, or 0
     * while track info is showing or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163778.PlaylistManager.action.LOAD", null, this, Audio163778_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds the share text. Title "Song" with album "Best" and year "1999" gives "Song (Best,
     * 1999)"; a shareable item then appends a space and its uri. Without a title only the uri is
     * used. The result is wrapped in the listening_to string; an empty one stays empty, so callers
     * use the default title.
     */
    private String describeItem(AudioItem item) {
        String itemString = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parts are joined with ", " in album, artist, year order; for example title
                // "Song" with only artist "Band" gives "Song (Band)".
                if (haveAlbum || haveArtist || haveYear) {
                    String infoString = name + " (";
                    if (haveAlbum) {
                        infoString += album;
                        if (haveArtist) {
                            infoString += ", " + artist;
                        }
                        if (haveYear) {
                            infoString += ", " + year;
                        }
                    } else if (haveArtist) {
                        infoString += artist;
                        if (haveYear) {
                            infoString += ", " + year;
                        }
                    } else if (haveYear) {
                        infoString += year;
                    }
                    infoString += ")";
                    name = infoString;
                }
                itemString = name;
                // The uri is appended only for url items; for a local file the title text stands
                // alone.
                if (item.isUrl()) {
                    if (itemString.length() > 0) {
                        itemString += " ";
                    }
                    itemString += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemString = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one is returned
        // unchanged.
        return itemString.length() > 0 ? getString(R.string.listening_to, itemString) : itemString;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163778_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when a service is bound, a local playlist exists and isSamePlaylist matches it
     * with the service's playlist; the receiver, the buttons and the seek bar use this to ignore
     * playback of some other playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the static setLastPlaylist before the SAVE intent
     * starts, so the manager finds it waiting when it handles the action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163778.PlaylistManager.action.SAVE", null, this, Audio163778_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio163778_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * track in the per-activity preferences; refreshAdapter later scrolls back to the stored row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list; 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the local current index first, then takes the item from the adapter; if both the item
     * and the service exist, the playlist is handed to the service and a play intent for that
     * index is started. Without a bound connection it binds, so onServiceConnected refreshes the
     * UI; otherwise the UI is refreshed now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, which must therefore run before any call here.
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {item = adapter.getItem(position);}

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio163778.this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, position);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again,
                // and makes refreshPlayerUi treat the title as unset and take the service's
                // now-playing text.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, valueOf never yields
     * null, so the fallbacks run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's list, shuffling when SHUFFLE is
     * chosen, then updates the indicator, persists the mode and shows any non-empty toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // The service's list takes the new mode even when it holds a different playlist.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = serviceList.equals(playlist);
                }
                // The service list is reshuffled only when matches reports that it differs from the
                // local list shuffled above.
                if (!samePlaylist) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it with tintColor; SHUFFLE only recolors the
     * current icon with normalIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Any value other than SHUFFLE and SEQUENTIAL falls to the default branch and
                // looks like SEQUENTIAL.
                case SHUFFLE:
                    button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK switches to the repeat-one icon at full
     * color; ALL_TRACKS shows the plain icon at full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            switch (mode) {
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Of the two setColorFilter calls, the last one decides the color,
                // normalIconColor.
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A color of -1 means use the toolbar theme's primary text color; if no toolbar theme
     * resolves, normalIconColor keeps its previous value. tintColor starts equal to
     * normalIconColor and is replaced by the theme's secondary color derived from it when the
     * theme resolves.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                normalIconColor = color;
            }
        } else {
            normalIconColor = color;
        }
        tintColor = normalIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalIconColor);
        }
        // Transport icons and both time texts get the full color, while the shuffle and repeat
        // indicators get the dimmed tint until updateModeIndicators runs.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalIconColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalIconColor);
        }
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play request, then
     * builds the playlist from resources or asks the playlist manager for it. The manager's answer
     * arrives through the receiver that onStart registers, so it is handled once the screen has
     * started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio163778_activity_title);
        // The music_controls layout is inflated into the stub; if inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control routes its clicks to onClick; play and pause are also cached in fields for
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // layoutManager is kept in a field because savePlaylistState reads the first visible row
        // from it and refreshAdapter scrolls it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks a default title id that has not been set.
        if (defaultTitleId == -1) {
            defaultTitleId = TitleFormatter.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog, title and refresh state from a recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A lookup in progress counts as restoring track info, which makes the load below pass
            // an age limit of 0.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(PROGRESS_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        // An AUTO_PLAY_TRACK extra of -1 or an absent extra means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded through the
        // manager and a fixed one is built from the resource arrays at once. If a load is already
        // running, the result will come to the receiver, so only the flags are recomputed on a
        // fresh start and the refresh progress is shown while expanding.
        if (!Audio163778_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163778_track_types,
                    R.array.Audio163778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start with no dialog passes 86400000 ms, one day; while
                // track info is showing or being restored, 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // The resource arrays list the files, titles, descriptions and types of the
                // tracks; stored modes are applied before build, and refreshAdapter shows the
                // result.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio163778_track_files,
                        R.array.Audio163778_track_titles,
                        R.array.Audio163778_track_descriptions,
                        R.array.Audio163778_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163778_track_types,
                        R.array.Audio163778_track_files);
            }
            if (Audio163778_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Colors start from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyControlColors(-1);
    }

    /**
     * Pins share to the action bar or removes it, keeps refresh only when needRefreshAction is
     * set, and expands refresh now if a refresh began before the menu existed; the base class then
     * gets the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content banner again once the delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and drops the pending item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinking stops with the screen; a new one starts its own.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Play hands the local playlist to the service and starts at its current index, or at 0
     * without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the local index and redraw the list. The two indicators cycle their
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent carries the current index and player type 0; the service is
                    // the one that decides which track this resolves to.
                    intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev only moves this list's highlight and does
                // not touch the service.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and announces the new one with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the mode submenus, share, stop, refresh and jump to current track; toastText stays
     * null, so mode changes made here show no toast. The shuffle cases leave consumed false, so
     * the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        String toastText = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                break;
            // Prefers the service's now-playing text when it is prepared, adding the uri for a url
            // item; otherwise it describes the local current item; if both give nothing, the
            // default title is used.
            case R.id.share: {
                String shareText = "";
                // This branch runs whenever the service is prepared, even when it plays another
                // playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // For example, with nothing playing and no current item, the text becomes
                // listening_to filled with the formatted default title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
            // return to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the list to the current track; without one, a long toast says there is
                // no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The pause button shows only when playing is reported and the service plays this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = isPlaybackActive();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink while playback is paused; the runnable alternates the current-time view
     * between shown and hidden.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible; this needs currentTimeView, so before that
     * view is found the blinker keeps running.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the user to let this app change system settings. OK opens the system write-settings
     * page for this package, and onActivityResult resumes with startPermissionFlow if the
     * permission was granted; Cancel or dismissal clears the pending pair.
     */
    private void startWriteSettingsFlow(final int trackType, final int trackIndex) {
        pendingPermissionType = trackType;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result returns under SET_RINGTONE_REQUEST.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.zenreVex.persibantheme"));
                        startActivityForResult(settingsIntent, SET_RINGTONE_REQUEST);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone
     * also needs telephony. Each failure shows a long toast; on success SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void sendRingtone(int trackIndex, int trackType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for every ringtone
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(trackType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && trackType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", trackType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(trackType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row position,
     * which onContextItemSelected decodes. An invalid index adds nothing; a null item gets a
     * generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens the track-info dialog.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs telephony, matching the check in sendRingtone.
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this playlist;
     * otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped here so they do not overwrite this
            // screen's title or seek bar.
            if (!isPlaybackActive()) return;

            if (STATE_CHANGED_BROADCAST.equals(action)) {
                String stateName = intent.getStringExtra("com.zenreVex.persibantheme.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // The state extra carries an AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing resets time and progress and shows pause, since playback is about
                    // to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop nulls progressBar, so it is looked up again here.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player, which also restarts the one-second
                    // position poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                // Position updates are applied only when the seek bar has already been looked up.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenreVex.persibantheme.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                String text = intent.getStringExtra("com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes no_track; a real text is blanked while the service
                // is stopped, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (TRACK_CHANGED_BROADCAST.equals(action)) {
                // Nothing to update.
            } else if (ERROR_BROADCAST.equals(action)) {
                // The error message replaces the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each group maps to one action on the track at the given position. Groups 1 to 3 first check
     * the write-settings permission, then enter the storage permission flow. Handled groups return
     * true and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action, as set up in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        // -1 marks an item with no track position; it goes straight to the base class.
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Without write-settings access, the settings flow runs first and resumes the
                // permission flow from onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startPermissionFlow(1, position);
                        } else {
                            startWriteSettingsFlow(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startPermissionFlow(2, position);
                        } else {
                            startWriteSettingsFlow(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startPermissionFlow(3, position);
                        } else {
                            startWriteSettingsFlow(3, position);
                        }
                    }
                    break;
                // Shares the row's describeItem text, or the default title when that is empty;
                // failures show a toast and send nothing.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and attaches a PendingIntent that plays it
                // once the download finishes; the play intent also carries a PendingIntent that
                // reloads this playlist's file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The play and load PendingIntents get separate request codes from
                            // IdGenerator, since PendingIntents whose intents and codes match are
                            // treated as one.
                            int requestId = IdGenerator.next();
                            Playlist contextList = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.zenreVex.persibantheme.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX_EXTRA, position);
                            playIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE);
                            if (contextList != null) {
                                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_ID", contextList.id);
                            }
                            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX", Audio163778_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.zenreVex.persibantheme.extra.TITLE", itemTitle);
                            }
                            // The load intent is created by the playlist manager for
                            // PLAYLIST_FILENAME.
                            Intent loadIntent = Audio163778_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a download intent that carries the same
                                // auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                    intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // The same download without auto-play.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the track.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio163778.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio163778.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds a track to 0. The current track of the playing playlist is also seeked
                // in the service; for any other row only the stored cache progress is reset, which
                // needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through a bound cache service, or through a
                // started service with a delete intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * After the write-settings page, the storage permission flow continues only if writing is now
     * allowed and a pending pair survives; otherwise, when writing is still not allowed, the pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                boolean canContinue = false;
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        canContinue = true;
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                if (canContinue) {
                    startPermissionFlow(pendingPermissionType, pendingPermissionTrack);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the shuffle-on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The default entry is shuffle on; only SEQUENTIAL switches the check to off.
                int menuItemID = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemID = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(menuItemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuItemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from startPermissionFlow; a grant sends the
     * ringtone for the pending track, and a denial sends nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, whether granted, denied or passed to the
        // base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens: EXPANDED
     * expands again, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio163778_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Collapses the refresh progress and clears progressStarted so onCreateOptionsMenu does not
     * expand it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Fills the seek bar, times, title and buttons from the service while it plays this playlist,
     * and installs a seek listener. When nothing of this playlist is active, the controls are
     * reset to 0:00 and no_track and the list is redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop nulls the field.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlaybackActive()) {
                progressBar.setEnabled(true);
                // Before the service is prepared there is no duration, so the bar just sits at 0.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when the title is unset, the
                    // view was dropped, or it shows no_track, so an error text set by the receiver
                    // survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionString = "0:00";
                    if (position != -1) {
                        progressBar.setProgress(position);
                        positionString = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime(positionString);
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormat.format(duration);
                    }
                    setTotalTime(durationString);
                    // Starts the one-second position poll; progressRunnable keeps it going while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is installed on every refresh and replaces the previous one.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                        // Only user drags seek, so the poller's setProgress calls do not feed back
                        // into the service; the time text follows the drag even when another
                        // playlist plays.
                        if (isFromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No active playback of this playlist, so the bar is disabled and everything is
                // reset.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell carrying the storage key, stored modes and owner class, and
     * hands it to the manager through setLastPlaylist. The intent then sends the resource array
     * ids and the file name and asks the manager to save after expanding; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163778_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.storageKey = PLAYLIST_PATH;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlistToExpand = expander.build();
        Audio163778_PlaylistManager.setLastPlaylist(playlistToExpand);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163778_track_files);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163778_track_titles);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163778_track_descriptions);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163778_track_types);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it through progressStarted when the menu has not
        // been created yet.
        updateRefreshItem();
    }

    /**
     * Saves the track-info state, the title and the refresh flags so onCreate can restore them
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a lookup is running, so onCreate treats its
        // presence as a lookup to resume.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadStreamUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_STARTED, progressStarted);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * With a menu item present the action view is expanded and progressStarted becomes false;
     * without one, progressStarted becomes true so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshItem() {
        boolean started = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        progressStarted = started;
    }

    /**
     * From API 23 the system write-settings grant is checked; earlier levels report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Telephony is assumed present unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Binds AudioService with a START intent and AudioCacheService, registers the three receivers
     * once each, then refreshes the player; onStop undoes all of this, so each start registers
     * fresh receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamPreference = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still in flight is not requested twice.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.zenreVex.persibantheme.audio.action.START", null,
                        Audio163778.this, AudioService.class);
                intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, true when the bind request was
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep a receiver from being registered twice between a start and a stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(POSITION_CHANGED_BROADCAST);
            filter.addAction(TRACK_CHANGED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the last known state right away; onServiceConnected refreshes again once the
        // service is attached.
        refreshPlayerUi();
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its background; the
     * foreground color is applied either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    // Points the service at the freshly loaded playlist, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // If the service's list equals the old local list, no index matching is needed. A
        // different list that isSamePlaylist does not match is left alone and the method returns.
        // Otherwise the playing item is located in newList, its playback state is copied, and the
        // service is handed newList.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // Compared with the local playlist field, which the receiver has already replaced
                // with newList before calling here.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is kept when its item isSame as the service's
                    // current item; otherwise the item is searched in the new list.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Matched first by item, then by uri. For example, if the service
                            // plays item A at index 4 and the new list holds A at index 6, the new
                            // list's current index becomes 6.
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search is not applied, so the new list keeps
                    // its own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // A null service list skips the matching, and the new list is handed over without a
            // copied playback state.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Adopts the playlist the manager produced and pushes it to the service; a failed load falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old local one; it stays true when the service has no list.
                boolean setPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setPlaylist = false;
                }
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist = Audio163778_PlaylistManager.getLastPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the loaded playlist back through the manager right away.
                    savePlaylist();
                    // A true flag implies audioService is non-null, which the check above ensures.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redrawn after the playlist swap so isPlaybackActive sees the new list; a
                    // paused service restarts the blink.
                    refreshPlayerUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption as for a load, without saving, since the expand request already
                // asked the manager to save.
                boolean setPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist = Audio163778_PlaylistManager.getLastPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when getLastPlaylist returns nothing.
                hideRefreshItem();
            } else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to update.
            } else if (PLAYLIST_ERROR.equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI, by
                // hiding the refresh progress.
                String statusString = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: hideRefreshItem(); break;
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached views that onStart and
     * refreshPlayerUi look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A fixed resource playlist is rebuilt on every onCreate, so only an expandable one is
        // written out.
        if (playlistExpandable) {
            if (!Audio163778_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelled here because the task reads the cache service that is unbound just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or lost connection is unbound too; serviceBinding is cleared together with the
        // binding, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding sets cacheBound false, so the next onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver field is nulled after unregistering, so onStart's null checks register it
        // again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again after the next start.
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created with empty text and filled below, so the same Toast serves every message.
            if (toast == null) {
                toast = Toast.makeText(Audio163778.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks whether a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio163778 activity;

        /**
         * Runs off the main thread. With the audio service bound, it also derives the playing
         * states of rows; without it, only the downloaded flags are reconciled with the disk. The
         * result is whether any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With the cache disabled, every cached row is treated as having no file and is
                // unmarked.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // item so that no row matches it.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String fromUri = listItem.uri;
                            boolean matchingCurrentItem = listItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(fromUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                                // A row marked cached whose file is gone, or whose cache is
                                // disabled, is marked not downloaded.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued rows that are cacheable and not
                                // live are downloaded; otherwise, rows left in PLAYING or
                                // STREAMING that are not the current item become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchingPlaylist || !matchingCurrentItem)) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when neither holds, the
                            // row is left as it is.
                            if (matchingPlaylist && matchingCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(fromUri, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled; rows
                    // that need no change are skipped with continue before modified is set.
                    int count = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String fromUri = listItem.uri;
                            if (activity.audioCacheService.isAvailable(fromUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                                if (item.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute, which redraws the list when it is true.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean modified = (Boolean)o;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call with this activity for its first three arguments, or
     * else swaps in the current playlist. It then scrolls to the saved row and runs any pending
     * auto-play; without a bound service the auto-play waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        int listIndex = 0;
        // The adapter is created here once and reused afterwards, so its listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Audio163778.this, Audio163778.this, Audio163778.this,
                    playlist, R.layout.audio_list_row_audio163778);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {adapter.setPlaylist(playlist);}
        }
        // The saved row defaults to 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs here only when both the playlist and the service exist.
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            // The requested track is consumed even when nothing is played, so it runs at most
            // once.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; it never interrupts playback that is running.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Track 0 under the same rule as the explicit track.
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the two dialogs once; the legacy dialog mechanism then reuses them until removeDialog
     * drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // An indeterminate progress dialog shown while info loads; cancelling it stops the
            // lookup and removes the dialog so a later request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The lookup is cancelled only while a task is recorded; otherwise the cancel
                // changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Closing the dialog either way clears the flag, so a recreated
                                // screen does not reopen it.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isNewMetadata(String url) {
        // False for a null url and for the url held in lastBadStreamUrl, so that stream is not queried
        // again.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * For the progress dialog, starts the lookup that fits the pending item; for the info dialog,
     * fills the sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The lookup ends in presentTrackInfo, which removes this dialog and shows the info
            // one.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams go to StreamInfoTask; other items go to AssetInfoTask when they
                    // are assets and to MetadataLoadTask when they are not.
                    if (item.type.isLiveStream()) {
                        // Live-stream metadata is fetched only for a url other than lastBadStreamUrl.
                        // For that url, basic info is shown at once.
                        if (isNewMetadata(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoStreamCallback(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            presentTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback callback = new TrackInfoReadyCallback(this, item);
                        // Assets are opened as file descriptors under the playlist folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String uri = item.uri;
                                // A screen recreated while looking up has no playlist until it loads;
                                // the folder is then its key.
                                String parent = playlist != null ? playlist.folder : PLAYLIST_PATH;
                                // For example, folder "music" and uri "song.mp3" give
                                // "music/song.mp3"; a null or empty folder uses the uri alone.
                                String path = parent != null && !"".equals(parent) ? parent + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are looked up by their uri.
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed on a later pass of the
                    // message loop, with a long toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            // Each section, heading, line and text, is shown only when its field is non-empty and
            // hidden otherwise; a missing title shows track_has_no_title instead.
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while showingTrackInfo is set.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                            if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                            if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                            if (artistText != null) {artistText.setVisibility(View.GONE);}
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                            if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                            if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                            if (albumText != null) {albumText.setVisibility(View.GONE);}
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                            if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                            if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                            if (yearText != null) {yearText.setVisibility(View.GONE);}
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
                            if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
                            if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                            if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
                            if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is restored only when a description is
                                // shown.
                                final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    // Posted so the scroll runs on a later pass, once the new text
                                    // has been laid out.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
                            if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                            if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the dialog fields from the item and, when there is one, the stream's load result;
     * artist, album and year are always blanked, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult loadResult) {
        // LoadResult.empty() is compared by identity and means no loaded data.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            // The platform line separator joins the title parts and the stream status lines.
            String lineSep = System.getProperty("line.separator");
            // For example, item title "Radio" with stream title "Now" gives "Radio", two line
            // separators, then "Now"; an empty stream title leaves just "Radio".
            trackInfoTitle = loadResult.getStreamTitle().length() > 0
                    ? item.title + lineSep + lineSep + loadResult.getStreamTitle() : item.title;
            // A non-zero status picks the online text, zero the offline one.
            int stringResId = loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String statusString = getString(stringResId);
            String currentListenersString = getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
            String peakListenersString = getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
            String maxListenersString = getString(R.string.metadata_max_listeners, loadResult.maxListeners);
            String bitRateString = getString(R.string.metadata_bitrate, loadResult.bitrate);
            // Five lines: status, current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            trackInfoShoutcast = statusString + lineSep +
                    currentListenersString + lineSep +
                    peakListenersString + lineSep +
                    maxListenersString + lineSep +
                    bitRateString;
        } else {
            // Without load data the dialog shows only the item title and no stream section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup and shows its result. The task and pending item are cleared at once, while the
     * dialog steps are posted to the handler's thread: remove the progress dialog, fill the
     * fields, reset the scroll and show the info dialog.
     */
    void presentTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // Cleared before posting so a save in the meantime does not record a finished lookup as
        // still pending.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting makes the dialog calls run on the handler's thread even when a task callback
            // calls this method.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }

            });
        }
    }
}
