/*
 * Activity that lists one audio playlist in a RecyclerView and controls a separate AudioService
 * through start-service intents, while reading the service's state over a bound connection.
 * onStart binds the player and cache services and registers local-broadcast receivers. Those
 * receivers and the two ServiceConnection callbacks keep the seek bar, time labels, title and rows
 * up to date, and onStop undoes every binding and registration. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio163762_PlaylistManager, which hands it
 * back through a static current-playlist slot and a broadcast. Shuffle and repeat choices persist
 * in a named preferences file.
 */
package com.zenreVex.persibantheme;

import android.Manifest;
import android.app.Activity;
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
 * Registers itself as the click listener for the transport buttons and as the row click and row
 * context-menu listener of PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * all arrive here.
 */
public class Audio163762 
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ItemContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * One ParentChecker is shared by every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker sharedDialogHelper =
        new AndromoActivity.ParentChecker();
    /**
     * -1 means no title id yet. onCreate fills in the default.
     */
    int defaultTitleId = -1;
    /**
     * Stored by onToolbarSwatchReady and painted behind the music controls bar; it keeps its
     * default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was not found.
     * Several handlers compare it with the no_track string so that a placeholder title is not
     * blanked and a real title is not overwritten. It is saved and restored across recreation.
     */
    private String statusText;

    // Broadcast
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string selects one of the branches below; actions not in the filter never
            // reach this method.
            String audioAction = intent.getAction();

            // If we're not the current playlist, bail
            if (!isPlayingCurrentPlaylist())
                return;

            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // Enum.valueOf throws on null or on an unknown name.
            if ("com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(audioAction))
            {
                String stateName = intent.getStringExtra("com.zenreVex.persibantheme.extra.STATE");
                intent.getIntExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                // A new track is starting: the title comes from the service, the pause button is
                // shown, any pause blinking stops and the clock resets to 0:00.
                case Preparing:

                    // Show now playing text
                    if (audioService != null)
                    {
                        String current = audioService.getNowPlayingText();

                        setTrackTitle(current);
                    }

                    // Initialize controls
                    updatePlayPauseButtons(true);
                    stopBlinkingTitle();
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    break;

                // onStop clears progressBar, so it is looked up again here before the reset. The
                // title is blanked only when it holds real text; a null status or the no_track
                // placeholder is left as it is.
                case Stopped:
                    if (progressBar == null)
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinkingTitle();
                    if (statusText != null && 
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                // refreshPlaybackUi reads the duration and position from the service and, while
                // playing, starts the one-second progress poll.
                case Playing:

                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopBlinkingTitle();

                    break;

                // While paused the current-time label blinks; it is made steady again by
                // stopBlinkingTitle on the next Preparing, Stopped or Playing state.
                case Paused:

                    updatePlayPauseButtons(false);

                    if (blinkTask != null)
                        blinkTask.start();

                    break;

                default:
                    break;
                }

                // Redraw lists etc for current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(audioAction))
            {
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.zenreVex.persibantheme.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioAction))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state ==
                               AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(audioAction))
            {
            }

            else if ("com.zenreVex.persibantheme.broadcast.ERROR".equals(audioAction))
            {
                // A null message leaves the current title untouched; any other message replaces it
                // until the next title update.
                String errorMessage = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // From playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String managerAction = intent.getAction();

            // PLAYLIST_LOADED adopts the stored playlist. Both modes are read before the field is
            // replaced, so their playlist fallback uses the old list.
            if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(managerAction))
            {
                Playlist newPlaylist = null;
                boolean playNewPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The service is given the new list only if it has none or is playing the list
                // this screen showed so far; a service busy with another playlist keeps it. The
                // check must run before playlist is reassigned.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        playNewPlaylist = true;
                    }
                }

                // A null slot means nothing usable was loaded, and the whole update below is
                // skipped.
                newPlaylist = Audio163762_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylists moves the service's current track onto the matching item of
                    // the new list and copies the playback state before handing it over.
                    syncPlaylists(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The reloaded list, now carrying this screen's modes, is written back through
                    // the manager's SAVE action.
                    savePlaylist();

                    if (playNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the seek bar and buttons for the new list; if the service was paused
                    // on it, the blinking below resumes.
                    refreshPlaybackUi();

                    // Init UI if we're paused before playlist has loaded

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState state;

                            state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                    blinkTask.start();
                            }
                        }
                    }
                }
            }

            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(managerAction))
            {
                // If playlist isn't available, build and expand it

                expandPlaylist();
            }

            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(managerAction))
            {
                // PLAYLIST_EXPANDED follows the same steps as PLAYLIST_LOADED but does not save,
                // because expandPlaylist asked the manager to save after expanding.
                boolean playNewPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The same hand-over test as for a loaded list, made before the playlist field is
                // replaced.
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playNewPlaylist = true;
                }

                Playlist newPlaylist = Audio163762_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the slot is empty, so the refresh spinner started by
                // expandPlaylist always stops once expansion reports back.
                stopRefreshAnimation();
            }

            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(managerAction))
            {
            }

            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.ERROR".equals(managerAction))
            {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws on an unknown
                // name, so only a null extra is skipped.
                String statusName = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    // Only an expansion failure has visible work: the refresh spinner started by
                    // expandPlaylist is stopped. Load and save errors change nothing on screen.
                    case ERROR_EXPANDING:

                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }

                }
            }
        }
    }

    // From Set Ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both the RINGTONE_SET and ERROR broadcasts are received and leave the screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String ringtoneAction = intent.getAction();

            if ("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET".equals(ringtoneAction))
            {
            }

            else if ("com.zenreVex.persibantheme.SetRingtoneService.ERROR".equals(ringtoneAction))
            {
            }
        }
    }

    // Cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // State
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop. The null check there keeps each one from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; onStart and onStop use it without a null check, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Both tint colors are recomputed by applyThemeColors from the toolbar theme or the swatch
     * color before the indicators use them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int displayRotation = -1;
    /**
     * pendingTrack holds the type argument, the context menu group 1 to 3, and pendingSoundType
     * holds the row index. Both are -1 when no ringtone request is pending, and every decline,
     * cancel or permission result sets them back to -1.
     */
    private int pendingTrack = -1;
    private int pendingSoundType = -1;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the open
     * dialog and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be on screen. The OK button and cancel clear
     * it; it is saved so a recreated screen shows the dialog again and reloads the playlist at
     * once.
     */
    boolean showingTrackInfo;
    /**
     * Text fields shown by the track-info dialog, filled by fillStreamInfo or by the info
     * callbacks. Each empty or null field hides its section, and all are saved in the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up. It is saved as a Parcelable so a recreated
     * activity can restart the lookup, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask currentInfoTask;
    /**
     * A stream URL equal to this value is treated as having no new metadata by isNewMetadata. It
     * is volatile because the lookups it guards run on other threads.
     */
    volatile String lastBadStreamUrl;
    /**
     * serviceBound becomes true when the player connection arrives; bindRequested is true from the
     * moment bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the track list must be expanded by the playlist manager rather than built directly
     * from resources; it also makes onStop save the list and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point at which both a playlist and a bound service exist starts track 0.
     * onCreate sets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * The toolbar refresh item, or null when the menu has not been created or has no refresh
     * action. Its action view is expanded as a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should run once the menu exists, because the menu may be
     * created after expansion has started. It is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean needRefreshAction;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy. Almost every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The cache-reconciliation task started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheRefreshTask cacheTask;
    private Playlist playlist;
    private CacheTracker pendingLoader;
    /**
     * Cached view lookups. onStop sets titleView and progressBar to null, so the next refresh
     * finds them again; the setters below look a view up the first time it is needed.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * A single Toast is created on first use and reused, so each new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played once
     * a playlist and the service are both available, then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the thread that constructs the activity, so posted Runnables run on the UI
     * thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the playlist manager service to load the saved JSON copy. maxAgeMilliseconds is passed
     * through unchanged: onCreate sends one day, or 0 when track info is being restored, and
     * onRestart sends one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.LOAD",
                          null, this, Audio163762_PlaylistManager.class);

        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
                        "Audio163762_playlist.json");
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with activeColor. SEQUENTIAL and
     * any other mode reset the shuffle icon and tint it with inactiveColor. SRC_IN replaces the
     * icon's own color with the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            int color;

            switch (shuffleMode)
            {
            case SHUFFLE:
                color = activeColor;
                break;

            case SEQUENTIAL:
            default:
                shuffle.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the
     * indicator, persists the choice and shows statusText if non-empty. Switching to SHUFFLE
     * reorders this screen's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist listeningPlaylist = null;

        if (audioService != null)
            listeningPlaylist = audioService.getPlaylist();
        if (listeningPlaylist != null)
        {
            listeningPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when it is not equal to this
                // screen's list, so a shared list is not reordered twice in one call.
                if (playlist == null || !listeningPlaylist.equals(playlist))
                {
                    listeningPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Saved under PLAYLIST_MODE, which restoreShuffleMode reads back and passes to
                // valueOf; commit writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * Picks the repeat icon and tint from the mode: ONE_TRACK shows the repeat-one icon; OFF,
     * ALL_TRACKS and unknown modes show the plain repeat icon. Only ONE_TRACK and ALL_TRACKS use
     * activeColor, and the final SRC_IN filter decides the color shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            int color;

            switch (repeatMode)
            {
            case OFF:
                repeat.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this,
                                                             R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeat.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, and the playlist field is set directly.
     * The choice is persisted under REPEAT_MODE, which restoreRepeatMode reads back. A null or
     * empty statusText suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * Both buttons share buttonListener, which tells them apart by the whichButton argument.
     * cancelListener runs on back press or an outside touch, so callers reset their pending state
     * in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The argument is honored only when the service is playing this screen's list; otherwise the
     * screen shows the idle state. Exactly one of the play and pause buttons is visible
     * afterwards, and each is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null URL different from lastBadStreamUrl. Example: with lastBadStreamUrl
     * null, any non-null URL gives true; a null URL always gives false.
     */
    private boolean isNewMetadata(String url)
    {
        if (url != null)
        {
            if (!url.equals(lastBadStreamUrl))
                return true;
        }

        return false;
    }

    /**
     * Records the request, then asks the user to open the system screen that grants permission to
     * modify system settings for this package. The screen is started with request code 50, which
     * onActivityResult matches to resume the chain. Decline and cancel both forget the request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingTrack = type;
        pendingSoundType = index;

        String confirmationMessage =
            getString(R.string.write_settings_permission_request);

        showConfirmDialog(confirmationMessage,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int whichButton)
            {
                switch (whichButton)
                {
                case DialogInterface.BUTTON_POSITIVE:

                    // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens that permission page
                    // for this app only.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.parse("package:" + "com.zenreVex.persibantheme"));
                    startActivityForResult(intent, 50);

                    break;

                default:

                    pendingTrack = -1;
                    pendingSoundType = -1;

                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    pendingTrack = -1;
                    pendingSoundType = -1;

                    break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface
                                     dialogInterface)
            {
                pendingTrack = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound: external-storage write
     * permission. When it is already granted, the sound is set at once and the pending request is
     * cleared. Otherwise the runtime request uses type, 1 to 3, as its request code, and
     * onRequestPermissionsResult maps that code back to a sound type, reading the row from
     * pendingSoundType.
     */
    private void requestSoundPermission(int type, int index)
    {
        pendingTrack = type;
        pendingSoundType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If Permission has been previously denied, display rationale

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Shown only after an earlier denial, when the platform reports that a rationale
                // should be given; OK repeats the runtime request.
                String confirmationMessage = getString(R.string.file_save_permission_request);

                showConfirmDialog(confirmationMessage,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton)
                    {
                        switch (whichButton)
                        {
                        case DialogInterface.BUTTON_POSITIVE:

                            // pendingTrack holds the same value as type here, so the request code
                            // still identifies the sound type.
                            ActivityCompat.requestPermissions(Audio163762.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingTrack);
                            break;

                        default:

                            pendingTrack = -1;
                            pendingSoundType = -1;

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            pendingTrack = -1;
                            pendingSoundType = -1;

                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface
                                             dialogInterface)
                    {
                        pendingTrack = -1;
                        pendingSoundType = -1;
                    }
                });
            }

            // If Permission has never been asked, request it

            else
            {
                // First request, or the user chose not to be asked again; in that case the
                // platform may answer as denied without showing a prompt.
                ActivityCompat.requestPermissions(Audio163762.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }

        else
        {
            // Context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (type)
            {
            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other type
            // does nothing but still clears the pending request.
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingTrack = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio163762.this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the accent is taken from the primary text color of the toolbar
     * theme; if that theme attribute resolves to 0, activeColor keeps its previous value.
     * inactiveColor starts equal to activeColor and, with a theme, becomes the theme's secondary
     * text color derived from activeColor. The two colors then tint the transport icons, time
     * labels, title and the shuffle and repeat indicators.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = accentColor;
            }
        }

        else
            activeColor = accentColor;

        inactiveColor = activeColor;
        int theme =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the player is doing. The activity field must be set before execute, as
     * cacheConnection does. doInBackground returns whether any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio163762 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Skipped after cancel, so a stopped activity is not redrawn; onStop cancels the task.
            Boolean value = (Boolean) result;

            if (!isCancelled() && value)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Reads activity fields directly from the worker thread. The task returns false when there
         * is no playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] emptyArguments)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                AudioCacheService cacheService = activity.cacheService;
                // cacheDownloadedItems comes from the cache-enabled setting and decides whether
                // files on disk count at all. deleteQueuedItems comes from the auto-download
                // setting and makes queued items start downloading.
                boolean cacheDownloadedItems = CachePrefs.isCacheEnabled();
                boolean deleteQueuedItems = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Get current playlist and track

                    boolean playingCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;

                    if (playingCurrentPlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    // Update cache status of each item

                    int itemCount = activity.playlist.size();

                    for (int i = 0;
                         i < itemCount && !isCancelled();
                         i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String mediaPath = item.uri;

                            boolean thisIsCurrentTrack;
                            thisIsCurrentTrack = item.isSameAs(currentTrack);
                            // Items without a cache record skip the disk checks but can still be
                            // marked as playing below.
                            if (activity.cacheService.isAvailable(mediaPath))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(mediaPath);

                                // A record marked cached whose file is missing is marked not
                                // downloaded. With caching disabled, exists stays false, so every
                                // cached record is marked not downloaded.
                                if (cacheItem.cached)
                                {
                                    // Delete disk-based cache items if not present
                                    boolean exists = false;

                                    if (cacheDownloadedItems &&
                                        cacheService != null)
                                    {
                                        if (cacheItem.fileName != null)
                                        {
                                            if (cacheItem.fileName.length() > 0)
                                            {
                                                File f = new File(cacheService.getCachePath(cacheItem.fileName));

                                                if (f.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists)
                                    {
                                        cacheService.setDownloaded(mediaPath, false);
                                        changed = true;
                                    }
                                }

                                else
                                {
                                    // A record not marked cached but in the DOWNLOADED state is
                                    // corrected either way: a file on disk marks it downloaded,
                                    // otherwise its state returns to NONE. Both count as a change.
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Delete disk-based cache items if not present
                                        boolean exists = false;

                                        if (cacheDownloadedItems &&
                                            cacheService != null)
                                        {
                                            if (cacheItem.fileName != null)
                                            {
                                                if (cacheItem.fileName.length() > 0)
                                                {
                                                    File f = new File(cacheService.getCachePath(cacheItem.fileName));

                                                    if (f.exists())
                                                    {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (exists)
                                        {
                                            cacheService.setDownloaded(mediaPath, true);
                                        }
                                        else 
                                            cacheService.setItemState(mediaPath,
                                                CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                // Start downloading queued items if needed

                                CacheItem.CacheState state =
                                    cacheItem.state;

                                // Queued items start downloading only when auto-download is on,
                                // the item is cacheable and is not a live stream.
                                if (deleteQueuedItems &&
                                    state ==
                                    CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLiveStream())
                                            cacheService.download(item.uri);
                                    }
                                }

                                // If we're not playing this item, clear playing/streaming status

                                else if (state ==
                                         CacheItem.CacheState.PLAYING ||
                                         state ==
                                         CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingCurrentPlaylist ||
                                        !thisIsCurrentTrack)
                                    {
                                        cacheService.setItemState(mediaPath,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set streaming/playing status for currently playing item

                            if (playingCurrentPlaylist)
                            {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays and PAUSED while paused; any other player state leaves the
                                // record unchanged.
                                if (thisIsCurrentTrack)
                                {
                                    CacheItem.CacheState state = null;
                                    boolean setState = false;

                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                            state = CacheItem.CacheState.STREAMING;
                                        else
                                            state = CacheItem.CacheState.PLAYING;
                                        setState = true;
                                    }

                                    else if (activity.audioService.isPaused())
                                    {
                                        state = CacheItem.CacheState.PAUSED;
                                        setState = true;
                                    }

                                    if (setState)
                                    {
                                        activity.cacheService.setItemState(mediaPath, state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // If audio service isn't available, just check if the items are stored on disk

                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0;
                         i < itemCount && !isCancelled();
                         i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String mediaPath = item.uri;

                            if (activity.cacheService.isAvailable(mediaPath))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(mediaPath);

                                if (cacheItem.cached)
                                {
                                    // Delete disk-based cache items if not present

                                    boolean exists = false;

                                    if (cacheDownloadedItems &&
                                        cacheService != null)
                                    {
                                        if (cacheItem.fileName != null)
                                        {
                                            if (cacheItem.fileName.length() > 0)
                                            {
                                                File f = new File(cacheService.getCachePath(cacheItem.fileName));

                                                if (f.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists)
                                    {
                                        cacheService.setDownloaded(mediaPath, false);
                                        changed = true;
                                    }
                                }

                                else
                                {
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Delete disk-based cache items if not present

                                        boolean exists = false;

                                        if (cacheDownloadedItems &&
                                            cacheService != null)
                                        {
                                            if (cacheItem.fileName != null)
                                            {
                                                if (cacheItem.fileName.length() > 0)
                                                {
                                                    File f = new File(cacheService.getCachePath(cacheItem.fileName));

                                                    if (f.exists())
                                                    {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (exists)
                                        {
                                            cacheService.setDownloaded(mediaPath, true);
                                        }
                                        else 
                                            cacheService.setItemState(mediaPath,
                                                CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                if (activity.cacheService != null)
                {
                }
            }

            return new Boolean(changed);
        }
    }

    /**
     * Fills the track-info fields for an item, with or without stream statistics. With metadata, a
     * non-empty stream title is appended after two line separators; for example, title "Radio" and
     * stream title "News" give "Radio", a blank line, then "News". Artist, album and year are
     * blanked so those sections stay hidden.
     */
    private void fillStreamInfo(AudioItem item, LoadResult metadata)
    {
        String shoutcastText;

        // The empty result is compared by reference. Only null or the exact LoadResult.empty()
        // instance skips the stream statistics.
        if (metadata == null || metadata == LoadResult.empty())
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine +
                                         metadata.getStreamTitle();
            else
                trackInfoTitle = item.title;

            String statusLine;

            // A non-zero status counts as online, and 0 as offline.
            if (metadata.status != 0)
                statusLine = getString(R.string.metadata_status_online);
            else
                statusLine = getString(R.string.metadata_status_offline);

            String currentListenersLine =
                getString(R.string.metadata_current_listeners,
                          Integer.valueOf(metadata.currentListeners),
                          Integer.valueOf(metadata.uniqueListeners));
            String peakListenersLine =
                getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(metadata.peakListeners));
            String maxListenersLine =
                getString(R.string.metadata_max_listeners,
                          Integer.valueOf(metadata.maxListeners));
            String bitrateLine =
                getString(R.string.metadata_bitrate,
                          Integer.valueOf(metadata.bitrate));

            // Five lines joined by the platform line separator: status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText =
                statusLine + newLine +
                currentListenersLine + newLine +
                peakListenersLine + newLine +
                maxListenersLine + newLine +
                bitrateLine;
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for a finished lookup. It clears the lookup state at once, then on the handler's
     * thread replaces the progress dialog with the track-info dialog built from item and metadata.
     * Running on the handler keeps the dialog calls on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata)
    {
        currentInfoTask = null;

        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, so the next info request creates a
                    // fresh one.
                    removeDialog(DIALOG_GET_INFO);

                    fillStreamInfo(item, metadata);

                    // A new info dialog always opens scrolled to the top; onPrepareDialog scrolls
                    // to this offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item as "title (album, artist, year)", leaving out empty parts
     * and the parentheses when all three are empty. For URL items the uri follows after a space.
     * Example: title "Intro", album "A", empty artist, year "1999" and URL uri "U" give "Intro (A,
     * 1999) U", wrapped in listening_to.
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;
            boolean showTitle = true;

            // With no title, the text is the uri alone, or empty when the uri is null or empty.
            if (title == null || title.length() <= 0)
                showTitle = false;

            String album = item.album;
            String genre = item.artist;
            String host = item.year;

            boolean showAlbum = album != null && album.length() > 0;
            boolean showGenre = genre != null && genre.length() > 0;
            boolean showHost = host != null && host.length() > 0;

            if (showTitle)
            {
                if (showAlbum || showGenre || showHost)
                {
                    title += " (";

                    if (showAlbum)
                    {
                        title += album;

                        if (showGenre)
                            title += ", " + genre;
                        if (showHost)
                            title += ", " + host;
                    }

                    else
                    {
                        if (showGenre)
                        {
                            title += genre;
                            if (showHost)
                                title += ", " + host;
                        }
                        else if (showHost)
                            title += host;
                    }
                    title += ")";
                }

                if (item.isUrl())
                {
                    String albumArtFilePath = 
                        item.uri;

                    if (title.length() > 0)
                        title += " ";
                    title += albumArtFilePath;
                }
            }

            else
            {
                String albumArtFilePath = 
                    item.uri;

                title = "";
                if (albumArtFilePath != null)
                {
                    if (albumArtFilePath.length() > 0)
                        title = item.uri;
                }
            }

            nowPlayingText = title;
        }

        // The text is wrapped in the listening_to string; an empty one stays empty, so callers use
        // the default title.
        String listeningToText = nowPlayingText.length() == 0 ? nowPlayingText :
            getString(R.string.listening_to,
                      nowPlayingText);

        return listeningToText;
    }

    // UI
    private void expandPlaylist()
    {
        // The manager rebuilds the list from the resource arrays named in the extras.
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio163762_PlaylistManager.class);
        // An empty playlist with this screen's storage key and current modes is placed in the
        // manager's static slot before the request is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.storageKey = "Audio163762/playlist_635257_417767_163762";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio163762_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio163762_track_files);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio163762_track_titles);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio163762_track_descriptions);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio163762_track_types);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
            "Audio163762_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to store the result, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with
        // status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, restores the saved scroll position, then may start playback. The
     * adapter is created once and later only given the new list. recyclerView is null only before
     * onCreate has found it.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio163762);

            recyclerView.setAdapter(adapter);
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // This is getPreferences, a file private to this activity class. It differs from the named
        // file used by getPrefs.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        if (prefs != null)
        {
            // listIndex is written by savePlaylistState; 0 scrolls to the top when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // The requested track is played only if the service is stopped, or paused on another
            // list, so playback in progress is not interrupted. The request is used up either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else if (pendingRefresh)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            else
                return;

            pendingRefresh = false;
        }
    }

    /**
     * Named file shared by anything opening the same name; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zenreVex.persibantheme.AudioActivity",
                                    Activity.MODE_PRIVATE);
    }

    private Playlist.RepeatMode restoreRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The default is OFF; a stored name that matches no constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The stored preference takes priority. Only when no value could be read does it fall back to
     * the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = restoreRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode restoreShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The default is SEQUENTIAL; a stored name that matches no constant makes valueOf
            // throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Same priority order as getRepeatMode: preferences, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = restoreShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Hands newPlaylist to the bound service and carries over which track is current and the
     * playback state. Nothing happens without a service or list. When the service holds an
     * unrelated playlist, the method returns early and the service keeps that list.
     */
    private void syncPlaylists(Playlist newPlaylist)
    {
        if (audioService == null)
            return;
        if (newPlaylist == null)
            return;

        Playlist oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null)
        {
            Playlist.ensureInitialized();

            // The matches check is against the field playlist, not the newPlaylist
            // parameter. When the service already holds this same list, the index mapping is
            // skipped and only the player state is copied.
            if (!oldPlaylist.equals(playlist))
            {
                // Unrelated playlists are left alone

                if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Set current track to the item being played, if available

                int currentTrackIndex = oldPlaylist.getCurrentIndex();

                // The service's current index is trusted only if it points to the item the service
                // is actually playing; otherwise the playing item is looked up in newPlaylist,
                // first with indexOf and then by uri. Example: the service plays X, which is row 5
                // of the new list, so row 5 becomes current.
                if (currentTrackIndex == -1 ||
                    !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex),
                                       audioService.getCurrentItem()))
                {
                    AudioItem newCurrentTrack = audioService.getCurrentItem();

                    if (newCurrentTrack != null)
                    {
                        currentTrackIndex =
                            newPlaylist.indexOf(newCurrentTrack);
                        if (currentTrackIndex == -1)
                            currentTrackIndex =
                                newPlaylist.indexOfUri(newCurrentTrack.uri);
                    }
                    else
                        currentTrackIndex = -1;
                }

                // A -1 or out-of-range index leaves newPlaylist's current index as it was.
                if (newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
            }

            // Sync player status with new playlist

            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Replace playlist

        audioService.setPlaylist(newPlaylist);
        // Resets the start position on every hand-over.
        audioService.startPosition = 0;
    }

    /**
     * False whenever the service or the playlist is missing, which keeps the controls in their
     * idle state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrent = false;

        if (audioService != null && playlist != null)
            playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

        return playingCurrent;
    }

    /**
     * Polls the service once a second while it plays: the seek bar and clock follow
     * getCurrentPosition, a position of -1 shows 0:00, and the poll stops rescheduling itself as
     * soon as the service is not playing. It is posted on the seek bar, so it runs on the UI
     * thread.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            int position;

            if (progressBar == null)
                return;

            position = audioService.getCurrentPosition();

            if (position != -1)
            {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                progressBar.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Each tick flips titleVisibleToggle and shows or hides the current-time label, so it blinks
     * while paused. The Runnable reads the field when it runs, so declaring that field after this
     * one is harmless.
     */
    private BlinkController blinkTask =
        new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView == null)
                return;

            if (titleVisibleToggle)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);

            titleVisibleToggle = !titleVisibleToggle;
        }
    });

    private boolean titleVisibleToggle = false;

    /**
     * Stops the blinking and leaves the label visible. It does nothing until the label has been
     * looked up once by setCurrentTimeText.
     */
    private void stopBlinkingTitle()
    {
        if (blinkTask == null)
            return;
        if (currentTimeView == null)
            return;

        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * From API 23 on, changing the system sound needs the modify-system-settings grant; on older
     * versions it is always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * True when the device reports a phone type, or when no TelephonyManager is available; used to
     * offer and allow setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (manager == null ||
                manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu exists, the refresh item's action view is expanded at once. Otherwise the
     * request is remembered in startProgressWhenReady and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation()
    {
        boolean start = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }

        startProgressWhenReady = start;
    }

    /**
     * Also clears the remembered request, so a menu created later shows no spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Redraws the seek bar, clock, title and buttons from the service. The seek bar is looked up
     * again each time because onStop clears it. When the service is not playing this screen's
     * list, everything is reset, the bar disabled and the title set to no_track.
     */
    private void refreshPlaybackUi()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);

                // Before the service is prepared, the bar stays enabled at 0 and the duration and
                // title are left alone.
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when it is unknown, missing or
                    // still the placeholder, so text from a newer broadcast is kept.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        String displayTitle;

                        displayTitle = audioService.getNowPlayingText();
                        setTrackTitle(displayTitle);
                    }

                    int progressPos = audioService.getCurrentPosition();

                    if (progressPos != -1)
                    {
                        progressBar.setProgress(progressPos);
                        setCurrentTimeText(TimeFormat.format(progressPos));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000L);
                }

                else
                    progressBar.setProgress(0);

                // Only drags by the user seek the player, and only while it plays this list; the
                // clock follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            }

            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTitle();
                // recyclerView is set in onCreate, so the rows are always redrawn to clear any
                // playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Activity methods

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate reads back; each key here must match the one read there.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadStreamUrl);

        // Track info

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    // The scroll offset is taken from the open dialog only while it is showing;
                    // otherwise the last known offset is not written.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember if progress bar is supposed to still be animated

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v)
    {
        // Click handler for the music control buttons. Only the ids below are handled.
        if (v == null)
            return;

        int id = v.getId();

        // Play hands this screen's playlist to the service and starts its play action at the
        // list's current index. Without a bound service nothing happens.
        if (id == R.id.play)
        {
            // Set up playlist in player if needed

            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }

            else return;

            // Start audio service

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());

            int startingTrack = 0;

            if (playlist != null)
                startingTrack = playlist.getCurrentIndex();

            intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", startingTrack);
            intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();

        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                           audioService.getClass());

                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }

            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }

            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button switches between the two modes and shows a toast naming the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }

            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
            case OFF:

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:

                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then keeps or drops the share and refresh items according to
        // the flags.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as an action with the share icon; otherwise it is
        // removed.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
        // Scrolls to the current row, or shows a toast when the list has no current track.
        case R.id.goto_current_track:

            if (playlist != null && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:

            // The scroll position is saved before the list is expanded again.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The three repeat items need a loaded playlist; without one they are passed on to the
        // base class.
        case R.id.repeat_mode_all:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.share:
        {
            String text = "";

            // The share text comes from the service when it is prepared: its now-playing text,
            // unless it is the placeholder, followed by the uri of a URL item. Otherwise it comes
            // from nowPlayingText of the list's current item.
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();

                if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isUrl())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            }

            else if (playlist != null && playlist.getCurrentIndex() != -1)
                text = nowPlayingText(playlist.getCurrentItem());

            // An empty text falls back to listening_to with the formatted default title.
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, TitleFormatter.format(this, defaultTitleId))
                : text;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        // The two shuffle items change the mode, then set handled to false, so the item is also
        // passed to the base class.
        case R.id.shuffle_mode_off:

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:

            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
            }
            handled = true;
            break;

        default:

            handled = false;
            break;
        }

        // Items not handled here go to the base activity.
        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                case ONE_TRACK:

                    menuItemId = R.id.repeat_mode_single;
                    break;

                // Unknown repeat modes check the same entry as OFF.
                default:
                case OFF:

                    menuItemId = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS:

                    menuItemId = R.id.repeat_mode_all;
                    break;
                }

                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Title reported for analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        int titleId = R.string.Audio163762_activity_title;

        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen in order: controls, list, restored state, launch intent, playlist,
        // then colors. The later steps need the views found earlier.
        super.onCreate(savedInstanceState);

        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio163762_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music controls layout; a null inflate result hides the
            // stub.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID as the inflated id leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // recyclerView must exist in the layout, since it is used here and later without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultTitleId starts at -1 and is replaced here by the value from
        // TitleFormatter.getDefaultTitleId.
        if (defaultTitleId == -1)
            defaultTitleId = TitleFormatter.getDefaultTitleId(this);

        // Restore info

        boolean getTrackInfo = false;

        Bundle state = savedInstanceState;

        // Restores the fields saved by onSaveInstanceState. A showing dialog or a pending lookup
        // counts as wanting track info.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            lastBadStreamUrl = state.getString("LastBad7Html");
            pendingItem =
                state.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getTrackInfo = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // A saved title is put back at once, before any service connection.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set up playlist.
 
        pendingRefresh = false;

        // Only when the manager is idle is the playlist loaded or built; otherwise a running load
        // or expansion will broadcast the list.
        if (!Audio163762_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the track list needs expanding

            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio163762_track_types,
                                         R.array.Audio163762_track_files);

            if (this.playlistExpandable)
            {
                needRefreshAction = true;

                // Stored lists up to a day old are accepted. When track info is being restored, 0
                // is passed as the maximum age instead.
                long maxAgeMilliseconds = AlarmManager.INTERVAL_DAY;
                if (showingTrackInfo || getTrackInfo)
                    maxAgeMilliseconds = 0;

                startPlaylistLoad(maxAgeMilliseconds);
            }

            else
            {
                // A list that needs no expansion is built straight from the four parallel resource
                // arrays and shown; refreshPlaylistAdapter may also start the autoplay track.
                Playlist.PlaylistBuilder builder = new
                    Playlist.PlaylistBuilder(this);

                builder.storageKey = "Audio163762/playlist_635257_417767_163762";
                builder = builder.fromResources(this, R.array.Audio163762_track_files,
                                    R.array.Audio163762_track_titles,
                                    R.array.Audio163762_track_descriptions,
                                    R.array.Audio163762_track_types);

                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        else
        {
            // Only on a fresh start is the expandable flag recomputed; after recreation it came
            // from the bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio163762_track_types,
                                             R.array.Audio163762_track_files);
                if (this.playlistExpandable)
                    needRefreshAction = true;
            }

            // A running expansion shows the spinner, or makes the menu show it when created.
            if (Audio163762_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Uses the toolbar theme colors first; onToolbarSwatchReady can repaint with a swatch
        // color later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs this screen shows with showDialog; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:

            // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
            // onSaveInstanceState to read the scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                {
                    // Both the OK button and cancel clear showingTrackInfo, so a later recreation
                    // does not reopen the dialog.
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;

        case DIALOG_GET_INFO:

            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next request creates a new one.
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (currentInfoTask != null)
                    {
                        currentInfoTask.cancel(true);
                        currentInfoTask = null;

                        pendingItem = null;
                        removeDialog(DIALOG_GET_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;

        default:

            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every showing. The info dialog is filled from the fields, and the lookup dialog
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:

            // Populate track info dialog

            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    String text = trackInfoTitle;

                    // A missing or empty title is shown as track_has_no_title.
                    if (text == null || text.length() <= 0)
                    {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                      
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);

                // Each section, artist, album, year, stream statistics and description, shows its
                // heading, line and text only when its field is non-empty, and is hidden with GONE
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                    trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out.
                            // Example: a saved offset of 300 scrolls the description 300 pixels
                            // down once the text is in place.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                                });
                        }
                    }

                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        // Starts the lookup that fits the item. The lookup runs as a task whose callback receives
        // this activity and the item.
        case DIALOG_GET_INFO:

            final AudioItem infoItem = this.pendingItem;

            if (infoItem != null)
            {
                if (infoItem.type.isLiveStream())
                {
                    // Metadata is fetched only when isNewMetadata reports a new non-null path.
                    // Otherwise the dialog shows the stream with empty statistics.
                    if (isNewMetadata(infoItem.uri))
                    {
                        this.pendingItem = infoItem;

                        Audio163762_StreamInfoCallback listener =
                            new Audio163762_StreamInfoCallback(this, infoItem);

                        // Stream statistics are fetched for the item's uri in the background;
                        // currentInfoTask is set so a cancel can stop the task.
                        StreamInfoTask task =
                            new StreamInfoTask(listener);
                        currentInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }

                    else
                        showTrackInfo(infoItem,
                                      LoadResult.empty());
                }

                else
                {
                    this.pendingItem = infoItem;

                    Audio163762_TrackInfoCallback listener =
                        new Audio163762_TrackInfoCallback(this, infoItem);

                    // Assets are read through a file descriptor; other items are read by
                    // MetadataLoadTask from their uri.
                    if (infoItem.isAsset())
                    {
                        AssetInfoTask task =
                            new AssetInfoTask(listener);
                        currentInfoTask = task;

                        try
                        {
                            String path = infoItem.uri;
                            // A screen recreated while looking up has no playlist until it loads;
                            // the folder is then its key.
                            String folder = playlist != null ? playlist.folder : "Audio163762/playlist_635257_417767_163762";

                            // A non-empty folder is prefixed. Example: folder "F" and uri "a.mp3"
                            // open asset "F/a.mp3".
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the fallback below.
                            AssetFileDescriptor fd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending request is dropped. The
                            // progress dialog gives way to the item's title and description on a
                            // later message, after onPrepareDialog returns.
                            e.printStackTrace();

                            currentInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio163762_TrackInfoFallback(this, infoItem));
                            }
                        }
                    }
                    else
                    {
                        MetadataLoadTask task = new MetadataLoadTask(listener);

                        currentInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            }

            else
            {
                // With no pending item the progress dialog is removed, and a toast shown, on a later
                // message, so the removal does not happen while showDialog is still preparing it.
                if (handler != null)
                {
                    handler.post(new Audio163762_TrackInfoFailure(this));
                }
            }

            break;

        default:

            break;
        }
    }

    /**
     * Cancels any lookup and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (this.currentInfoTask != null)
        {
            this.currentInfoTask.cancel(true);
            this.currentInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The blinking stops with the screen; a new one starts its own.
        blinkTask.stop();

        super.onDestroy();
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list position and playlist state

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        // Binds both services, registers the three receivers and redraws the controls. The
        // controls show the idle state until the player connects.
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.zenreVex.persibantheme.audio.action.START",
                                       null, this, AudioService.class);

            intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; serviceBound becomes true only in
            // playerConnection.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register for player info updates

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.zenreVex.persibantheme.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenreVex.persibantheme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for ringtone notifications

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.zenreVex.persibantheme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register for playlist manager updates

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Redraws the controls, usually in the idle state until the player connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Saves, cancels the cache task, unbinds and unregisters everything started in onStart.
        super.onStop();

        // Save the playlist if it can be expanded

        if (playlistExpandable)
        {
            // The list is not saved while the manager is already saving or expanding.
            if (!Audio163762_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel any task to refresh cached status

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player

        if (serviceBound || bindRequested)
        {
            // A pending or lost connection is unbound too. Both flags are then cleared so onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister player info updates

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone notifications

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager updates

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop animations

        titleView = null;
        // Forgetting the cached views makes the next refresh find them again.
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * When the cache service connects, its data file is chosen and loaded, then a CacheRefreshTask
     * reconciles the playlist's cache records with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder =
                (ServiceBinder) service;

            // The binder keeps a reference to the service object, which is read directly.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio163762_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio163762.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * When the player connects, the controls are redrawn, blinking resumes if paused, and the
     * playlists are reconciled before any queued playback starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder =
                (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refresh progress bar

            refreshPlaybackUi();

            // Init UI if we're paused before playlist has loaded

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    AudioService.PlaybackState state;

                    state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }

            // Sync playlist info

            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();

                // An empty or missing service list is replaced by this screen's list without
                // auto-resume.
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(newPlaylist))
                {
                    // For the same playlist, the screen adopts the service's own object, so this
                    // field and the service then point to the same list and the adapter shows that
                    // object.
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                        recyclerView.getAdapter();

                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(newPlaylist);
                }

                // Here a requested track plays whatever the service state. This differs from
                // refreshPlaylistAdapter, which first checks the service state.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }

                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn with the preferred modes once the service can answer.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // bindRequested stays true, so onStart does not bind again; onStop still unbinds.
            serviceBound = false;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and the list's playback
     * state and current index. The row is stored in the activity's own preferences file.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;

        int listIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Places the playlist in the manager's static slot and starts the SAVE action for the JSON
     * file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.SAVE",
                                   null, this, Audio163762_PlaylistManager.class);

        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
                        "Audio163762_playlist.json");

        Audio163762_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onRestart()
    {
        // An expandable list is refreshed according to the manager's stored status: EXPANDED
        // expands again, SAVED reloads copies up to a day old, and any other status does nothing.
        super.onRestart();

        // Reload or re-expand the playlist depending on the manager's status

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio163762_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Provides the layout for the base activity to set.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem ctxMenuItem)
    {
        // The menu item id is the row index and the group id picks the action. Cases that break,
        // including failed guards, reach the return true after the switch, so the selection counts
        // as handled.
        int index = ctxMenuItem.getItemId();

        if (index != -1)
        {
            int groupId = ctxMenuItem.getGroupId();
            AudioItem item;

            switch (groupId)
            {
            case 1:

                if (ringtoneMenuEnabled)
                {
                    // Setting any sound first needs the modify-system-settings grant, then storage
                    // permission; the chain resumes in onActivityResult or
                    // onRequestPermissionsResult.
                    if (canWriteSettings())
                        requestSoundPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:

                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:

                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            case 4:

                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Get media topic text, or default topic text if not available

                            String nowPlayingText = nowPlayingText(item);

                            // An item giving no text is shared as listening_to with the default
                            // title.
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = TitleFormatter.format(this, defaultTitleId);

                                nowPlayingText = getString(R.string.listening_to,
                                                           nowPlayingText);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:

                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // The progress dialog starts the lookup for this item in onPrepareDialog.
                        pendingItem = item;

                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;

            // Group 11 downloads a cacheable, non-live item and plays it when the download is
            // done; the service receives the play request as a PendingIntent.
            case 11:
            {
                if (playlist == null)
                    break;

                AudioItem cacheItem = playlist.getItem(index);

                if (cacheItem == null)
                    break;
                if (!cacheItem.isCacheable())
                    break;
                if (cacheItem.type.isLiveStream())
                    break;

                // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
                // with the same request code and equal intents that differ only in extras would
                // otherwise be matched to one another.
                int requestCode = IdGenerator.next();
                Playlist filePlaylist = playlist;
                String trackTitle = cacheItem.title;

                Intent playIntent = new Intent("com.zenreVex.persibantheme.audio.action.PLAY",
                    null, this, AudioService.class);

                playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);

                if (filePlaylist != null)
                {
                    playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_ID",
                                        filePlaylist.id);
                }
                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio163762_PlaylistManager.getActionPrefix());

                if (trackTitle != null && !trackTitle.isEmpty())
                    playIntent.putExtra("com.zenreVex.persibantheme.extra.TITLE", trackTitle);
                Intent loadIntent = Audio163762_PlaylistManager.createLoadIntent(this,
                    "Audio163762_playlist.json");

                // The play request carries a second PendingIntent that reloads the saved playlist.
                playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this,
                        IdGenerator.next(),
                        loadIntent,
                        0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                    playIntent, 0);

                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                    return true;
                }

                // A bound cache service takes the call directly; otherwise the same download is
                // requested by starting AudioCacheService with DOWNLOAD.
                if (cacheService != null)
                    cacheService.download(cacheItem.uri, false, true,
                                          pendingIntent);

                else
                {
                    Intent intent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                    intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI",
                                    cacheItem.uri);
                    intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY",
                                    true);
                    intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Group 12 downloads without playing, with the same cacheable and non-live checks as
            // group 11.
            case 12:
            {
                if (playlist == null)
                    break;
 
                AudioItem cacheItem = playlist.getItem(index);

                if (cacheItem == null)
                    break;
                if (!cacheItem.isCacheable())
                    break;
                if (cacheItem.type.isLiveStream())
                    break;
                if (cacheService != null)
                {
                    cacheService.download(cacheItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                    intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI",
                                    cacheItem.uri);
                    intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY",
                                    false);
                    startService(intent);
                }
                return true;
            }

            case 13:
            {
                // Cancelling a queued or running download needs a bound cache service.
                if (playlist == null || cacheService == null)
                    break;
 
                AudioItem cacheItem = playlist.getItem(index);

                if (cacheItem == null)
                    break;
                cacheService.cancelDownload(cacheItem.uri);
                return true;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Groups 16 and 17 pause or stop, but only when the row is the service's current track
            // on this list; otherwise nothing is sent.
            case 16:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean sameTrack;

                sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(index));
                if (!sameTrack)
                    break;
                audioService.startPosition = 0;

                audioService.setAutoResume(false);

                // Pause audio service

                Intent musicIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(musicIntent);

                return true;
            }

            case 17:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean sameTrack;

                sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(index));
                if (!sameTrack)
                    break;
                audioService.startPosition = 0;

                audioService.setAutoResume(false);

                // Stop audio service

                Intent musicIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(musicIntent);

                return true;
            }

            // Group 18 sets the row's saved position to 0. For the playing track the player also
            // seeks to 0; in either case the rows are redrawn only if something was reset.
            case 18:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean sameTrack;
                boolean updateList = false;

                sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(index));

                // If this is the track being played, reset its position in the player

                if (sameTrack)
                {
                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);

                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(index), 0);

                    updateList = true;
                }

                // Otherwise, just reset playback position on the cache service

                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updateList = true;
                    }
                }

                if (updateList)
                {
                    RecyclerView.Adapter mediaRowAdapter =
                        recyclerView.getAdapter();

                    if (mediaRowAdapter != null)
                    {
                        mediaRowAdapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            // Group 19 deletes the cached file, directly when bound, or through the DELETE action
            // otherwise.
            case 19:
            {
                if (playlist == null)
                    break;
 
                AudioItem cacheItem = playlist.getItem(index);

                if (cacheItem == null)
                    break;
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(cacheItem.uri);
                    return true;
                }
                else
                {
                    Intent cacheIntent;

                    cacheIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                    cacheIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI",
                                         cacheItem.uri);
                    startService(cacheIntent);
                    return true;
                }
            }

            default:

                return super.onContextItemSelected(ctxMenuItem);
            }

            return true;
        }

        return super.onContextItemSelected(ctxMenuItem);
    }

    /**
     * Makes index the current row, reads the item through the adapter and asks the service to play
     * it. Without an adapter, an item or a service nothing is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(index);
        else
            return;

        if (item != null && audioService != null)
        {
            // Set up audio service stream

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent musicIntent = new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());

            musicIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
            startService(musicIntent);
            // Clearing titleView lets refreshPlaybackUi rewrite the title from the service.
            titleView = null;

            // If no connection exists yet, the play intent is also used to bind; otherwise the
            // controls are redrawn at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(musicIntent, playerConnection,
                            BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row context menu. Each entry's item id is the row index, and its group
     * decides the action taken in onContextItemSelected. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                           int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only when the device reports phone service.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        String titleString = "";
    
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            titleString =
                getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            titleString =
                getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            titleString =
                getString(R.string.alarm_sound);
            break;
        
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return titleString;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks SetRingtoneService to use a row's audio as the given system sound. External storage
     * must be mounted; live streams are refused, and so is a ringtone when the device has no phone
     * service. Each refusal ends with a toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            AudioItem item;

            if (playlist != null)
            {
                item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    String title = "";

                    if (item.type.isLiveStream())
                    {
                        title +=
                            getString(R.string.unable_to_set_live_stream, 
                                      getSoundTypeLabel(ringtoneType));
                        Toast.makeText(Audio163762.this, title, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Terminate if not supported on current type of connection

                    if (!hasPhoneService())
                    {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio163762.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Set up intent

                    Intent intent = new Intent(Audio163762.this,
                                               SetRingtoneService.class);

                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(Audio163762.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            else
            {
                Toast.makeText(Audio163762.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String title = "";

            title += getString(R.string.unable_to_set_no_external_storage, 
                               getSoundTypeLabel(ringtoneType));

            Toast.makeText(Audio163762.this, title, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types sent by requestSoundPermission; the row comes
        // from pendingSoundType. An empty grantResults array, as when the request was interrupted,
        // sets nothing.
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2:
        {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingSoundType,
                           RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3:
        {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:

            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
        }

        // The pending request is cleared for every request code, granted or not.
        pendingTrack = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Returning from the system settings page: if the grant is now present, the stored request
        // goes on to the storage permission step; otherwise it is dropped.
        case 50:

            if (canWriteSettings())
            {
                if (pendingTrack != -1 && pendingSoundType != -1)
                    requestSoundPermission(pendingTrack, pendingSoundType);
            }

            else
            {
                pendingTrack = -1;
                pendingSoundType = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so later comparisons and
     * the saved state still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the banner into the same layout used in onCreate.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A toolbar color of -1 leaves the controls background alone. statusBarColor goes to
     * applyThemeColors, where -1 means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout playerTools = (LinearLayout) findViewById(R.id.music_controls);

            if (playerTools != null)
                playerTools.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private final int DIALOG_TRACK_INFO = 2;
    private final int DIALOG_GET_INFO = 3;
    protected RecyclerView recyclerView;

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, read from a string-array resource.
        String[] parentActivityClassNames =
            getResources().getStringArray(R.array.activity_000_classes);

        return parentActivityClassNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return sharedDialogHelper.isReachable(this, "material");
    }
}
