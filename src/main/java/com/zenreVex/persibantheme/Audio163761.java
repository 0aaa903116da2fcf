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
 * Serves as the click listener for the control buttons and as the item click and context menu
 * listener for the PlaylistAdapter rows, so all user input arrives through methods of this class.
 */
public class Audio163761 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen for the
     * "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Index file name that the cache service is told to load when the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio163761_cache.dat";
    /**
     * Playlist file name used for every load, save and expand request to the playlist manager and
     * for the reload intent built for cached autoplay.
     */
    private static final String PLAYLIST_FILENAME = "Audio163761_playlist.json";
    private int toolbarColor;
    /**
     * Last text passed to setTitleText; it is kept even when the title view is missing, is saved
     * across recreation, and is compared with the no_track string to decide whether a later update
     * may overwrite the title.
     */
    private String statusText;
    /**
     * Set when the player connection comes up and cleared in onDestroy; most uses check it for
     * null first, because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog; onSaveInstanceState saves
     * them and onCreate restores them, so the dialog shows the same text after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; the context menu sets it before dialog 3 opens, it is
     * saved as "GettingTrackInfo", and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup running for the track info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile, so a value written on another thread is seen on the UI thread, where
     * isNewMetadata reads it; it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUrl;
    /**
     * When true, the playlist comes from the playlist manager: onStop saves it and onRestart
     * reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * whichever path plays it clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the menu has no refresh item or has not been created yet; the refresh animation
     * waits for this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation has been asked for but the menu item does not exist yet;
     * onCreateOptionsMenu starts the animation once the item appears. The flag survives
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; both of the dialog's close paths clear it, and a
     * restore with it set loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTracker pendingLoader;
    /**
     * The view fields below are looked up lazily; onStop and playTrack null some of them, so the
     * next access finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultTitleId;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, and
     * -1 otherwise; pendingRequestType holds the playlist index of the chosen item at the same
     * time.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * applyThemeColors sets both colors: iconColor tints the transport buttons, the labels and the
     * active shuffle and repeat states, while activeIconColor tints shuffle when it is SEQUENTIAL
     * and repeat when it is OFF.
     */
    private int iconColor;
    private int activeIconColor;
    /**
     * serviceBound becomes true on connect; serviceStarting marks a bind that is still in
     * progress. Between them they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * These feature switches are all true from the constructor; they decide which context menu
     * entries are added and which are acted on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean timeVisible;
    /**
     * Created in the constructor, which runs on the main thread, so anything posted to it runs on
     * the UI thread.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; it is played once, when
     * the playlist and the service are both ready, and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController timeBlinker;
    private Runnable progressUpdater;

    /**
     * -1 marks unset values in defaultTitleId, the pending request fields, rotation and
     * autoPlayTrack.
     */
    public Audio163761() {
        super();
        this.defaultTitleId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
        this.activeIconColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries the service through serviceReference. A null result leaves
                // audioService null, and the playlist steps below are skipped.
                Audio163761.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio163761.this.serviceBound = true;
                Audio163761.this.updatePlaybackUi();
                // Reconnecting to a paused player on this same playlist starts the time label
                // blinking again, just as a Paused broadcast would.
                if (Audio163761.this.audioService != null && Audio163761.this.isCurrentPlaylistPlaying()
                        && Audio163761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio163761.this.startTimeBlink();
                }

                // Reconciles the two lists. If the service's list is non-empty and isSamePlaylist
                // matches it, the activity adopts the service's instance so both share the current
                // index and state. If the service has no list or an empty one, it receives this
                // one. A different non-empty list stays on the service unchanged.
                if (Audio163761.this.playlist != null && Audio163761.this.audioService != null) {
                    Playlist current = Audio163761.this.audioService.getPlaylist();
                    if (current != null && current.size() != 0) {
                        if (Audio163761.this.playlist.isSamePlaylist(current)) {
                            Audio163761.this.playlist = current;
                            Audio163761.this.audioService.startPosition = 0;
                            Audio163761.this.audioService.setAutoResume(false);
                            // The adapter gets the adopted instance so that its rows reflect the
                            // service's current track.
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio163761.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(current);
                            }
                        }
                    } else {
                        Audio163761.this.audioService.setPlaylist(Audio163761.this.playlist);
                        Audio163761.this.audioService.startPosition = 0;
                        Audio163761.this.audioService.setAutoResume(false);
                    }

                    // An explicit track from the launching intent takes priority over the plain
                    // autoplay flag. For example, with AutoPlayTrack 3 the third-index track plays
                    // and both markers are cleared, so it does not play again.
                    if (Audio163761.this.autoPlayTrack >= 0) {
                        Audio163761.this.playTrack(Audio163761.this.autoPlayTrack);
                        Audio163761.this.autoPlayTrack = -1;
                        Audio163761.this.autoPlayPending = false;
                    } else if (Audio163761.this.autoPlayPending) {
                        Audio163761.this.playTrack(0);
                        Audio163761.this.autoPlayPending = false;
                    }
                }

                // The icons are read after the reconcile because getShuffleMode and getRepeatMode
                // fall back to the playlist or the service when preferences are unavailable.
                Audio163761.this.updateShuffleAndRepeatIcons();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared here; audioService keeps its last reference until
                // onDestroy.
                Audio163761.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Audio163761.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio163761.this.cacheBound = true;
                Audio163761.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio163761.this.cacheService.loadIfNeeded(CACHE_FILENAME);
                // The sync task starts only after cacheService is assigned, because doInBackground
                // reads it; onStop cancels the task.
                Audio163761.this.syncTask = new CacheSyncTask();
                Audio163761.this.syncTask.activity = Audio163761.this;
                Audio163761.this.syncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Audio163761.this.cacheBound = false;
                Audio163761.this.pendingLoader = null;
            }
        };
        // Toggles the current time label to make it blink while paused
        this.timeBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the label's space so the controls do not shift.
                if (Audio163761.this.currentTimeView != null) {
                    if (Audio163761.this.timeVisible) {
                        Audio163761.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio163761.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // The flag flips after it is applied, so successive calls alternate between
                    // showing and hiding the label.
                    Audio163761.this.timeVisible = !Audio163761.this.timeVisible;
                }
            }
        });
        // Refreshes the seek bar and the current time once a second. Each run reschedules itself
        // only while the service reports isPlaying, so the loop ends on pause or stop, or when the
        // service or seek bar is gone.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio163761.this.audioService == null) {
                    return;
                }

                if (Audio163761.this.seekBar != null) {
                    int position = Audio163761.this.audioService.getCurrentPosition();
                    // -1 means the service has no position. ProgressBar clamps progress into its
                    // range, so -1 shows as the start, and the label reads "0:00".
                    if (position != -1) {
                        Audio163761.this.seekBar.setProgress(position);
                        Audio163761.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio163761.this.seekBar.setProgress(position);
                        Audio163761.this.setCurrentTimeText("0:00");
                    }

                    if (Audio163761.this.audioService.isPlaying()) {
                        // Posting on the seek bar runs the update on the UI thread and repeats it
                        // one second later.
                        Audio163761.this.seekBar.postDelayed(Audio163761.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    private static String getEventName() {
        // Produces "audio_event" from the lowercased activity type.
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163761_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio163761.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Turns the RingtoneManager type constants TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * into their display labels for error toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * The text is stored before the view is checked, so onSaveInstanceState keeps it even when the
     * title view is absent; the view is found again after onStop or playTrack has nulled it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing on this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the local playlist's cursor first, then hands the playlist to the service and sends a
     * play intent with TRACK_INDEX. startService keeps the player running independently of the
     * binding. With no adapter item at that index, or no service, only the cursor moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView forces the next title update to look the view up again.
            this.titleView = null;
            // When the service is not bound yet, the bind triggers onServiceConnected, which
            // refreshes the UI; when it is bound, the refresh happens here directly.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * Stores the pending code and item index first, because the permission result arrives later
     * and needs both. With the permission already granted, the action runs at once and the pending
     * values are cleared. Otherwise a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult finishes the job. For example, code 2 for row 5 ends in
     * setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio163761.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio163761.this.pendingRequestCode);
                                return;
                            default:
                                Audio163761.this.pendingRequestCode = -1;
                                Audio163761.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio163761.this.pendingRequestCode = -1;
                        Audio163761.this.pendingRequestType = -1;
                    }
                });
                return;
            }

            // The action code doubles as the permission request code, so
            // onRequestPermissionsResult switches on the same 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Maps action codes 1, 2 and 3 to the ringtone, notification and alarm types; any other
        // code does nothing but clear the pending values.
        switch (requestCode) {
            case 1:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis through
     * unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.LOAD", null, this, Audio163761_PlaylistManager.class);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
     * preferences that savePlaylistState uses.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zenreVex.persibantheme.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and OFF is the default when the key is absent. The stored text
     * goes through valueOf, so a name that is not a RepeatMode throws IllegalArgumentException.
     * The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference, in
     * that order; commit writes synchronously, so getRepeatMode sees the new value at once.
     * Callers pass a null message to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Works like getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Only SHUFFLE calls shuffle(); switching to SEQUENTIAL changes nothing but the mode field.
     * The local list is updated first, then the service's list, then the icon and the stored
     * preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is shuffled separately only when matches reports
                    // it is another list than the local one; with no local list it is always
                    // shuffled.
                    if (!servicePlaylist.equals(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle drawable and use activeIconColor; SHUFFLE
     * keeps the current drawable and only changes its tint to iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable. ALL_TRACKS ends tinted with iconColor because the later filter replaces the
     * earlier one, while OFF and unknown modes use activeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Checks only that the service holds this playlist, by isSamePlaylist; a paused or stopped
     * service on the same list still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row under "listIndex", using 0 when the layout manager reports
     * -1 for none, together with the playlist's playback state and current index.
     * refreshPlaylistView later scrolls back to listIndex. Nothing is saved when there is no
     * layout manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23, changing system sounds needs an explicit write-settings grant; older versions
     * need none, so they always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a telephony manager is
     * treated as having a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-null item,
     * not a live stream, and for the ringtone type a phone radio. Each failure shows its own long
     * toast. On success, SetRingtoneService gets the item, the playlist folder and the type; its
     * result is broadcast back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are
                    // allowed without a phone radio.
                    if (!this.hasCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the seek bar every time, so nothing at all changes when the layout has none. With
     * the service on this playlist, the bar is enabled and filled from the service. Otherwise
     * everything resets to the idle "no track" state.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been shown yet or the title reads no_track, so a text set by a broadcast or
                    // an error message stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second update loop when playback is running.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The fromUser check keeps the updater's own setProgress calls from seeking the
                // player back. The label follows a drag even when another playlist is on the
                // service, but the seek is sent only for this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio163761.this.audioService != null) {
                            if (Audio163761.this.isCurrentPlaylistPlaying()) {
                                Audio163761.this.audioService.seekTo(progress);
                            }

                            Audio163761.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The listener is replaced on every call and the play/pause buttons are set from
                // the service's current state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Idle branch: with no service or another playlist on it, the bar is disabled, both
            // times show "0:00", the title shows no_track and any blinking stops.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // The rows are redrawn so that they reflect the reset state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike updatePlaybackUi, this leaves the bar enabled and its max unchanged; it only returns
     * the bar and the current time to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The icons follow the mode getters, which read preferences first.
     */
    private void updateShuffleAndRepeatIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Example: title "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)";
     * a URL item then has a space and its URI appended. With no title, the URI alone is used. The
     * result goes through the listening_to format; an empty text stays empty, so callers use the
     * default title.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // The URI is appended only to URL items. A non-empty title gets a separating space
                // first; for example, "Song" becomes "Song " followed by the URI.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Starts the blinker that alternates the current time label between visible and invisible.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Stops only when the label has been looked up. It is then forced visible, so a stop during
     * the hidden phase does not leave the time hidden.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Describes a new playlist to the manager with the current modes and this class as owner, then
     * passes the resource array ids for it to fill from. SAVE_AFTER_EXPANDING has the manager
     * write PLAYLIST_FILENAME when it finishes. The result arrives as PLAYLIST_EXPANDED, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163761_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This storage key must match the one used when building from resources in onCreate and
        // the asset folder fallback in onPrepareDialog.
        builder.storageKey = "Audio163761/playlist_635257_417767_163761";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The builder's playlist is set as the manager's current playlist before the service is
        // started, so it is already in place when the expand intent is handled.
        Audio163761_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163761_track_files);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163761_track_titles);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163761_track_descriptions);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163761_track_types);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenuItem();
    }

    /**
     * Hands the live playlist to the manager through setCurrentPlaylist, then asks it to write the
     * playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.SAVE", null, this, Audio163761_PlaylistManager.class);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio163761_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist on later calls, then
     * scrolls to the saved listIndex. If autoplay was requested, it plays only when the service is
     * stopped, or paused on another playlist. For example, a service paused on this same list
     * keeps its place, yet autoPlayTrack is still cleared.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163761));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while holding a
                // different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no autoplay request there is nothing to clear, so the method returns.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Null is never new; any other value is new unless it equals lastBadStreamUrl, which callers
     * compare with an item URI.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * Also called from CacheSyncTask's background thread; it checks that the cached file really
     * exists at the service's cache path. A missing service or an empty name gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The empty result is compared by identity. With a real result, the title gains two line
     * separators and the stream title; for example, "Radio" and "Song" give "Radio", a blank line,
     * then "Song". The trackInfoShoutcast text lists status, listeners and bitrate. Artist, album
     * and year are cleared so that their dialog rows hide.
     */
    private void fillStreamTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText;
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so a state save afterwards does not restart the
     * lookup, then does the dialog work on the UI thread. removeDialog(3) dismisses and discards
     * the progress dialog, so the next lookup builds a fresh one; showDialog(2) runs
     * onPrepareDialog, which reads the fields just filled.
     */
    void showTrackInfoOnUiThread(final AudioItem item, final LoadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio163761.this.removeDialog(3);
                    Audio163761.this.fillStreamTrackInfo(item, result);
                    Audio163761.this.trackInfoScrollY = 0;
                    Audio163761.this.showingTrackInfo = true;
                    Audio163761.this.showDialog(2);
                    Audio163761.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Prepares newPlaylist to take over from the service's current list by carrying over the
     * current index and the playback state. For example, if the service plays item X, which sits
     * at index 2 in its old list and at index 5 in the new one, newPlaylist's current index
     * becomes 5. With no list on the service, the new one is simply handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // ensureInitialized runs before matches and isSamePlaylist are used on the service's
                // list.
                Playlist.ensureInitialized();
                // When the service's list does not match, the current index is carried over only
                // if isSamePlaylist still links the two lists; otherwise the method returns and the
                // service keeps its own list.
                if (!current.equals(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept only if it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list
                    // by object, then by URI, and -1 results if neither lookup finds it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied over even when the two lists are equal.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // Starts the refresh action animation, or defers it until the menu item exists
    private void updateRefreshMenuItem() {
        boolean deferred;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }

        // The flag stays true while no menu item exists, so onCreateOptionsMenu can start the
        // animation later; a saved state keeps it across recreation.
        this.refreshAnimating = deferred;
    }

    /**
     * Collapses the refresh action view, if any, and clears the deferred flag, so a later menu
     * creation does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsAccess. resultCode is ignored; the grant is checked again directly. If
     * granted, the stored action goes on to the storage permission step; if not, the pending
     * values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go to the service when it holds this playlist; otherwise they only
     * move the local cursor and redraw the rows, and with no playlist at all they show an error.
     * Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF, each with its own toast.
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action like requestStoragePermission, then on OK opens the system
     * write-settings screen for this package. The result comes back to onActivityResult with code
     * 50; Cancel or dismissal drops the pending values.
     */
    private void requestWriteSettingsAccess(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zenreVex.persibantheme"));
                        Audio163761.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio163761.this.pendingRequestCode = -1;
                        Audio163761.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio163761.this.pendingRequestCode = -1;
                Audio163761.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * One Toast is reused so quick toggles replace the text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The item id is the playlist position of the row and the group id picks the action: 1 to 3
     * set sounds, 4 shares, 6 opens track info, and 11 to 19 work with the cache and playback. An
     * item id of -1 goes to the superclass. A group whose condition fails breaks out of the switch
     * and still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // Write-settings access is requested before the storage permission, since
                    // changing a sound needs both. For example, group 2 with write access already
                    // granted goes straight to requestStoragePermission(2, position).
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsAccess(1, itemId);
                        }

                        return true;
                    }

                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsAccess(2, itemId);
                        }

                        return true;
                    }

                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsAccess(3, itemId);
                        }

                        return true;
                    }

                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.describeItem(item);
                                // An empty description falls back to the listening_to text with
                                // the default title formatted in.
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TitleFormatter.format(this, this.defaultTitleId)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }

                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Two separate codes from IdGenerator.next() keep the load and play
                            // PendingIntents apart; PendingIntents with the same code and equal
                            // intents are shared.
                            int requestCode = IdGenerator.next();
                            // The play intent carries everything needed to start this track after
                            // its download: the index, the playlist id, the manager's action
                            // prefix, an optional title, and a PendingIntent that reloads the
                            // playlist file.
                            String title = item.title;
                            Intent playIntent = new Intent("com.zenreVex.persibantheme.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX", Audio163761_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenreVex.persibantheme.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio163761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent means no play request can be attached, so the
                            // download is not started and an error is shown.
                            if (autoplayIntent != null) {
                                // The bound cache service is called directly; without it, a
                                // DOWNLOAD intent starts the service with the same URI and
                                // autoplay request.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Plain download without autoplay. Like group 11, it applies only to
                        // cacheable items that are not live streams.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }

                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }

                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; any other row does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }

                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }

                    break;
                // Resets the saved listening position: the current track in the service is also
                // sought back to 0, and the cache service's stored progress for the row's URI is
                // zeroed. The rows redraw only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                this.pendingTrackInfoItem = item;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Order matters here. The broadcast manager exists before onStart registers receivers, the
     * controls stub is inflated before its buttons are looked up, and the theme colors are applied
     * last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio163761_activity_title);
        // With View.NO_ID as the inflated id, the inflated controls keep the id from their own
        // layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the playlist's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Computed once per instance, since the constructor sets the marker to -1.
        if (this.defaultTitleId == -1) {
            this.defaultTitleId = TitleFormatter.getDefaultTitleId(this);
        }

        // Set when the dialog was showing or a lookup was pending at save time; the playlist is
        // then loaded with a zero max age instead of one day.
        boolean restoringTrackInfo;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            // The refresh flags are restored so that onCreateOptionsMenu can resume a running
            // refresh animation after recreation.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshPlaylistView or the service connection plays
            // the requested track once both are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is idle, the playlist source is chosen: an expandable list is loaded from
        // its file, and any other list is built from the resource arrays and shown at once. If the
        // manager is busy, nothing is restarted; its result arrives by broadcast, and a fresh
        // start only recomputes the flags and shows the refresh animation while it expands.
        if (!Audio163761_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163761_track_types, R.array.Audio163761_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // AlarmManager.INTERVAL_DAY is 86,400,000 ms; a restore with the track info dialog
                // open or pending passes 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio163761/playlist_635257_417767_163761";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio163761_track_files,
                        R.array.Audio163761_track_titles, R.array.Audio163761_track_descriptions, R.array.Audio163761_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Sets needRefreshAction and playlistExpandable to the same result.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163761_track_types, R.array.Audio163761_track_files);
            }

            if (Audio163761_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenuItem();
            }
        }

        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * -1 asks for the primary text color of the toolbar theme; any other value is used as given.
     * activeIconColor starts as iconColor and becomes the theme's secondary text color when the
     * theme resolves. The play, pause, prev and next buttons and the labels get iconColor; shuffle
     * and repeat get activeIconColor until their update methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.iconColor = color;
        }

        this.activeIconColor = this.iconColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.iconColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, while onPrepareDialog
     * fills it every time it is shown. Id 2 is the track info dialog and id 3 is the indeterminate
     * progress shown during the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio163761.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio163761.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task and discards the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio163761.this.trackInfoTask != null) {
                            Audio163761.this.trackInfoTask.cancel(true);
                            Audio163761.this.trackInfoTask = null;
                            Audio163761.this.pendingTrackInfoItem = null;
                            Audio163761.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
     * The refresh item stays only when needRefreshAction is set, and a deferred animation starts
     * here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.updateRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each entry's item id is the row position and its group id selects the action in
     * onContextItemSelected. The track info entry is added only for a non-null item, and the
     * ringtone entry only on a device with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels a running lookup so its result does not reach a destroyed screen, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        // The blinking stops with the screen; a new one starts its own.
        this.timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Loads the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle items return false after applying the mode, so the superclass still sees them. The
     * share text is built from the service's now-playing text plus the URL of a URL item, or from
     * the local current item when the service is not prepared. For example, now-playing "Song" on
     * a URL item gives listening_to("Song") plus a space and the URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it when the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TitleFormatter.format(this, this.defaultTitleId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For id 2, each of the five sections shows its heading, divider and text only when its field
     * is non-empty, and hides all three otherwise. For id 3, a lookup starts that depends on the
     * item: live streams get stream info, assets are read from the APK, and other items are read
     * from their URI. Each lookup reports through its handler to showTrackInfoOnUiThread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while the dialog is marked as showing.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted, so the saved scroll offset is applied after the new text has
                        // been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio163761.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream info unless their URI equals
                    // lastBadStreamUrl; then the dialog shows with an empty result.
                    if (this.isNewMetadata(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        LoadStreamInfoHandler streamCallback = new LoadStreamInfoHandler(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamTask;
                        // The stream lookup takes the item's URI; its result goes through
                        // LoadStreamInfoHandler.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfoOnUiThread(item, LoadResult.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                LoadTrackInfoHandler trackCallback = new LoadTrackInfoHandler(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A screen recreated while looking up has no playlist until it loads;
                        // the folder is then its key.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio163761/playlist_635257_417767_163761";
                        // A non-empty folder is prefixed; for example, folder "F" and URI "a.mp3"
                        // give "F/a.mp3", while an empty or null folder leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the fallback below.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The failed lookup is cleared first, then the fallback is posted so the
                        // dialog handling continues on the UI thread.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio163761_TrackInfoFallback(this, item));
                        }

                        return;
                    }
                }

                MetadataLoadTask metadataTask = new MetadataLoadTask(trackCallback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                // With no pending item, such as after a restore that saved none,
                // MissingTrackInfoRunnable is posted instead of a lookup.
                this.handler.post(new MissingTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the radio items that match the current modes every time the menu opens, since modes
     * also change by button taps and toasts.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries no item, so the stored pendingRequestType supplies the row. A denied or
     * empty result does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Only expandable playlists are refreshed. If the manager's saved status is EXPANDED, the list
     * is expanded again; if it is SAVED, the list is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio163761_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained for a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is taken from the live dialog
     * view only while it is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent; serviceStarting blocks a second bind before the
     * connection arrives. The receivers are registered on the LocalBroadcastManager, so they
     * receive only broadcasts sent within this process, and the null checks register each one once
     * per start. The final UI update shows the idle state until the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.zenreVex.persibantheme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.persibantheme.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * The playlist is saved first, while the manager is idle, then the sync task is cancelled,
     * both services unbound, the receivers unregistered, the cached views dropped and the refresh
     * animation stopped, so everything onStart set up is undone.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio163761_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A pending or lost connection is unbound too; serviceStarting is reset with the binding so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these views makes the next lookup find them again after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar uncolored; the foreground color goes to
     * applyThemeColors, where -1 also means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenreVex.persibantheme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist and apply the stored modes to it.
     * NOT_LOADED falls back to expanding from resources. An ERROR with ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean pushToService = true;
            if (loaded) {
                // Decided against the previous playlist, before the field is replaced: no service,
                // or a service holding a different list, means the new list is not pushed.
                if (Audio163761.this.audioService == null
                        || Audio163761.this.audioService.getPlaylist() != null && !Audio163761.this.audioService.getPlaylist().isSamePlaylist(Audio163761.this.playlist)) {
                    pushToService = false;
                }

                // The stored modes are read before the swap and applied to the loaded list, so the
                // user's choices override whatever the file held.
                Playlist.RepeatMode repeatMode = Audio163761.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163761.this.getShuffleMode();
                Playlist loadedPlaylist = Audio163761_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio163761.this.playlist = loadedPlaylist;
                    Audio163761.this.playlist.repeatMode = repeatMode;
                    Audio163761.this.playlist.shuffleMode = shuffleMode;
                    Audio163761.this.syncServicePlaylist(Audio163761.this.playlist);
                    Audio163761.this.refreshPlaylistView();
                    Audio163761.this.updateShuffleAndRepeatIcons();
                    // The loaded list is written back at once; the expand branch skips this
                    // because the expand request asked the manager to save.
                    Audio163761.this.savePlaylist();
                    if (pushToService) {
                        Audio163761.this.audioService.setPlaylist(Audio163761.this.playlist);
                        Audio163761.this.audioService.startPosition = 0;
                    }

                    Audio163761.this.updatePlaybackUi();
                    // A player paused on this list shows the blinking time straight after the
                    // load.
                    if (Audio163761.this.audioService != null && Audio163761.this.isCurrentPlaylistPlaying()
                            && Audio163761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio163761.this.startTimeBlink();
                    }
                }

                return;
            }

            if ("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio163761.this.expandPlaylist();
                return;
            }

            if ("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio163761.this.audioService == null
                        || Audio163761.this.audioService.getPlaylist() != null && !Audio163761.this.audioService.getPlaylist().isSamePlaylist(Audio163761.this.playlist)) {
                    pushToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio163761.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163761.this.getShuffleMode();
                Playlist expandedPlaylist = Audio163761_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio163761.this.playlist = expandedPlaylist;
                    Audio163761.this.playlist.repeatMode = repeatMode;
                    Audio163761.this.playlist.shuffleMode = shuffleMode;
                    Audio163761.this.syncServicePlaylist(Audio163761.this.playlist);
                    Audio163761.this.refreshPlaylistView();
                    Audio163761.this.updateShuffleAndRepeatIcons();
                    if (pushToService) {
                        Audio163761.this.audioService.setPlaylist(Audio163761.this.playlist);
                        Audio163761.this.audioService.startPosition = 0;
                    }
                }

                Audio163761.this.stopRefreshAnimation();
                return;
            }

            // Only the ERROR action gets here; PLAYLIST_SAVED and unknown actions do nothing.
            if (!"com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException when the status name is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio163761.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, title, progress and blinking, then redraw the rows. Position changes move the bar,
     * text changes set the title, and errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio163761.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenreVex.persibantheme.extra.STATE");
                intent.getIntExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; null throws NullPointerException
                // and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio163761.this.audioService != null) {
                            Audio163761.this.setTitleText(Audio163761.this.audioService.getNowPlayingText());
                        }

                        // The pause button shows while preparing, so the user can stop a slow
                        // start.
                        Audio163761.this.updatePlayPauseButtons(true);
                        Audio163761.this.stopTimeBlink();
                        if (Audio163761.this.seekBar != null) {
                            Audio163761.this.seekBar.setProgress(0);
                        }

                        Audio163761.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio163761.this.resetProgress();
                        Audio163761.this.updatePlayPauseButtons(false);
                        Audio163761.this.stopTimeBlink();
                        // A stop clears the title unless it already reads no_track.
                        if (Audio163761.this.statusText != null
                                && !Audio163761.this.statusText.equals(Audio163761.this.getString(R.string.no_track))) {
                            Audio163761.this.setTitleText("");
                        }

                        break;
                    case Playing:
                        Audio163761.this.updatePlaybackUi();
                        Audio163761.this.updatePlayPauseButtons(true);
                        Audio163761.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio163761.this.updatePlayPauseButtons(false);
                        Audio163761.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio163761.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio163761.this.seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.zenreVex.persibantheme.extra.SEEK_POSITION", 0);
                    Audio163761.this.seekBar.setProgress(position);
                    Audio163761.this.setCurrentTimeText(TimeFormat.format(position));
                }

                return;
            }

            // Empty or missing text shows no_track. Text that arrives while the service is stopped
            // and the title is not the placeholder becomes blank, so a stopped player does not
            // show a stale title.
            if ("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio163761.this.audioService != null && Audio163761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio163761.this.statusText != null
                            && !Audio163761.this.statusText.equals(Audio163761.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio163761.this.getString(R.string.no_track);
                }

                Audio163761.this.setTitleText(nowPlaying);
                return;
            }

            // TRACK_CHANGED is accepted but changes nothing here; ERROR shows its message as the
            // title.
            if (!"com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenreVex.persibantheme.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio163761.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist, the services and the cache checks
         * through it on its background thread.
         */
        Audio163761 activity;

        /**
         * Walks every track, stopping early once cancelled. With the service bound, cached flags
         * are checked against the files on disk, queued downloads start when auto-download is on,
         * stale PLAYING or STREAMING states become STOPPED, and the current track takes its state
         * from the player. Without the service, only the cached flags are reconciled. The result
         * tells onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = CachePrefs.isCacheEnabled();
                boolean online = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or whose cache is disabled, is
                                // cleared. A DOWNLOADED state without the flag is either confirmed
                                // from disk or reset to NONE. For example, a deleted file turns
                                // DOWNLOADED into NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the track is cacheable and not a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when it is
                            // neither.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task finished without cancellation and changed at
         * least one cache state.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
