/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with each
 * track's download state kept by a bound AudioCacheService, and the playlist loaded, expanded and
 * saved by Audio163776_PlaylistManager. onStart binds both services and registers the local
 * receivers, and onStop undoes that. Between the two, service callbacks and broadcasts update the
 * shared playlist, audioService and audioCacheService fields and refresh the list and the player
 * controls. A playlist is either built from resource arrays in onCreate or arrives later in a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, after which syncWithServicePlaylist, refreshList
 * and the mode indicators bring the service and the screen in line. Track info takes two managed
 * dialogs: preparing the progress dialog starts a loader task, and the task's callback ends in
 * showTrackInfo, which opens the info dialog.
 */
package com.zenreVex.persibantheme;

import android.app.AlarmManager;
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
 * The activity is itself the click listener for the player buttons and the adapter's row-click and
 * row-context-menu listener, so row taps, row menus and control buttons are handled by methods of
 * this class.
 */
public class Audio163776
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Name used by the playlist manager to save the playlist for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio163776_playlist.json";
    
    /**
     * Name used by the cache service to save the cache data for this activity.
     */
    private static final String CACHE_FILENAME = "Audio163776_cache.dat";
    
    /**
     * Bundle keys for save/restoring the activity state.
     */
    static private final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key under which onSaveInstanceState stores lastBadStreamUrl and onCreate reads it
     * back.
     */
    static private final String KEY_LAST_BAD_HTML = "LastBad7Html";
    static private final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static private final String KEY_STATUS_TEXT = "StatusText";
    static private final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static private final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Dialog ids.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs shown with showDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog runs on each show: it fills the info dialog or starts the loader task
     * behind the progress dialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Broadcast receivers used locally by the activity.
     */
    private AudioServiceReceiver audioServiceReceiver;     // Receives broadcasts from AudioService
    /**
     * Each receiver field is non-null only from its registration in onStart until its
     * unregistration in onStop, which is how onStart tells whether it must register it again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;       // Receives broadcasts from SetRingtoneService
    private PlaylistManagerReceiver playlistManagerReceiver; // Receives from Audio163776_PlaylistManager
    
    /**
     * Local broadcast manager for registering to receive broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A task that checks the cache state of the playlist items.
    */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dialog view for the track info dialog.
     */
    private View trackInfoView;
    /**
     * Scroll position for the description in the Track Info dialog.
     */
    int trackInfoScrollY;
    /**
     * Data for repopulating the Track Info dialog after config change.
     */
    String trackInfoTitle;
    /**
     * These strings, with trackInfoTitle, go into the bundle in onSaveInstanceState and come back
     * in onCreate, so onPrepareDialog can refill the info dialog after recreation. A null or empty
     * value hides that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Task that runs in the background while loading a track's info.
     */
    MetadataTask trackInfoTask;
    /**
     * Track item currently being used for Track Info retrieval.
     */
    AudioItem pendingTrackItem;
    /**
     * The most-recently-seen not-good URL. A load is not re-attempted until the URL changes.
     */
    volatile String lastBadStreamUrl;
    /**
     * A flag that determines whether the "refresh playlist" mechanism should be activated.
     */
    private boolean playlistExpandable;
    
    /**
     * A pending auto-play operation, awaiting successful binding.
     */
    private boolean autoPlayPending;
    
    /**
     * Set while the activity is retaining its instance across a configuration change.
     */
    private boolean retainingInstance;
    /**
     * The recycler view showing the list of tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A reference to the refresh button.
     */
    private MenuItem refreshMenuItem;
    /**
     * A flag that controls the animation of the refresh menu item. It is preserved across
     * lifecycle changes; when the refresh menu item is created, its animation is turned on
     * based on this flag.
     */
    private boolean refreshAnimating;
    /**
     * A flag that indicates whether the options menu should have a "refresh" button.
     */
    private boolean needRefreshAction;
    /**
     * Flag that indicates whether the track info dialog is open or not.
     */
    boolean showingTrackInfo;
    /**
     * The playlist used by this activity.
     */
    private Playlist playlist;

    /**
     * Cache state tracker used by this activity.
     */
    private CacheTracker cacheTracker;

    /**
     * The player mode read from the preferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The toolbar color, used as a background color for the music controls.
     */
    private int toolbarColor;
    /**
     * The string id of the default title in the share text; -1 until onCreate asks TitleFormatter.
     */
    int defaultTitleId = -1;
    /**
     * Pending permission request code.
     */
    private int pendingPermissionType = -1;

    /**
     * Track index waiting on a permission step, paired with pendingPermissionType. Both are -1
     * when nothing is pending. They keep their values across the confirm dialog, the system
     * permission prompt and the write-settings screen, so the result handlers know which track and
     * which sound type to set. The decline, cancel, grant and result paths reset them to -1.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Toast reused for short messages.
     */
    private Toast toast = null;

    /**
     * Foreground color for controls that are active.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Foreground color for controls that are inactive.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Flag that indicates that the audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * A flag used to keep the service from being bound multiple times.
     */
    private boolean bindPending = false;

    /**
     * Which context menu entries are offered.
     */
    private boolean contextRingtoneEnabled = true;
    /**
     * These flags are only read in this class. onCreateItemContextMenu adds an entry for each
     * enabled flag, onContextItemSelected checks the flag again before acting on groups 1 to 4,
     * and shareMenuEnabled decides in onCreateOptionsMenu whether the toolbar share item stays.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * The audio service connection.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder carries a reference to the service. The null checks that follow cover the
            // case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true; // note that the service is available now
            // updatePlayerUi needs the service before it can show the seek bar, times and title
            // for this playlist, so it runs right after the field is set.
            updatePlayerUi();
            isVerboseLogging();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused track from this playlist makes the current-time text blink, the same
                // cue the Paused broadcast starts.
                startBlinking();
            }

            // the playlist may have changed while the service was down -- compare playlists,
            // and if that happened, update the activity playlist
            if (playlist != null && audioService != null) {
                // The service may hold a playlist from an earlier session or from another screen.
                // An empty one is treated as none.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // When the service plays the same content, the activity adopts the service's
                    // instance. Later matches checks in syncWithServicePlaylist then match.
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist; // make sure they're the same
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // update the list adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is switched to the service's instance so that rows and
                        // service refer to one object.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else {
                    // make sure the service has a playlist
                    audioService.setPlaylist(playlist);
                    // With no usable playlist in the service, it takes this activity's playlist,
                    // so later play, next and previous requests refer to the tracks shown here.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
                // consumed here or in refreshList, whichever first runs with both a playlist and a
                // service. Resetting it to -1 keeps the other method from playing it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // update the shuffle mode and repeat mode indicator graphics
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here. onStop reads serviceBound together with bindPending to
            // decide whether to unbind.
            serviceBound = false;
        }
    };

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Flag for whether the cache service is bound or not.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // note that the service is available now
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded(CACHE_FILENAME);
            // The sync task reconciles each item's cache record with the files on disk and with
            // the player's state. Its activity field must be set before execute, because
            // doInBackground reads the playlist and both services through it. The task is kept in
            // cacheSyncTask so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio163776.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheTracker depends on the cache service, so it is dropped when the service goes.
            cacheTracker = null;
            isAutoPlayEnabled();
        }
    };
    
    /**
     * A timer used to cause the current time indicator to flash.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is set only after setCurrentTimeText or a lookup has run, so an
            // early tick does nothing. Since blinkVisible starts false, the first tick hides the
            // text, the next one shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Flag that indicates whether the current time text should currently
     * be visible (true) or hidden (false). Used to make the text blink.
     */
    private boolean blinkVisible = false;

    /**
     * The seek bar in the player controls.
     */
    private SeekBar seekBar;

    /**
     * Constructed with no looper argument, so it posts to the thread that created the activity,
     * the main thread. The track-info steps use it to reach dialogs from there.
     */
    private final Handler handler = new Handler();
    
    /**
     * The "Current time" indicator in the player UI.
     */
    private TextView currentTimeView;

    /**
     * The "Total time" indicator in the player UI.
     */
    private TextView totalTimeView;

    /**
     * Cached lookup of the title view. playTrackAt and onStop set it back to null so the next
     * setTrackTitle looks it up again, and updatePlayerUi treats null as a sign that the
     * now-playing text still has to be shown.
     */
    private TextView trackTitleView;

    /**
     * Status text saved so that it can be restored after config changes.
     */
    private String statusText;

    /**
     * The "Play" button UI in the player view.
     */
    private ImageButton playButton;
    
    /**
     * The "Pause" button UI in the player view.
     */
    private ImageButton pauseButton;
    
    /**
     * The display rotation from the last time we looked.
     */
    private int displayRotation = -1;

    /**
     * If non-negative, the track index to autoplay.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The audio player service, which will be non-null while bound.
     */
    private AudioService audioService;

    /** Updates the seek bar and the current time while playing. */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Without a bound service or a seek bar the runnable returns without reposting, which
            // ends the one-second update chain.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the text then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing lets the chain end by itself after a pause or
                    // stop. updatePlayerUi, which the Playing broadcast calls, starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio163776.this.progressRunnable, 1000);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };
    
    /**
     * Permission result request code for ringtone.
     */
    static private final int READ_STORAGE_PERMISSION_REQUEST_CODE_RINGTONE = 1;
    /**
     * Permission result request code for notification sound.
     */
    static private final int READ_STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    /**
     * Permission result request code for alarm.
     */
    static private final int READ_STORAGE_PERMISSION_REQUEST_CODE_ALARM = 3;

    private static final int WANT_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHE_PLAY_NOW_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_NOW_GROUP_ID = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_STOPPED_GROUP_ID = 15;
    private static final int PLAY_PAUSE_GROUP_ID = 16;
    private static final int PLAY_STOP_GROUP_ID = 17;
    private static final int PLAY_REWIND_GROUP_ID = 18;
    private static final int CACHE_DELETE_CACHED_FILE_GROUP_ID = 19;

    /**
     * Get the text describing the given track, for sharing.
     * @param item The track.
     * @return The "listening to" text.
     */
    private String buildListeningText(AudioItem item)
    {
        // Builds "title (album, artist, year)" with only the parts present. Example: title "Song",
        // album "A", no artist, year "2001" gives "Song (A, 2001)". With no title the URI is used.
        // The result is the formatted listening_to string; an empty one, as for a null item, stays
        // empty, so callers use the default title.
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasAlbum) {
                        titleWithDetails += album;
                        if (hasArtist) {
                            titleWithDetails += ", " + artist;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        titleWithDetails += artist;
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleWithDetails += year;
                    }
                    title = titleWithDetails + ")";
                }

                // A URL track adds its uri after a space, so the listening text names both the
                // track and the place it streams from.
                if (item.isUrl())
                {
                    trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    trackTitle = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }
    
    /**
     * Request permission to write external storage, then set the track as a ringtone.
     * @param type Permission request code (1 ringtone, 2 notification, 3 alarm).
     * @param track Track index within {@link #playlist}.
     */
    private void requestRingtonePermission(int type, int track)
    {
        // The pending values are stored before any prompt, so the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can finish or clear the request later.
        pendingPermissionType = type;
        pendingTrackIndex = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without the grant a permission request is made, and the ringtone is set later from
        // onRequestPermissionsResult using pendingTrackIndex.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // we don't yet have permission; request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // When the system says a rationale should be shown, the request goes out only
                // after the user confirms this app's own dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                        public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingPermissionType is the request code, so
                                                  // onRequestPermissionsResult can map codes 1, 2 and
                                                  // 3 back to ringtone, notification and alarm.
                                                  ActivityCompat.requestPermissions(
                                                          Audio163776.this,
                                                          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                          pendingPermissionType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // Declining, or any button other than OK, drops the
                                                  // pending request so that a later result does not
                                                  // act on it.
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                        public void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }
            // the rationale isn't needed; the system dialog is enough
            ActivityCompat.requestPermissions(this,
                                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                              type);
            return;
        }

        // permission already granted; convert the request code to a ringtone type
        switch (type)
        {
            case READ_STORAGE_PERMISSION_REQUEST_CODE_RINGTONE:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case READ_STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case READ_STORAGE_PERMISSION_REQUEST_CODE_ALARM:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager with the LOAD action, the playlist file name and a maximum age
     * in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. PlaylistManagerReceiver then installs the playlist or falls back to
     * refreshPlaylist.
     */
    private void loadPlaylist(long expirationMilliSecs)
    {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163776.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio163776_PlaylistManager.class);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSecs);
        startService(intent);
    }

    /**
     * Fill in the track info fields from the given stream status.
     */
    private void setTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcast;
        // A null result, or one that is LoadResult.empty() compared by reference, counts as no
        // stream data. Otherwise the title becomes the item title, a blank line and the stream
        // title (when that is non-empty). The stream block lists status, current and unique
        // listeners, peak, maximum and bitrate on five lines joined by the platform line
        // separator.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here, so onPrepareDialog hides those sections. The
        // description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Clearing these first stops onSaveInstanceState from saving the lookup as still running,
        // and leaves the progress dialog's cancel listener no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The dialog work is posted instead of run inline because this method is reached from
            // inside onPrepareDialog or from a task callback. The posted runnable removes the
            // progress dialog, fills the fields, resets the scroll position and then shows the
            // info dialog.
            handler.post(new Runnable() {
                                 @Override
                                 public void run()
                                 {
                                     removeDialog(DIALOG_GET_TRACK_INFO);
                                     setTrackInfo(item, result);
                                     trackInfoScrollY = 0;
                                     showingTrackInfo = true;
                                     showDialog(DIALOG_TRACK_INFO);
                                     isNewMetadata(item.uri);
                                 }
                             }
            );
        }
    }

    /**
     * Updates the shuffle indicator to match the specified shuffle mode.
     * @param mode The shuffle mode to match in the indicator UI.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE keeps whatever drawable the button already has and only tints it active.
            // SEQUENTIAL and any other mode set the plain shuffle icon and tint it inactive.
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle mode in the playlist and service, then updates the indicator graphic to show the
     * new shuffle mode. Also displays a Toast with the (localized) string.
     * @param mode The shuffle mode to set.
     * @param msg The message for the Toast. Passing null or empty suppresses the Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            // Shuffling the local playlist here lets the list show the new order right away.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // the service playlist is only shuffled again when it isn't the local playlist
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = (playlist != null) ? playerPlaylist.equals(playlist) : false;
                if (!isSame) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored under PLAYLIST_MODE with commit, which writes synchronously.
                // getShuffleMode reads this key first, so from now on the stored value decides the
                // mode in this class.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // onOptionsItemSelected passes null to change the mode without a toast. onClick passes the
        // localized on or off text.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    
    /**
     * Updates the repeat-mode indicator graphic to match the given mode.
     * @param mode The mode to use.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK and ALL_TRACKS are tinted active with different icons. OFF and anything
            // else get the plain repeat icon tinted inactive.
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the repeat mode. The playlist is updated, and if the player service exists it is set to
     * the same mode. Then the repeat mode indicator graphic is updated. Finally, the provided
     * message is displayed using a Toast. If the message is null or empty, the toast is skipped.
     * @param mode The repeat mode to set.
     * @param msg The message for the Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null) {
            // Unlike shuffle, the service gets the repeat mode through its setter, not through its
            // playlist's field.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE. getRepeatMode reads it back first, so this value wins
                // over the playlist's own field.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showConfirmDialog(String msgTxt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertBuilder
            = new AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to the cancel listener.
        alertBuilder
            .setMessage(msgTxt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * Show either the play or the pause button.
     * @param playing True when playback is running.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button appears only while playback runs and the service holds this playlist.
        // Playback started from another playlist therefore leaves the play button showing here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private static boolean isPlaybackUiEnabled()
    {
        return true;
    }

    /**
     * Whether the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty. Otherwise the
        // cache service maps the name to a path and the file system is checked.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Tests whether the URI differs from the last URI known to be bad.
    private boolean isNewMetadata(String uri)
    {
        // While lastBadStreamUrl is null, any non-null uri counts as new. onPrepareDialog uses
        // this so that a live stream whose uri matches the last bad one skips the stream query and
        // shows its info with an empty result.
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    private static String formatTime(int position)
    {
        return TimeFormat.format(position);
    }

    private void requestWriteSettingsPermission(int type, int track)
    {
        // Same pending bookkeeping as requestRingtonePermission. Here the confirm dialog leads to
        // the system write-settings screen for this package, and onActivityResult picks the
        // request up again under WANT_WRITE_SETTINGS.
        pendingPermissionType = type;
        pendingTrackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                            intent.setData(Uri.parse("package:com.zenreVex.persibantheme"));
                                            startActivityForResult(intent, WANT_WRITE_SETTINGS);
                                            break;
                                        }
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                        {
                                            pendingPermissionType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                        }
                                 }
                             }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                              }
                         });
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service without a playlist simply takes the new one at the end of this method.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // The receivers assign the new list to playlist before calling here. A service
                // playlist equal to it therefore needs no index search.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service busy with different content keeps its playlist: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // if the current index does not match the service's item, look it up
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's playback state, so its state matches what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Display the given message in a UI Toast.
     * @param msg
     */
    private void showToast(String msg)
    {
        // One Toast object is reused, so a new message replaces the text of the previous one. Null
        // or empty messages show nothing.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isVerboseLogging()
    {
        return false;
    }

    /**
     * Apply the foreground colors to the player controls.
     * @param color The active color, or -1 to take it from the toolbar theme.
     */
    private void applyControlColors(int color)
    {
        // -1 means take the primary text color of the toolbar theme. If that theme attribute does
        // not resolve, activeColor keeps its earlier value, which starts at 0xdfffffff. Opaque
        // white is also -1 as an int, so a white textColor from onToolbarSwatchReady takes the
        // theme path as well.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color
        // when the toolbar theme resolves. Play, pause, previous, next, title and times get the
        // active color. Shuffle and repeat get the inactive one until their indicators are updated
        // for the current modes.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }
    
    /**
     * Launch the service that sets the track as a ringtone.
     * @param index Index of the track to set-as-ringtone.
     * @param type Ringtone type (1 ringtone, 2 notification, 4 alarm tone).
     */
    private void setAsRingtone(int index, int type)
    {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony when the type is a ringtone. The first failing check
        // shows a long toast and stops. Otherwise SetRingtoneService gets the item, the playlist
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type needs a phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                // error: no item found at that index
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // error: no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Set the "total time" display to the given string.
     * @param text
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // just make sure we're in sync
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, which holds the playlist. Before refreshList has
        // created an adapter, or for an index with no item, nothing plays, although the playlist's
        // index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null)
            return; // nothing to play if we couldn't get the item

        // Without a service the track is not started; the index change above still stands.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Starting the service, not only binding to it, keeps the service running after this
            // activity unbinds in onStop. The track index travels as an extra on the service's own
            // play action.
            Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
            startService(startPlayIntent);
            
            trackTitleView = null;
            // If the binding is gone, the same intent rebinds and onServiceConnected refreshes the
            // UI. Otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(startPlayIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }
    
    /**
     * Set the "current time" display to the given string.
     * @param text
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    static private String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps RingtoneManager types 1, 2 and 4 to their localized names. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int strId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors what the title shows. It is saved in the bundle and compared with the
        // no_track string to decide whether a real title is showing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163776.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio163776_PlaylistManager.class);

        // The skeleton playlist carries the storage key, the modes from preferences and this
        // class's name, and the manager fills it from the resource arrays sent in the intent. The
        // storage key is the same string onCreate uses and onPrepareDialog falls back to.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio163776/playlist_635257_417767_163776";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Hand the playlist to the playlist manager so that it handles updating it.
        Audio163776_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163776_track_files);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163776_track_titles);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163776_track_descriptions);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163776_track_types);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to store the expanded list, and the
        // PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED, calls no savePlaylist of its own.
        // That broadcast, or an ERROR with ERROR_EXPANDING, stops the animation started next.
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // start the animated refresh icon
        startRefreshAnimation();
    }
    
    /**
     * Refresh the list, restoring the scroll position and playing a track if requested.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter; later calls hand the current playlist to the
        // existing one.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio163776));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // restore the saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The scroll position comes from the activity's own preferences, where
            // savePlaylistState wrote listIndex. With no saved value the list starts at the top.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Now we have to figure out whether, and what, to play.
        if (playlist != null && audioService != null)
        {
            // Autoplay on the list refresh happens only when the service is stopped, or when it is
            // paused on another playlist. A pause on this playlist is left alone.
            if (autoPlayTrack >= 0)
            {
                // Example: autoPlayTrack 2 with the service stopped plays track 2. With the
                // service paused on this same playlist nothing plays, yet the request is still
                // cleared, so it is not retried.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1; // clear to say we've done it
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Utility method to get preferences.
     * @return Preferences, or null if no preferences object is available.
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, while the scroll position
        // and playback state go to getPreferences; the two are separate files.
        return getSharedPreferences("com.zenreVex.persibantheme.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Utility method to get the repeat mode.
     * @return The current repeat mode currently in effect for this playlist.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // A stored name is parsed with valueOf, which throws IllegalArgumentException for a name
        // that is not a RepeatMode. With no stored name the result is OFF. The playlist and
        // service fallbacks below apply only when no preferences object comes back.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Utility method to get the shuffle mode.
     * @return The current shuffle mode in effect for this playlist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Same order as getRepeatMode: the stored PLAYLIST_MODE first, SEQUENTIAL when the key is
        // missing, and the playlist or service only without preferences.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            // Try getting it from the playlist, then from the service, then assume sequential.
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Save the list position and the playlist's playback state.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save the scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, as with an empty list. 0 is
            // stored instead, so refreshList scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name and the current index as it
                        // is, -1 when there is no current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the audio service is playing from this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Compares content with isSamePlaylist, so a different Playlist instance holding the same
        // tracks still counts as this playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. Earlier releases take true and skip the
        // write-settings prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Is this device a phone, and thus eligible for ringtone operations?
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE has no phone radio and is refused ringtones. A
        // missing TelephonyManager is treated as a phone.
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    // Activate the refresh button's animated state.
    private void startRefreshAnimation()
    {
        // Until onCreateOptionsMenu has found the refresh item, the request is kept in
        // refreshAnimating and replayed there. With the item present, the action view is expanded
        // at once and the flag is cleared.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Deactivate the refresh button's animated state
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Collapsing is skipped without a menu item, but the flag is cleared either way, so a
            // later menu creation does not restart the animation.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Bring the seek bar, times, title and buttons up to date with the audio service.
     */
    private void updatePlayerUi()
    {
        // The seek bar is looked up afresh on each call. Without it nothing else here runs, and
        // the buttons, times and title keep their values.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The full controls apply only when the service plays this playlist. Otherwise
            // everything below resets to the idle state with the no_track title.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's now-playing text only when none has
                    // been shown yet or the no_track placeholder is showing, so a title set by a
                    // broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress chain; progressRunnable reposts itself
                        // while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. A drag by the user seeks the
                // service only while it plays this playlist, but the current-time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // With nothing from this playlist playing, the adapter is told its data changed so
            // that the rows redraw.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        // The manager takes the playlist to save from setCurrentPlaylist, so the playlist is
        // handed over before the service starts. The manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163776.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio163776_PlaylistManager.class);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio163776_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stop the blinker after music starts playing or after pausing ends.
     */
    private void stopBlinking()
    {
        // The timer keeps running while currentTimeView has not been looked up. Otherwise it stops
        // and the text is made visible, whichever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // update the shuffle mode and repeat mode indicator graphics
    private void updateModeIndicators()
    {
        // Both indicators follow the stored modes, read through getShuffleMode and getRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public void onItemClick(int index)
    {
        // A negative index from the adapter stands for no row and is ignored.
        if (index < 0)
        {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the track index as item id and the action as group id. Groups 1, 2 and 3
        // equal the permission request codes for ringtone, notification and alarm, so
        // onContextItemSelected passes them straight on. The ringtone entry is offered only on
        // devices with telephony.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (contextRingtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (contextNotificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (contextAlarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (contextShareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio163776_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not read; canWriteSettings is asked directly. If the permission is
        // now granted, the pending request continues through requestRingtonePermission, which may
        // still ask for storage access. Without it the request is dropped.
        if (requestCode == WANT_WRITE_SETTINGS)
        {
            // if we requested permission earlier, and we now have it, retry
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play) {
                // Play first hands this activity's playlist to the service, so pressing it here
                // takes over from whatever the service was playing. It starts at the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    // make sure the service has this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    startPlayIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", startIndex);
                    startPlayIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                    startService(startPlayIntent);
    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, the service changes tracks and reports back
                // by broadcast. Otherwise only the local cursor moves and the rows redraw; with no
                // playlist a toast reports the error.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    // Not playing this playlist: just move the playlist back one item.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Not playing this playlist: just move the playlist forward one item.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index and the group id holds the action; onCreateItemContextMenu
        // builds them that way. -1 marks an item this activity did not add.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        // The first switch filters. An entry whose flag is off is swallowed, track info is handled
        // completely, and unknown groups go to the superclass. The groups that pass continue to
        // the chain below.
        switch (groupId)
        {
            case 1:
                if (!contextRingtoneEnabled)
                    return true;
                break;
            case 2:
                if (!contextNotificationEnabled)
                    return true;
                break;
            case 3:
                if (!contextAlarmEnabled)
                    return true;
                break;
            case 4:
                if (!contextShareEnabled)
                    return true;
                break;
            case PLAY_GROUP_ID:
            case PLAY_STOPPED_GROUP_ID:
            case PLAY_PAUSE_GROUP_ID:
            case PLAY_STOP_GROUP_ID:
            case PLAY_REWIND_GROUP_ID:
            case CACHE_DOWNLOAD_NOW_GROUP_ID:
            case CACHE_CANCEL_DOWNLOAD_GROUP_ID:
            case CACHE_PLAY_NOW_GROUP_ID:
            case CACHE_DELETE_CACHED_FILE_GROUP_ID:
                // none of these items have any preconditions
                break;
            case TRACK_INFO_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // onPrepareDialog() starts the task that loads the info
                        pendingTrackItem = trackItem;
                        // Showing the progress dialog starts the lookup, since onPrepareDialog
                        // reads pendingTrackItem. The task's callback later replaces the progress
                        // dialog with the info dialog.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Example: the notification entry, group 2, on a device without write-settings access
        // leads to requestWriteSettingsPermission(2, index), then the settings screen,
        // onActivityResult, requestRingtonePermission(2, index), and finally setAsRingtone with
        // TYPE_NOTIFICATION.
        if (groupId == 1 || groupId == 2 || groupId == 3)
        {
            // Writing the ringtone setting needs permission; ask for it if it is missing.
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(groupId, index);
            }
            else
            {
                requestRingtonePermission(groupId, index);
            }

            return true;
        }
        else if (groupId == 4) {
            // share
            Intent shareIntent = null;
            
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    String msg = buildListeningText(audioItem);
                    // An item with neither title nor uri yields empty text, so the share falls
                    // back to listening_to with the default title.
                    if (msg.length() == 0)
                    {
                        msg = getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                else
                {
                    // error: no item found at that index
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // error: no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
            {
                startActivity(shareIntent);
            }
            return true;
        }
        // cache play now
        else if (groupId == CACHE_PLAY_NOW_GROUP_ID)
        {
            AudioItem audioItem = null;
            boolean cacheItem = false;
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                // Only cacheable, non-live items can be downloaded and then played. For anything
                // else the selection is consumed without action.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    cacheItem = true;
                }
            }
            if (!cacheItem) {
                return true;
            }
            // download the item, then play it through the pending intent
            int requestCode = IdGenerator.next();
            final Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.zenreVex.persibantheme.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX", Audio163776_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.zenreVex.persibantheme.extra.TITLE", title);
            }
            Intent loadPlaylistManagerIntent
                    = Audio163776_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            // Fresh request codes from IdGenerator keep these PendingIntents from matching earlier
            // ones that differ only in their extras; a match would hand back the old intent with
            // its old extras.
            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistManagerIntent, 0));
            // The PendingIntent starts AudioService with the PLAY action, the track index, the
            // playlist id, the manager prefix, the title and the nested load intent. It goes to
            // the cache service as the autoplay intent for this download.
            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pi == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // A bound cache service takes the request directly. Otherwise a DOWNLOAD intent starts
            // the cache service with the uri, autoplay on and the pending intent.
            if (audioCacheService != null)
            {
                audioCacheService.download(audioItem.uri, false, true, pi);
            }
            else
            {
                Intent downloadIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT", pi);
                startService(downloadIntent);
            }
        }
        // cache download now
        else if (groupId == CACHE_DOWNLOAD_NOW_GROUP_ID)
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        // Download now asks for no autoplay, unlike play-now above.
                        audioCacheService.download(audioItem.uri);
                        return true;
                    }
                    // not bound; start it using an intent to download the item
                    Intent downloadIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        }
        // cancel cache download
        else if (groupId == CACHE_CANCEL_DOWNLOAD_GROUP_ID)
        {
            AudioItem audioItem;
            // Cancelling needs the bound cache service. When it is not bound, the request is
            // consumed without action.
            if (playlist != null && audioCacheService != null
                && ((audioItem = playlist.getItem(index)) != null))
            {
                audioCacheService.cancelDownload(audioItem.uri);
            }
            return true;
        }
        // play
        else if (groupId == PLAY_GROUP_ID ||
                 groupId == PLAY_STOPPED_GROUP_ID)
        {
            // Play reuses the row-tap path and falls through to the analytics calls at the end.
            playTrackAt(index);
        }
        // pause
        else if (groupId == PLAY_PAUSE_GROUP_ID)
        {
            if (audioService != null && playlist != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause, and stop below, act only when the service plays this playlist and the
                // chosen row is its current track.
                if (sameList && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0; 
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            return true;
        }
        // stop
        else if (groupId == PLAY_STOP_GROUP_ID)
        {
            if (audioService != null && playlist != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0; 
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            return true;
        }
        // rewind
        else if (groupId == PLAY_REWIND_GROUP_ID)
        {
            boolean needRefresh = false;
            if (audioService != null && playlist != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0; 
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    needRefresh = true;
                }

                // The cached play position is cleared whenever the cache service is bound, even
                // for a track that is not playing. The rows redraw if either step ran.
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(index), 0); // clear any cached position
                    needRefresh = true;
                }

                if (needRefresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }
        // delete the cached file
        else if (groupId == CACHE_DELETE_CACHED_FILE_GROUP_ID)
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent starts it with the track's uri.
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;
        }
        
        // Reached only by the play groups and by cache play-now; the other groups return earlier.
        getEventName();
        getActivityTitleForAnalytics();
        
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, arms autoplay
     * from the intent, and then decides where the playlist comes from. Binding and receivers wait
     * for onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio163776_activity_title);

        // The controls live in a ViewStub that is inflated here, before the buttons inside it are
        // looked up below.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            // onToolbarSwatchReady later looks the controls up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button found here gets this activity as its click listener; a control missing from
        // the layout is skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the calls that follow do not check for null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Asked once per instance. Both share actions fall back to the title this id formats.
        if (defaultTitleId == -1)
        {
            defaultTitleId = TitleFormatter.getDefaultTitleId(this);
        }

        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // restoringTrackInfo also turns true when a lookup was in flight, so the reload below
            // passes a maximum age of 0 instead of a day.
            restoringTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            // The last bad stream uri is restored so that a stream known to fail is not queried
            // again after recreation.
            lastBadStreamUrl = bundle.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = bundle.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // refreshAnimating is restored so onCreateOptionsMenu can start the refresh animation
            // once the menu item exists.
            refreshAnimating = bundle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra, -1 by default, arms autoplay for the first moment when both
            // a playlist and the service are present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is neither loading nor expanding, an expandable playlist is loaded from its
        // saved file in the background. Any other playlist is built from the resource arrays right
        // away.
        if (!Audio163776_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist gets the refresh action and is loaded in the background.
            // AlarmManager.INTERVAL_DAY is 86,400,000 milliseconds.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163776_track_types, R.array.Audio163776_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day, or 0 while a track-info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio163776/playlist_635257_417767_163776";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio163776_track_files,
                        R.array.Audio163776_track_titles,
                        R.array.Audio163776_track_descriptions,
                        R.array.Audio163776_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // A non-expandable playlist is ready at once and goes straight to refreshList,
                // which can autoplay if the service is already bound.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (bundle == null)
            {
                // Without saved state the flags are derived as above; with saved state they came
                // from the bundle. The playlist itself arrives by broadcast when the manager
                // finishes.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio163776_track_types, R.array.Audio163776_track_files);
            }
            if (Audio163776_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet, so this only sets refreshAnimating for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded into contentAdLayout here, and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton) {
                              // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                              // stops recording the dialog as open.
                              showingTrackInfo = false;
                          }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                      })
                      .create();
            case DIALOG_GET_TRACK_INFO:
                // An indeterminate progress dialog; cancelling it is the one way the user can stop
                // a lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the loader and removes the dialog, so the next
                        // request builds a fresh one. With no task running, the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);
        
        // The share item is pinned to the toolbar when sharing is enabled, and removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // remove the sharing button
            menu.removeItem(R.id.share);
        }
        
        // The refresh item stays only when needRefreshAction is set, which onCreate does for
        // expandable playlists. A refresh requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy()
    {
        // Any running lookup is cancelled along with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blinking stops with the screen; a new one starts its own.
        blinkTimer.stop();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        
        // Items this method handles set useSuperBehavior to false and return true. The shuffle
        // items leave it true, so after the mode changes they are also passed to the superclass,
        // whose answer is returned.
        boolean useSuperBehavior = true;
        // set the repeat mode (off/single/all)
        if (id == R.id.repeat_mode_off) {
            // The repeat items are consumed only when a playlist exists; otherwise the superclass
            // gets them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                useSuperBehavior = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                useSuperBehavior = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                useSuperBehavior = false;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            // turn off shuffle
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            // turn on shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.goto_current_track) {
            // Scrolls to the current track, or shows the no-current-track message without one.
            if (playlist != null && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            useSuperBehavior = false;
        }
        // stops audio playback
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            useSuperBehavior = false;
        }
        else if (id == R.id.refresh)
        {
            // The scroll state is saved first so that refreshList can restore the position once
            // the expanded list arrives.
            savePlaylistState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            useSuperBehavior = false;
        }
        else if (id == R.id.share) {
            String msg = "";
            
            // With a prepared service, the share text names what the service plays, which may be
            // another screen's playlist, and adds the uri for URL tracks. Otherwise it describes
            // this playlist's current track.
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrl())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                msg = buildListeningText(playlist.getCurrentItem());
            }
        
            // Empty text falls back to listening_to with the formatted default title.
            if (msg.length() == 0)
            {
                msg = getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId));
            }
        
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            useSuperBehavior = false;
        }

        if (useSuperBehavior)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on each pause, so refreshList can restore
        // them.
        savePlaylistState();

        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A missing or empty title is shown as the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    textView.setText(title);
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty. Otherwise the
                // three views are gone.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView
                        = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                    
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView
                        = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                            = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the dialog's layout.
                            // Before layout the description has no height to scroll into.
                            scrollView.post(new Runnable() {
                               @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // start loading the info for the pending track
            final AudioItem track = pendingTrackItem;
            if (track != null)
            {
                // Live streams are queried for stream status unless the uri is the last one known
                // to fail. In that case the info is shown at once with an empty result.
                if (track.type.isLiveStream())
                {
                    if (isNewMetadata(track.uri))
                    {
                        pendingTrackItem = track;
                        // The stream callback gets this activity and the track. The task is kept
                        // in trackInfoTask so that cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio163776_StreamInfoCallback(this, track));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, LoadResult.empty());
                    return;
                }

                pendingTrackItem = track;

                // When the task is done, it will call us back here
                InfoCallback listener = new Audio163776_TrackInfoCallback(this, track);

                // Assets are opened through the AssetManager. The path is the playlist folder, a
                // slash and the track uri: folder F and uri a.mp3 give F/a.mp3, and an empty
                // folder gives just a.mp3.
                if (track.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = track.uri;
                        // A screen recreated while looking up has no playlist until it loads;
                        // the folder is then its key.
                        String folder = playlist != null ? playlist.folder : "Audio163776/playlist_635257_417767_163776";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio163776_TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }

                // Other tracks go to MetadataLoadTask with their uri, reporting to the same
                // callback as assets.
                MetadataLoadTask fileInfoTask = new MetadataLoadTask(listener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{track.uri});
                return;
            }

            // the track was lost; dismiss the progress dialog
            if (handler != null)
            {
                // With no pending track, for example when it was not restored, the progress dialog
                // is removed and the unable_to_get_track_info toast shown. The removal is posted
                // because removing it during its own prepare call would come too early.
                handler.post(new Audio163776_TrackInfoFailure(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the current shuffle mode in its sub-menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // The entry matching the stored mode is checked each time the menu is shown, so
                // the checked state follows changes made by the indicator buttons.
                MenuItem itemToCheck = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        // check the current repeat mode in its sub-menu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = repeatModeMenu.findItem(itemId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission and map to the ringtone,
     * notification and alarm sound types.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // A grant needs a non-empty result array whose first entry is PERMISSION_GRANTED. The
        // pending values are cleared afterwards whatever the outcome, including for codes passed
        // to the superclass.
        switch (requestCode)
        {
            case READ_STORAGE_PERMISSION_REQUEST_CODE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case READ_STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case READ_STORAGE_PERMISSION_REQUEST_CODE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. An expansion that finished while
        // stopped is rebuilt; a saved one is reloaded if it is younger than a day.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio163776_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            // Any status other than EXPANDED or SAVED leaves the current playlist in place.
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A lookup still in flight is saved, so onCreate can restore pendingTrackItem and the
        // recreated progress dialog can start it again.
        if (pendingTrackItem != null)
        {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, lastBadStreamUrl);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Save the dialog scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The animation doesn't restore until onCreateOptionsMenu(), so it is kept here until then.
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first connection is still on its way. onStop
        // clears both flags.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START intent carries
            // player type 0.
            Intent intent = new Intent("com.zenreVex.persibantheme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService returns true as soon as the bind request is accepted, before the
            // connection arrives. cacheBound therefore means that onStop must unbind, while
            // audioCacheService is set only when cacheConnection connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Receivers go through the LocalBroadcastManager, so they get only broadcasts sent
            // within this process, filtered by action and the DEFAULT category.
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.persibantheme.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not connected yet, this shows the idle state. onServiceConnected calls
        // updatePlayerUi again once it connects.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio163776_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The sync task is cancelled before unbinding, because it reaches the cache service
        // through the activity.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or lost connection is unbound too; the flags are reset so onStart binds again.
        if (serviceBound || bindPending)
        {
            // Unbinding also covers a bind that is still pending, so a connection that never
            // completed is released and the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so that they are looked up afresh after a restart. Stopping the
        // refresh animation also clears refreshAnimating.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 means no swatch, and the background stays as it is. textColor is applied
        // either way.
        if (color != -1)
        {
            toolbarColor = color;
            // Found by R.id.music_controls because onCreate inflated the stub with NO_ID.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zenreVex.persibantheme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receiver used to respond to broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. True when the service is bound and has no
                // playlist, or holds the same content as the old one. False when the service is
                // null or plays something else.
                boolean sameServicePlaylist
                        = !(audioService == null ||
                            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
            
                // keep the current modes when switching to the loaded playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // The modes come from preferences and override whatever the loaded file carried.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163776_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // After the sync, the rows are rebuilt and the new list is saved. A service
                    // that was on this playlist then gets the new instance, so its track order and
                    // state follow the loaded list.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (sameServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaybackUiEnabled();
                    updatePlayerUi();
                    isVerboseLogging();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            // The playlist could not be loaded; expand it from scratch.
            if ("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to a full expansion from the resource arrays.
                refreshPlaylist();
                return;
            }
            // Refreshing is done. Stop the animation and update the list.
            if ("com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameServicePlaylist
                        = !(audioService == null ||
                            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
            
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio163776_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // replace the old list
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Same steps as the loaded case, minus the save.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (sameServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenreVex.persibantheme.Audio163776.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs
                    // action here: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionStr = intent.getAction();

            // Broadcasts are ignored while the service is not playing this playlist, so this
            // screen's controls stay as they are.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(actionStr))
            {
                String stateStr = intent.getStringExtra("com.zenreVex.persibantheme.extra.STATE");
                intent.getIntExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zero position, so the
                        // controls respond before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        isPlaybackUiEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position and makes the time blink.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows redraw after each state change, so the adapter can show the new state
                // per track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            if ("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(actionStr)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.zenreVex.persibantheme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isVerboseLogging();
                return;
            }
            if ("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionStr)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. When the service is stopped and the title
                // still shows a track, the title is blanked instead of taking the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
                return;
            }
            
            // show error messages from the service in the title
            if (!"com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(actionStr)
                    && "com.zenreVex.persibantheme.broadcast.ERROR".equals(actionStr)) {
                // An error replaces the title text with the service's message.
                String message = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * doInBackground runs off the main thread, reading the activity's playlist and services
     * through the activity field and changing cache records through the cache service. A true
     * result means some record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio163776 activity;
    
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean result = false;
        
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoOfflineEnabled = CachePrefs.isAutoDownloadEnabled();
            
                if (activity.audioService != null)
                {
                    // isCurrentItem plays no part when the service is on another playlist, since
                    // both of its uses also check samePlaylist.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = samePlaylist
                             ? activity.audioService.getCurrentItem()
                             : AudioItem.empty();
                
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled; changes made up to then
                    // stay.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item == null)
                            continue;
                        
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                    
                        // make sure the cache state matches the file system and the player
                        if (activity.audioCacheService.isAvailable(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A record flagged as cached loses the flag when its file is gone or
                            // caching is disabled.
                            if (cacheItem.cached)
                            {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    // the cached file is missing; clear the flag
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued tracks that are cacheable and not live
                            // start downloading.
                            if (autoOfflineEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                // the track is queued, so download it
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                     && (!samePlaylist || !isCurrentItem))
                            {
                                // the cache claims the track is playing, but the audio service disagrees
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's record then follows the player: streaming playback
                        // gives STREAMING, other playback PLAYING, and a pause PAUSED. A stopped
                        // player leaves the record as it is. Example: the current track paused in
                        // the service makes its record PAUSED and sets result to true.
                        if (samePlaylist && isCurrentItem) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setItemState(uri, state);
                            result = true;
                        }
                    }
                }
                else
                {
                    // The service may not exist yet, so only the cache flags are checked.
                    int size = activity.playlist.size();
                    // Without the player service, only the cached flag and the DOWNLOADED state
                    // are reconciled; queued downloads and playback states are not touched.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                    
                        if (activity.audioCacheService.isAvailable(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                // the cached file is missing; clear the flag
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }
            
            // result stays false when nothing changed, and when the playlist or the cache service
            // is missing.
            return new Boolean(result);
        }
    
        @Override
        protected final void onCancelled()
        {
        }
    
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Cancelled runs, as after onStop, skip the redraw.
            if (isCancelled())
                return;
        
            if (result == null)
                return;
        
            // The rows redraw only when some record changed.
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
