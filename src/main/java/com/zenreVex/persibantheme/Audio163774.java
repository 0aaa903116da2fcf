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

import com.zenreVex.persibantheme.AudioService.PlaybackState;
import com.zenreVex.persibantheme.Playlist.RepeatMode;
import com.zenreVex.persibantheme.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as the row-click and row-context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity three times when it
 * creates the adapter. Most state lives in fields that the lifecycle callbacks, the two service
 * connections and the broadcast receivers read and write on the main thread, apart from
 * CacheSyncTask, which reads them from a background thread.
 */
public class Audio163774 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Feature switches. The first four are read twice: onCreateItemContextMenu adds a menu entry
     * only when its switch is on, and onContextItemSelected ignores a selection whose switch is
     * off. shareMenuEnabled instead decides in onCreateOptionsMenu whether the toolbar share
     * action is kept and pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Passed to the playlist manager as the maximum age in milliseconds of a saved playlist;
     * 86,400,000 ms is 24 hours. onCreate passes 0 instead when it is restoring the track-info
     * dialog, and onRestart passes this value when the manager reports a SAVED status.
     */
    private static final long REFRESH_INTERVAL = 86400000L;

    /**
     * True when the list comes from expandable resources. onCreateOptionsMenu keeps the refresh
     * action only while this is set, and the value is carried across recreation under the
     * NeedRefreshAction key.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163774_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    /**
     * Reads the string-array resource listing the class names of screens that count as parents of
     * this one.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercases the activity type and appends a suffix, so "Audio" yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These three codes double as sound-kind selectors: startSetSound and
     * onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager ringtone, notification and
     * alarm types, and pendingRequestCode carries one of them across the permission dialogs.
     */
    private static final int PERM_REQUEST_RINGTONE = 1;
    private static final int PERM_REQUEST_NOTIFICATION = 2;
    private static final int PERM_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the stored sound request; it differs from 1 to 3 because those come back through
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Tint for the transport buttons, the times, the title and the active shuffle and repeat
     * indicators. applyThemeColors replaces this starting value at the end of onCreate and again
     * whenever the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive indicators. applyThemeColors first copies activeColor into it and then
     * replaces it with the toolbar theme's secondary colour when a theme resolves, so without a
     * theme both tints are equal.
     */
    private int inactiveColor = -536870913;

    /**
     * Set just before the track-info dialog is shown and cleared by its OK and cancel handlers. It
     * is saved with the instance state so that onCreate can restore it and load the playlist with
     * a maximum age of 0 while the dialog is open.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it from the trackInfo strings and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved across recreation, reapplied by
     * a posted scrollTo once the description is set, and reset to 0 by showTrackInfo for each
     * fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. onPrepareDialog hides a field's heading, rule and
     * value together when its text is null or empty, and all of them are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is set from the context menu before the progress
     * dialog opens and cleared when the lookup reports back, fails or is cancelled; a non-null
     * saved value makes onCreate treat the track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask trackInfoTask;

    /**
     * Stream uri whose details are not fetched again; isNewMetadata compares against it, and it is
     * saved and restored with the instance state. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadStreamUrl;

    /**
     * Views looked up by id on first use and cached; onStop clears titleView and seekBar so that
     * they are looked up again once the screen is visible again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Sound request waiting on a permission: a request code from 1 to 3 and a playlist index, with
     * -1 meaning none. requestWriteSettings and startSetSound set the pair, and every path that
     * finishes, declines or cancels the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the track resources need expanding by the playlist manager; then the list arrives
     * by LOADED or EXPANDED broadcasts, onStop saves it and onRestart resumes loading or
     * expanding.
     */
    private boolean playlistExpandable;
    /**
     * Asks to play index 0 once both the service and the list are ready. onCreate sets it false,
     * and onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirst;

    /**
     * Process-local broadcast manager, obtained in onCreate so that onStart can register and
     * onStop unregister the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the register
     * methods create and register one only when the field is null, so a second onStart without
     * onStop does not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the shown toast instead
     * of queueing another one.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It outlives the title view, is saved with the instance
     * state, and is compared with the no_track string to decide whether a title may be blanked or
     * replaced.
     */
    private String statusText;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, or null while the menu is not built or when the refresh
     * item was removed. updateRefreshItem expands its action view as a busy indicator and
     * stopRefreshAnimation collapses it.
     */
    private MenuItem refreshItem;

    /**
     * Records a busy indicator asked for before refreshItem existed, so onCreateOptionsMenu can
     * start it once the item is there. It is saved under StartProgressWhenActionReady and cleared
     * when the animation starts or stops.
     */
    private boolean progressPending;

    /**
     * This screen's list. It is built in onCreate for fixed resources, or delivered by the
     * playlist manager's LOADED and EXPANDED broadcasts, and onServiceConnected may replace it
     * with the service's own instance; most handlers check it for null first.
     */
    private Playlist playlist;

    /**
     * Bound service, taken from the binder on connection and set to null in onDestroy. Handlers
     * check it for null before sending intents built from its action names.
     */
    private AudioService audioService;
    /**
     * Set by the connection callback and cleared on disconnection and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Covers the time between bindService and the connection callback: onStart does not bind a
     * second time while it is set, and onStop still unbinds a binding that has not connected yet.
     */
    private boolean bindingPending = false;
    /**
     * Callbacks of the AudioService binding. On connection it takes the service, refreshes the
     * controls, reconciles this screen's list with the service's, and only then starts any pending
     * auto-play, so the play request indexes into the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service that is read with get(); the result is
            // checked for null before any playlist work below.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // refreshControls relies on isPlaylistActive, so at this point it compares this
            // screen's list with whatever list the service held before this connection, ahead of
            // the reconciliation below.
            refreshControls();

            // A service paused on this same list makes the elapsed time blink, matching what the
            // Paused broadcast does while the screen is open.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Adopt the service's playlist if it matches this one; give the service this
            // playlist if it has none.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with zero items is treated like no list, and this screen's list
                // is given to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, this screen adopts the service's
                    // instance, so from here on both references point to one object and index
                    // changes made here reach the service's list directly.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Starting position and auto-resume are reset for the service whenever
                        // this screen adopts its list or hands it one here.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Refresh playlist display.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it receives this screen's list and later
                    // play intents index into it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent's AutoPlayTrack extra takes precedence
                // over autoPlayFirst; each request is consumed once and both are cleared after a
                // play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators show the modes stored in preferences, read through getShuffleMode and
            // getRepeatMode, rather than the modes of the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Callbacks of the AudioCacheService binding. On connection the service is told which cache
     * files to use and a new CacheSyncTask is started to check each playlist item's cache state;
     * on disconnection the bound flag is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio163774_cache.dat");
            // A new task is created on each connection; onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio163774.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private CacheTracker pendingTask;

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings the cache service's per-item state in line with the files
     * present on disk and with what the audio service is playing. It returns Boolean true when any
     * state changed, and onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Audio163774 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Void... params) {

            boolean changed = false;
            // With no playlist or no cache service there is nothing to check, and the result is
            // false.
            if (owner.playlist == null || owner.cacheService == null) {
                return new Boolean(changed);
            }

            // When caching is off, every check below starts from false: a cached item loses its
            // downloaded flag and a DOWNLOADED item is reset to NONE.
            boolean caching = CachePrefs.isCacheEnabled();
            boolean downloading = CachePrefs.isAutoDownloadEnabled();

            // With the audio service bound, the loop also updates playing, streaming, paused and
            // stopped marks; the else branch further down only checks files.
            if (owner.audioService != null) {
                boolean currentTrackIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // The current track is taken from the service only when it plays this same
                // playlist; otherwise AudioItem.empty() is compared in isSameAs below.
                AudioItem currentTrack = currentTrackIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked once per item so that onStop's cancel(true) ends the pass at the
                    // next item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        // Items the cache service does not know skip the file checks but still
                        // reach the current-track update below.
                        if (owner.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // A cached item stays cached only when caching is on and its non-empty
                            // file name resolves, through getCachePath, to a file that exists;
                            // otherwise it is marked as not downloaded and the list will redraw.
                            if (cacheItem.cached) {
                                boolean fileAvailable = caching;
                                fileAvailable = fileAvailable && owner.cacheService != null;
                                fileAvailable = fileAvailable && cacheItem.fileName != null;
                                fileAvailable = fileAvailable && cacheItem.fileName.length() > 0;
                                fileAvailable = fileAvailable && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!fileAvailable) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = caching;
                                fileAvailable = fileAvailable && owner.cacheService != null;
                                fileAvailable = fileAvailable && cacheItem.fileName != null;
                                fileAvailable = fileAvailable && cacheItem.fileName.length() > 0;
                                fileAvailable = fileAvailable && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileAvailable) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading here only when auto-download is on,
                            // the item is cacheable and it is not a live stream.
                            if (downloading && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentTrackIsPlaying || !isCurrentTrack) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while it plays,
                        // depending on isStreaming, and PAUSED while paused; a service that is
                        // neither leaves the mark as it is.
                        if (currentTrackIsPlaying && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                boolean streaming = owner.audioService.isStreaming();
                                if (streaming) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the same two file checks run; playing, streaming
                // and queued marks are left untouched and no download is started.
                int count = owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (owner.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean fileAvailable = caching;
                                fileAvailable = fileAvailable && owner.cacheService != null;
                                fileAvailable = fileAvailable && cacheItem.fileName != null;
                                fileAvailable = fileAvailable && cacheItem.fileName.length() > 0;
                                fileAvailable = fileAvailable && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!fileAvailable) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = caching;
                                fileAvailable = fileAvailable && owner.cacheService != null;
                                fileAvailable = fileAvailable && cacheItem.fileName != null;
                                fileAvailable = fileAvailable && cacheItem.fileName.length() > 0;
                                fileAvailable = fileAvailable && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileAvailable) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the whole list only when the pass was not cancelled and changed at least one
         * state.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            boolean changed = changedResult.booleanValue();
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and the elapsed time while the service plays. Each run reposts itself
     * through the seek bar one second later and stops reposting once isPlaying turns false;
     * refreshControls starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 as the elapsed time.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormat.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Tints the shuffle button: SEQUENTIAL sets the shuffle icon in inactiveColor and SHUFFLE
     * keeps the current icon in activeColor. Any other value sets the icon, tints it inactive and
     * returns before the common tint below.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {

            int color;
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows toastMsg when it is non-empty.
     * Switching to SHUFFLE reshuffles each distinct list once.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not equal this screen's list.
                // For example, after onServiceConnected adopted the service's instance both
                // references are one object, equals is true, and only the shuffle above runs.
                if (playlist == null || !servicePlaylist.equals(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously, so the next getShuffleMode call
                // already reads the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Picks the icon and tint for a repeat mode: OFF shows the plain repeat icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor and ALL_TRACKS the plain icon in activeColor.
     * Any other value tints inactive and returns before the common tint below.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {

            int color;
            switch (repeatMode) {

                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on this screen's list, then refreshes the
     * indicator and stores the mode name under REPEAT_MODE; a non-empty toastMsg is shown last.
     * Menu choices pass null to stay silent, while the repeat button passes a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {

        if (audioService != null) {
            // The service's own setter is used here, whereas this screen's list gets the field
            // assigned directly below.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when playing is true and this
     * screen's list is the service's list, play otherwise. A service playing another screen's list
     * therefore still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylistIsActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistIsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistIsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the elapsed time alternates
            // between visible and invisible at the interval BlinkController uses.
            if (currentTimeView != null) {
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
     * Called on Preparing, Playing and Stopped, and when refreshControls finds no active list, so
     * the elapsed time is not left hidden after playback leaves the paused state.
     */
    private void resetBlink() {

        // Stop the blinking and show the current time.
        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility the next blink tick applies; starting at false means the first tick hides the
     * elapsed time.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * String resource id for the fallback share text, resolved once by TitleFormatter in onCreate;
     * -1 means not resolved yet.
     */
    int defaultTitleId = -1;
    /**
     * Swatch colour last applied to the music controls background.
     */
    private int toolbarColor;

    /**
     * Builds the screen: inflates the music controls, wires the button listeners, sets up the
     * list, restores the saved state and then gets the playlist, either built at once from fixed
     * resources or requested from the playlist manager. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio163774_activity_title);

        // The controls come from a stub; when inflation gives no view the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because many handlers here call
        // recyclerView.getAdapter() without checking recyclerView for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 check leaves an already resolved id in place.
        if (defaultTitleId == -1) {
            defaultTitleId = TitleFormatter.getDefaultTitleId(this);
        }

        // True when the saved state had the dialog open or a lookup under way. It, together with
        // showingTrackInfo, makes the playlist load below use a maximum age of 0 instead of
        // REFRESH_INTERVAL.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key is absent, so a saved lookup item alone is
            // enough to set restoringTrackInfo.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setTrackTitle refills statusText and the title view in one step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack names a track to play once the service and the list are both ready; -1
        // when the intent has no such extra.
        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the playlist manager is idle, this screen decides here between a list built from
        // resources and one loaded by the manager. When the manager is already loading or
        // expanding nothing new is started, and the receivers registered in onStart take the list
        // it broadcasts.
        if (!Audio163774_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163774_track_types, R.array.Audio163774_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked example: a fresh start with no dialog passes REFRESH_INTERVAL; a
                // recreation while the track-info dialog is open passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? REFRESH_INTERVAL : 0L);
            } else {
                // Fixed resources build the list synchronously here, taking the shuffle and repeat
                // modes from preferences, and show it at once without involving the playlist
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio163774/playlist_635257_417767_163774";
                // The key and ownerClassName must stay identical to those in expandPlaylist, which
                // builds the same list for the playlist manager.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio163774_track_files, R.array.Audio163774_track_titles, R.array.Audio163774_track_descriptions, R.array.Audio163774_track_types);
                tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreation keeps the values restored from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163774_track_types, R.array.Audio163774_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh action as busy, or marks the
            // animation pending until the menu exists.
            boolean expanding = Audio163774_PlaylistManager.isExpanding(this);
            if (expanding) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so applyThemeColors takes the colours from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs each time the screen becomes visible: reads the player type, binds both services when
     * not bound, registers the three receivers and shows the control bar's current state; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending stops a second bind while the first is still connecting.
        if (!serviceBound) {
            if (!bindingPending) {
                bindingPending = true;
                Intent serviceIntent = new Intent("com.zenreVex.persibantheme.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // cacheBound takes the result of bindService, so it is true from the request on,
            // before the connection callback sets it again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        // Called before any connection arrives, so with no service yet it shows the idle state:
        // disabled seek bar, 0:00 times and the no_track title.
        refreshControls();
    }

    /**
     * Saves the lookup item, the track-info texts and scroll offset, the refresh flags and the
     * status text so that onCreate can rebuild the screen; the keys written here must match the
     * ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the scroll position, playback state and current index before the screen may go away,
     * then clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running metadata lookup, forgets the lookup item and drops the service reference
     * before the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blinking stops with the screen; a new one starts its own.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change; the superclass supplies
     * the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds both services, unregisters the receivers,
     * clears the cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio163774_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that is still pending is unbound too, because bindService has already been
        // called for it.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister since the activity is not visible.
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

        // Cleared so that setTrackTitle and refreshControls look these views up again when the
        // screen returns.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ids of the legacy managed dialogs: showDialog creates each through onCreateDialog the first
     * time and runs onPrepareDialog before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The group id picks the action: 1 to 3 set a sound, 4 shares, 6 opens track info, 11
     * downloads and plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds and 19 deletes the cached file. Handled choices return true; an id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The item id is the playlist index.
        AudioItem item;
        switch (menuItem.getGroupId()) {

            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access the choice is parked: requestWriteSettings
                    // stores it and asks for that access first, and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        startSetSound(PERM_REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettings(PERM_REQUEST_RINGTONE, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(PERM_REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(PERM_REQUEST_NOTIFICATION, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(PERM_REQUEST_ALARM, id);
                    } else {
                        requestWriteSettings(PERM_REQUEST_ALARM, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {

                    Intent launchIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            // describeItem returns an empty string for an item with neither title
                            // nor uri, which then falls back to the default title inside
                            // listening_to.
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId));
                            }

                            launchIntent = new Intent(Intent.ACTION_SEND);
                            launchIntent.setType("text/plain");
                            launchIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        // Showing this dialog starts the lookup, because onPrepareDialog reads the
                        // trackInfoItem set just above.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download-then-play: a play intent for this index, carrying the playlist
                        // id, the manager's action prefix, the title when present and a
                        // PendingIntent that asks the manager to load the saved JSON file, is
                        // wrapped in a PendingIntent and handed to the cache service as the
                        // autoplay intent.
                        int requestCode = IdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.zenreVex.persibantheme.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX", Audio163774_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenreVex.persibantheme.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio163774_PlaylistManager.createLoadIntent(this, "Audio163774_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the same uri,
                        // autoplay flag and autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    item = playlist.getItem(id);
                    // Plain download without autoplay; live streams and items that are not
                    // cacheable are ignored.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it the choice is
                // consumed and nothing happens.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Only act on the selected track of the playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Same guard as the pause case: only the current track of the list the service is
                // playing can be stopped from the menu.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind: when the item is the service's current track it seeks to 0, and the stored
            // cache progress for the uri is reset to 0 whenever the cache service is bound. The
            // list redraws only when one of these changed something.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRepaint = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        needRepaint = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        needRepaint = true;
                    }
                    if (needRepaint) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent that starts the service.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF. The stored name must be a RepeatMode
     * constant, because valueOf throws IllegalArgumentException for any other name; the fallbacks
     * to the list and the service apply only when prefs is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the sound request, then asks the user before opening the system screen that grants
     * this package write-settings access; onActivityResult resumes the request. Choosing cancel or
     * dismissing the dialog clears the stored pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {

                switch (buttonId) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri selects which app the system settings screen shows, so
                        // the name here must match this application's package.
                        intent.setData(Uri.parse("package:com.zenreVex.persibantheme"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Decides by checking canWriteSettings again rather than by resultCode. With access granted,
     * the stored request moves on to the storage-permission step in startSetSound; without it, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parts must still be set; a dialog declined or cancelled in the meantime has
                // already reset them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage-permission request started by startSetSound: the request code picks the
     * sound type and pendingTrackIndex the track. A denied or empty result sets nothing, and the
     * pending pair is cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERM_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERM_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERM_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. It adds the uri for a remote
     * item and wraps a non-empty result in listening_to. For example, title "Song", no artist, album
     * "Live" and year "1999" give "Song (Live, 1999)". Without a title only the uri is used.
     */
    private String describeItem(AudioItem item) {

        String result = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                boolean hasArtist = artist != null;
                if (hasArtist) {
                    hasArtist = artist.length() > 0;
                }
                final String album = item.album;
                boolean hasAlbum = album != null;
                if (hasAlbum) {
                    hasAlbum = album.length() > 0;
                }
                final String year = item.year;
                boolean hasYear = year != null;
                if (hasYear) {
                    hasYear = year.length() > 0;
                }
                result = title;
                if (hasArtist || hasAlbum || hasYear) {
                    // Combine title, artist, album and/or year
                    result += " (";
                    // With an artist, album and year follow it, each after ", "; without one, the
                    // album leads and the year follows. For example, artist "A" and year "1999"
                    // give "Song (A, 1999)", and a year alone gives "Song (1999)".
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                // A remote item's uri follows the text after one space, so title "Song" with
                // remote uri U gives "Song U" before the wrapping below.
                if (item.isUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Wrapping in listening_to happens only for a non-empty result, so callers test length()
        // == 0 to pick their own fallback text.
        String text = result.length() > 0 ? getString(R.string.listening_to, result) : result;

        return text;
    }

    /**
     * True only while a service is bound and its list isSamePlaylist this activity's. Handlers use it to
     * ignore playback started from other screens.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist;
            servicePlaylist = audioService.getPlaylist();
            playlistActive = playlist.isSamePlaylist(servicePlaylist);
        }

        return playlistActive;
    }

    /**
     * Before Build.VERSION_CODES.M no runtime grant for system settings exists, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Dispatches the control bar: play, pause and stop go to the service as start intents;
     * previous and next go to the service only while it plays this list and otherwise move this
     * list's current index and redraw; the shuffle and repeat buttons cycle the modes.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and asks for the list's current index; with
                // no list it asks for index 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive returns true only with a non-null service, so audioService can be
            // used in the branch below without another check.
            boolean playlistActive = isPlaylistActive();
            if (playlistActive) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // With the service elsewhere, previous and next only move the selection in this
                // screen's list; nothing is played.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean playlistActive = isPlaylistActive();
            if (playlistActive) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, for example SEQUENTIAL becomes SHUFFLE and shows the
            // shuffle-on toast.
            ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that names
            // each new mode.
            switch (repeatMode) {

                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles the toolbar menu. Items handled here return true at once; callSuper passes the rest,
     * and the shuffle items after they have been applied, to the superclass, and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean callSuper = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (item.getItemId()) {

            // With a prepared service the share text is its now-playing text, unless that reads
            // no_track, followed by the uri of a remote current item. Otherwise the list's current
            // item is described, and an empty result falls back to the default title.
            case R.id.share:
                String shareText = "";
                AudioItem audioItem;
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        if (!audioTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, audioTitle);
                        }
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    // A current index of -1 means no current track, so nothing is described and
                    // the default title is shared.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId));
                }

                Intent launchIntent = new Intent(Intent.ACTION_SEND);
                launchIntent.setType("text/plain");
                launchIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(launchIntent);
                break;

            // The repeat choices need a playlist; without one the item is passed to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                } else {
                    callSuper = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                } else {
                    callSuper = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                } else {
                    callSuper = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                callSuper = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                callSuper = true;
                break;

            // Saves the scroll position, then asks the manager to rebuild the list from resources;
            // the EXPANDED broadcast delivers the new list and stops the busy indicator.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Scrolls the current track into view, or shows a toast when there is no list or no
            // current track.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                callSuper = true;
                break;

        }
        if (!callSuper) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For an expandable list, continues manager work from before the stop: an EXPANDED status asks
     * for expansion again and a SAVED status reloads the saved file with REFRESH_INTERVAL as
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.onActivityRestart();

            switch (Audio163774_PlaylistManager.getStatus(this)) {

                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(REFRESH_INTERVAL);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs before every showing of a managed dialog. For the track-info dialog it fills the fields
     * from the stored texts; for the progress dialog it starts the lookup for trackInfoItem, so
     * each showing starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        final int dialogId = id;

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each of the five fields has a heading, a separator line and a value view, shown
                // or hidden together according to whether the text is non-empty; missing views are
                // skipped one by one.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until after the new text has been laid out,
                        // when the saved offset can be reached.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem gettingInfoItem = trackInfoItem;
            if (gettingInfoItem != null) {
                // Live streams get server details through StreamInfoTask. Other items get tag
                // metadata from an asset or from a URL.
                boolean liveStream = gettingInfoItem.type.isLiveStream();
                if (liveStream) {
                    // A uri equal to lastBadStreamUrl is not fetched again.
                    boolean newMetadata = isNewMetadata(gettingInfoItem.uri);
                    if (newMetadata) {
                        trackInfoItem = gettingInfoItem;
                        StreamInfoTask.DownloadCallback shoutcastListener = new Audio163774_StreamInfoCallback(this, gettingInfoItem);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(gettingInfoItem.uri);
                    } else {
                        // The same page failed before; show the track without stream details.
                        showTrackInfo(gettingInfoItem, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = gettingInfoItem;
                    InfoCallback trackInfoListener = new Audio163774_TrackInfoCallback(this, gettingInfoItem);
                    // Assets are read through a file descriptor opened here on the main thread;
                    // only the tag parsing runs in AssetInfoTask.
                    if (gettingInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName;
                            String relativeUrl = gettingInfoItem.uri;
                            // Asset paths are relative to folder when it is non-empty. For
                            // example, folder "a" and uri "b.mp3" give "a/b.mp3".
                            // A screen recreated while looking up has no playlist until it loads;
                            // the folder is then its key.
                            String albumFolder = playlist != null ? playlist.folder : "Audio163774/playlist_635257_417767_163774";
                            if (albumFolder == null || "".equals(albumFolder)) {
                                assetName = relativeUrl;
                            } else {
                                assetName = albumFolder + "/" + relativeUrl;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the lookup state before posting the fallback, so a later
                            // cancel from the progress dialog finds no task.
                            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio163774_TrackInfoFallback(this, gettingInfoItem));
                            }
                        }
                    } else {
                        // Any other item is read from its uri by MetadataLoadTask.
                        MetadataLoadTask urlTask = new MetadataLoadTask(trackInfoListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(gettingInfoItem.uri);
                    }
                }
            } else {
                // With no item to look up, the failure runnable is posted instead of starting a
                // task.
                if (handler != null) {
                    handler.post(new Audio163774_TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Creates each managed dialog once. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and closing it by OK or by cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated without a parent because AlertDialog attaches it through
                // setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Displayed while getting additional details about the selected item.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog creates it afresh through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog; cancel the detail task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called from StreamInfoTask's callback. It clears the lookup state at once and does the
     * screen work on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        // Cleared at once, before the posted work runs, so a cancel from the progress dialog in
        // between finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        // Marshall to the main thread, where it's safe to dismiss the dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String text;
                    // LoadResult.empty() is compared by identity as the no-data marker; both it
                    // and null lead to a title-only dialog.
                    if (result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a stream title "X" the dialog title becomes the item title, two
                        // line separators and then "X"; an empty stream title leaves only the item
                        // title.
                        trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + separator + separator + result.getStreamTitle() : item.title;

                        StringBuilder builder = new StringBuilder();
                        // A status other than 0 reads as online and 0 as offline; the listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        text = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }

                    // A stream lookup has no tag data, so artist, album and year are emptied and
                    // their rows are hidden when the dialog is prepared.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so that onPrepareDialog, which
                    // needs it, fills the fields.
                    Audio163774.this.showingTrackInfo = true;
                    Audio163774.this.showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadStreamUrl.
     */
    private boolean isNewMetadata(String uri) {
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    /**
     * A swatch of -1 means none is available: the controls keep their background and only the text
     * colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        if (swatch != -1) {

            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * activeColor becomes the given text colour, or the toolbar theme's primary text colour when
     * -1 is passed; with -1 and no resolvable theme it keeps its previous value. Transport
     * buttons, times and title then take activeColor.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {

            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary
        // colour, derived from activeColor, when the toolbar theme resolves.
        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
        }

        // The shuffle and repeat buttons are tinted inactive below, and updateShuffleIndicator and
        // updateRepeatIndicator retint them later to show the current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mainItem;
        SubMenu subMenu;

        mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null) {
            subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeItemId;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(shuffleModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(repeatModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. The share action is pinned to the toolbar with its icon or
     * removed, according to shareMenuEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable lists; a busy indicator asked for before
        // the menu existed starts now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Listens on the local broadcast manager for the service's state, now-playing text, position,
     * track and error broadcasts.
     */
    private void registerAudioServiceReceiver() {

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.persibantheme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
    }

    /**
     * Listens for the playlist manager's loaded, not loaded, saved, expanded and error broadcasts
     * for this screen's playlist actions.
     */
    private void registerPlaylistManagerReceiver() {

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Listens for the results of SetRingtoneService.
     */
    private void registerSetRingtoneReceiver() {

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.persibantheme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenreVex.persibantheme.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handles any messages from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about a list that is not this screen's are ignored, so another screen's
            // playback does not change these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zenreVex.persibantheme.extra.STATE");
                intent.getIntExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to hold the name of a PlaybackState constant.
                switch (PlaybackState.valueOf(stateName)) {

                    // Preparing shows the now-playing text, the pause button and 0:00 before the
                    // first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before it is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null) {
                            // Keep "No track" if the playlist was stopped while a track was playing.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time; the next
                    // Preparing, Playing or Stopped state stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, which show per-track playback marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenreVex.persibantheme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                String text = intent.getStringExtra("com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    // Keep "No track" if the playlist was stopped while a track was playing.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenreVex.persibantheme.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // With no service or no new list nothing happens; without a service list the new list is
        // handed over without carrying any index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds this screen's current list object, the new list is
                // handed over as it is. Otherwise the service's list must describe the same
                // playlist, or the method returns without handing anything over, and the current
                // track is carried over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only when it still points at the service's
                    // current item. Otherwise that item is searched in the new list, first as an
                    // item and then by uri; found at 5, for example, the new list's current index
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the track was
                    // not found, leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, then replaces the
                // service's list with the starting position reset.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED replace this screen's list with
     * the manager's current list, reapply the stored modes and hand it to the service; NOT_LOADED
     * falls back to expansion, and an expansion error stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares the service's list with the
                // old one: a service with no list, or one on this screen's list, receives the new
                // list below.
                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio163774_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager, then the controls are
                    // refreshed and blinking resumes when the service is paused on this list.
                    savePlaylist();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlaylistActive() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            } else if ("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio163774_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The busy indicator stops even when the manager had no current list to deliver.
                stopRefreshAnimation();
            } else if ("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenreVex.persibantheme.Audio163774.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
                // any other name; a missing extra is ignored.
                String statusName = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Created while the activity is being built on the main thread, so posted runnables run there;
     * showTrackInfo and the lookup fallbacks use it to leave the callback's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launch intent's AutoPlayTrack extra; played once when both the service
     * and the list are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A row tap plays that row; negative positions, which RecyclerView uses for no position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid index, each entry carrying the index as item id and a
     * group id that onContextItemSelected matches: 6 for track info when the item exists, 1 for
     * ringtone on devices with telephony, 2 for notification, 3 for alarm and 4 for share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasPhone hides the ringtone entry on devices without telephony; setAsSound checks
            // the same condition again.
            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request and sets the sound at once when storage writing is already granted;
     * otherwise asks for WRITE_EXTERNAL_STORAGE, first explaining why when the system advises it.
     * The permission answer continues in onRequestPermissionsResult, so the pending pair is
     * cleared here only on the immediate path.
     */
    private void startSetSound(int requestCode, int trackIndex) {

        boolean needsPermission = true;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {

                        switch (buttonId) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio163774.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            needsPermission = false;
        }

        // Only reached with the permission already granted; the request code picks the
        // RingtoneManager type, and unknown codes set nothing.
        if (!needsPermission) {
            switch (requestCode) {

                case PERM_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERM_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERM_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int resId;
        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String name = getString(resId);
        return name;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {

        Intent playlistManagerIntent = new Intent("com.zenreVex.persibantheme.Audio163774.PlaylistManager.action.LOAD", null, this, Audio163774_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", "Audio163774_playlist.json");
        playlistManagerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Sets as the manager's current list one built from only this screen's storage key, owner
     * class and modes, then asks the manager to fill it from the four track resource arrays and
     * save it to the JSON file. The refresh action shows as busy until the EXPANDED or error
     * broadcast.
     */
    private void expandPlaylist() {

        Intent managerIntent = new Intent("com.zenreVex.persibantheme.Audio163774.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163774_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio163774/playlist_635257_417767_163774";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio163774_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163774_track_files);
        managerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163774_track_titles);
        managerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163774_track_descriptions);
        managerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163774_track_types);
        managerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", "Audio163774_playlist.json");
        managerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        updateRefreshItem();
    }

    /**
     * The manager saves the list set as its current one, so this screen's list is set there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {

        Intent playlistManagerIntent = new Intent("com.zenreVex.persibantheme.Audio163774.PlaylistManager.action.SAVE", null, this, Audio163774_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", "Audio163774_playlist.json");
        Audio163774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, scrolls to the
     * saved listIndex, and then runs a pending auto-play request.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163774));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaylistState in this activity's private preferences; with
        // none saved the list scrolls to row 0.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending auto-play if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on another list; a service playing anything, or paused on this
                // list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                // The pending index is consumed even when it was not played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Ignores null and empty texts.
     */
    private void showToast(String toastText) {

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Selects the index in this screen's list, then, when the adapter has an item there and a
     * service reference exists, hands the list to the service and sends a play intent for that
     * index.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // A service reference kept after onServiceDisconnected leaves serviceBound false; the
            // same intent is then used to bind again.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by button id; back or a touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhone() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index, and shows a toast for each one
     * missing. Live streams, and ringtones on devices without telephony, are refused with a toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int index, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only set the ringtone on devices with telephony.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collapses the refresh action view and clears progressPending, so onCreateOptionsMenu does
     * not start the animation again.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Shows the refresh as busy by expanding its action view; before the menu exists it sets
     * progressPending so onCreateOptionsMenu can do it later.
     */
    private void updateRefreshItem() {

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Saves the first fully visible row, plus the list's playback state and current index, in this
     * activity's private preferences; refreshPlaylistView later restores listIndex.
     */
    private void savePlaylistState() {

        if (layoutManager == null) {
            return;
        }

        // Save position.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Preference file holding the shuffle and repeat modes; any code in the app that opens the
     * same file name reads and writes the same modes.
     */
    private SharedPreferences getPrefs() {

        SharedPreferences prefs = getSharedPreferences("com.zenreVex.persibantheme.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives until the view
     * exists and is saved with the instance state.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Brings the control bar in line with the service. Without a service, or with the service on
     * another list, it shows the idle state and redraws the rows; otherwise it sets the seek bar
     * from a prepared service, updates the times and title, and wires the seek listener.
     */
    private void refreshControls() {

        // The seek bar is looked up on every call; a layout without it skips all updates,
        // including the button states.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // The duration sets the seek bar range before the position is applied, so the position
        // falls within it.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // Keeps a title set by a broadcast; the service's now-playing text is used only when
            // the view is missing, no text is stored, or the stored text is no_track.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int msec = audioService.getCurrentPosition();
            String text;
            if (msec != -1) {
                seekBar.setProgress(msec);
                text = TimeFormat.format(msec);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTime(text);
            msec = audioService.getDuration();
            if (msec != -1) {
                text = TimeFormat.format(msec);
            } else {
                text = "0:00";
            }
            setTotalTime(text);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Reacts only to drags by the user: it seeks the service when this list is active and
        // shows the dragged time; setProgress calls made in code arrive with fromUser false and
        // are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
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

        // The buttons follow the service's playing flag; updatePlayPauseButtons also checks that
        // the list is this screen's.
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }
}
