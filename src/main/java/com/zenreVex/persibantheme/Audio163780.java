/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. In onStart the activity binds
 * the player and cache services and registers local broadcast receivers. In onStop it saves an
 * expandable playlist, cancels the cache refresh task, unbinds the services and unregisters the
 * receivers. The playlist is either built straight from string-array resources or, when it is
 * expandable, loaded or expanded by Audio163780_PlaylistManager, which answers with broadcasts
 * handled by PlaylistManagerReceiver. When the bound service already holds the same list, the
 * activity adopts the service's instance, so both work on one current index and one set of modes.
 * Row context menus set ringtones through a chain of permission checks, share text, show track
 * metadata in dialogs and start or cancel downloads.
 */
package com.zenreVex.persibantheme;

import android.Manifest;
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
 * Listens for clicks on its own control buttons and, through PlaylistAdapter, for row clicks and
 * row context menus; refreshPlaylistAdapter passes this same instance as both adapter listeners.
 */
public class Audio163780
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextMenuListener {

    //
    // Context menu group IDs.
    //
    private static final int RINGTONE_GROUP_ID            = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID  = 2;
    private static final int ALARM_SOUND_GROUP_ID         = 3;
    private static final int SHARE_GROUP_ID               = 4;
    private static final int TRACK_INFO_GROUP_ID          = 6;

    /**
     * In onContextItemSelected the menu item's group ID picks the action and its item ID carries
     * the playlist position; onCreateItemContextMenu adds entries only for the track info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID   = 11;
    private static final int DOWNLOAD_GROUP_ID            = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID     = 13;
    private static final int PLAY_GROUP_ID                = 14;
    private static final int PLAY_DOWNLOADED_GROUP_ID     = 15;
    private static final int PAUSE_GROUP_ID               = 16;
    private static final int STOP_GROUP_ID                = 17;
    private static final int RESET_POSITION_GROUP_ID      = 18;
    private static final int DELETE_DOWNLOADED_GROUP_ID   = 19;

    //
    // Permission request codes.
    //
    private static final int RINGTONE_PERMISSION_REQUEST     = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST        = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the three storage permission codes, so the two result paths cannot be confused.
     */
    private static final int WRITE_SETTINGS_REQUEST          = 50;

    //
    // Private dialog IDs.
    //
    private static final int TRACK_INFO_DIALOG_ID       = 2;
    /**
     * IDs of the managed dialogs built in onCreateDialog; the progress dialog's onPrepareDialog
     * starts the metadata lookup, and the info dialog shows its result.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID   = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar background color from onToolbarSwatchReady, also applied to the music controls
     * bar.
     */
    private int             toolbarColor;
    /**
     * Text last put into the track title view by setTrackTitle; it is saved across recreation and
     * compared with the no_track string to decide whether the service's title may replace it.
     */
    private String          statusText;
    /**
     * Set when the player binding connects and cleared only in onDestroy; almost every control
     * path checks it for null, since the service can be called only after onServiceConnected.
     */
    private AudioService    audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean         cacheBound;
    /**
     * Set once the cache binding connects; while it is null, download and delete requests go out
     * as intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on each cache connection; onStop cancels it.
     */
    private PlaylistRefreshTask playlistRefreshTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View            trackInfoView;

    // Track information shown in the track info dialog.
    int             trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; they are saved in onSaveInstanceState so the dialog
     * can be rebuilt after recreation.
     */
    String          trackInfoTitle;
    String          trackInfoAlbum;
    String          trackInfoArtist;
    String          trackInfoYear;
    String          trackInfoShoutcast;
    String          trackInfoDescription;
    AudioItem       pendingTrackInfoItem;               // Item we are currently getting data for
    MetadataTask    trackInfoTask;                      // Current task that's getting metadata
    /**
     * Read by isNewMetadata and saved across recreation; volatile makes a write from any thread
     * visible to the others.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the track resources describe a playlist that the playlist manager expands; the
     * list is then loaded, expanded and saved through the manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * onServiceConnected or refreshPlaylistAdapter consumes it, and onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;                  // True if we are retaining state through retainCustomInstance()

    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the progress indicator; null before the
     * menu exists or when the menu has no refresh item.
     */
    private MenuItem        refreshMenuItem;
    /**
     * Set when progress was requested before refreshMenuItem existed, so onCreateOptionsMenu can
     * turn progress on later; also saved across recreation.
     */
    private boolean         refreshInProgress;
    /**
     * True when the options menu keeps its refresh item; only an expandable playlist sets it.
     */
    private boolean         needRefresh;
    boolean                 showingTrackInfo;           // True if the track info dialog is currently showing
    /**
     * The list on screen; it may be the very instance the service plays from, so changes to its
     * index or modes reach the service too.
     */
    private Playlist        playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTracker    pendingCacheRequest;

    // Views whose state changes.
    private SeekBar     seekBar;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource used by TitleFormatter for the share text when no item text can be built; -1
     * until onCreate resolves it.
     */
    int defaultTitleId = -1;

    // Pending requests, kept while waiting for the user to grant a permission.
    private int pendingRequestType = -1;
    /**
     * Type and playlist index of a ringtone request that waits for a permission; both return to -1
     * once the request runs, is refused or is cancelled.
     */
    private int pendingRequestSlot = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType  playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps change the shown text instead of stacking
     * several toasts.
     */
    private Toast       toast = null;
    /**
     * Default controls color until applyThemeColors resolves the theme; the high byte gives it
     * partial opacity.
     */
    private int         primaryColor = 0xDFFFFFFF;
    private int         iconColor = 0xDFFFFFFF;          // Shuffle and repeat icon color

    // Service binding state.
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; with serviceBound it keeps onStart and playTrack
     * from binding twice, and lets onStop unbind a binding that has not connected yet.
     */
    private boolean bindRequested = false;

    // Context menu options.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share action or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility used on the next blinker tick; it flips on each tick.
     */
    private boolean blinkToggle = false;
    /**
     * Created with the activity, so it posts to the main thread; the metadata callbacks reach the
     * dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is played once both the playlist
     * and the service are available and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, reconciles the activity's playlist with the service's: a matching service list
     * replaces ours so both share one instance, and an empty service list receives ours. Pending
     * auto-play runs here or in refreshPlaylistAdapter, whichever first finds both the playlist
     * and the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is brought up to date first, so a service already playing this list shows its
            // position and title at once.
            updatePlaybackUi();

            isTraceEnabled();

            //
            // Are we paused? Start blinking if so.
            //
            if( audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startTitleBlink();
            }

            if( playlist != null &&
                audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if( servicePlaylist != null &&
                    servicePlaylist.size() != 0 ) {
                    // When both describe the same playlist, the service's instance replaces ours,
                    // so the current index and the modes come from one object.
                    if( playlist.isSamePlaylist(servicePlaylist) ) {
                        //
                        // The service is playing our list. Use its instance.
                        //
                        playlist = servicePlaylist;
                        // Every hand-over of a list to the service also sets startPosition to 0;
                        // auto-resume is set from isAutoResumeEnabled, which always returns false.
                        audioService.startPosition = 0;
                        audioService.setAutoResume( isAutoResumeEnabled() );
                        isAutoResumeEnabled();

                        // The adapter still holds the old instance, so it is pointed at the
                        // service's list.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( playlistAdapter != null ) {
                            playlistAdapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    //
                    // The service has no playlist yet. Give it ours.
                    //
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( isAutoResumeEnabled() );
                }
                isAutoResumeEnabled();

                // A track named by the intent wins over autoPlayPending; both requests are cleared
                // so refreshPlaylistAdapter won't start playback a second time.
                if( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The icons follow the modes saved in preferences.
            updateModeIcons();
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        } // onServiceDisconnected()
    };

    /**
     * Once the cache service is bound, it names and loads its cache files, then a
     * PlaylistRefreshTask brings each row's cache state in line with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.loadIfNeeded( "Audio163780_cache.dat" );
            // A fresh task is made per connection; its audio field must be set before execute,
            // because doInBackground reads the playlist and both services through it.
            playlistRefreshTask = new PlaylistRefreshTask();
            playlistRefreshTask.audio = Audio163780.this;
            playlistRefreshTask.execute();
            isAutoResumeEnabled();
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            pendingCacheRequest = null;
            isAutoResumeEnabled();
        } // onServiceDisconnected()
    };

    //
    // Blinks the current time while playback is paused.
    //
    private BlinkController blinker = new BlinkController( new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the visibility from blinkToggle and then flips it; with the toggle
            // starting false, the first tick hides the time and the next shows it again.
            if( currentTimeView != null ) {
                if( blinkToggle ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkToggle = !blinkToggle;
            }
        }
    } );

    /**
     * Updates the seek bar and current time, then reposts itself every 1000 ms while the service
     * is playing; the loop ends on its own once isPlaying is false, and updatePlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int newPosition = audioService.getCurrentPosition();

                    // A position of -1 means the service has none to report, so the time text
                    // shows 0:00.
                    if( newPosition != -1 ) {
                        seekBar.setProgress( newPosition );
                        setCurrentTimeText( formatTime(newPosition) );
                    } else {
                        seekBar.setProgress( newPosition );
                        setCurrentTimeText( "0:00" );
                    }

                    // If onStop has cleared seekBar, the next run finds it null and the loop ends
                    // without reposting.
                    if( audioService.isPlaying() ) {
                        //
                        // Keep updating as long as we're playing.
                        //
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                    return;
                }
                isTraceEnabled();
            }
        } // run()
    };

    private static boolean isTraceEnabled() {
        return false;
    }

    /**
     * Always false, so every setAutoResume call fed from it turns auto-resume off.
     */
    private static boolean isAutoResumeEnabled() {
        return false;
    }

    private static boolean isPlaybackTraceEnabled() {
        return true;
    }

    private static boolean isNowPlayingTraceEnabled() {
        return true;
    }

    //
    // b u i l d N o w P l a y i n g T e x t
    //
    /**
     * Builds the "listening to" text used when sharing an item.
     */
    private String buildNowPlayingText( AudioItem item ) {
        // Example: title "Song", artist "Art", album "Alb" and year "Yr" give "Song (Art, Alb,
        // Yr)". Album and year alone give "Song (Alb, Yr)". A shareable URL is appended after one
        // space. An empty title falls back to the URL alone, and a null item gives an empty text.
        // A non-empty result is wrapped in listening_to; an empty one stays empty for the default.
        String text = "";

        if( item != null ) {
            String title = item.title;

            if( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";

                    if( hasArtist ) {
                        details = details + artist;
                        if( hasAlbum ) {
                            details = details + ", " + album;
                        }
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if( !hasAlbum ) {
                        if( hasYear ) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // Only URL items get the uri appended; a local item yields the decorated title
                // alone.
                if( item.isUrl() ) {
                    text = ( title.length() > 0 ? title + " " : title ) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if( url != null && url.length() > 0 ) {
                    text = item.uri;
                }
            }
        }

        return ( text.length() > 0 ) ? getString( R.string.listening_to, text ) : text;
    } // buildNowPlayingText()

    //
    // h a n d l e R i n g t o n e P e r m i s s i o n
    //
    /**
     * Sets the ringtone, notification or alarm sound once external storage may be written,
     * asking the user for the permission first if needed.
     */
    private void handleRingtonePermission( int requestType, int ringtoneSlot ) {
        // The type and slot are stored before any dialog or request, because the dialog callback,
        // onActivityResult and onRequestPermissionsResult read these fields, not the parameters.
        pendingRequestType = requestType;
        pendingRequestSlot = ringtoneSlot;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // After an earlier refusal a confirm dialog explains the need first; OK sends the
            // request with the stored pendingRequestType, while Cancel or dismissing clears the
            // pending request.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick( DialogInterface dialog, int answer ) {
                            switch( answer ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio163780.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestSlot = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            pendingRequestType = -1;
                            pendingRequestSlot = -1;
                        }
                    }
                );
                return;
            }

            // Without a rationale the request goes out directly; onRequestPermissionsResult then
            // sets the sound and clears the pending fields, so this path returns without clearing
            // them.
            ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestType
            );
            return;
        }

        // With the permission held the sound is set at once: type 1 maps to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type sets nothing but still clears the
        // pending request.
        switch( requestType ) {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtoneFromItem( ringtoneSlot, RingtoneManager.TYPE_RINGTONE );
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtoneFromItem( ringtoneSlot, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case ALARM_PERMISSION_REQUEST:
                setRingtoneFromItem( ringtoneSlot, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingRequestSlot = -1;
    } // handleRingtonePermission()

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the largest age it should accept. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent(
            "com.zenreVex.persibantheme.Audio163780.PlaylistManager.action.LOAD",
            null,
            this,
            Audio163780_PlaylistManager.class
        );

        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", "Audio163780_playlist.json" );
        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( intent );
    } // loadPlaylist()

    //
    // s e t T r a c k I n f o F i e l d s
    //
    /**
     * Fills the track info dialog fields from the item and its stream metadata.
     */
    private void setTrackInfoFields( AudioItem item, LoadResult data ) {
        String shoutcast;

        // LoadResult.empty() is compared by reference, so only null and that shared empty instance
        // skip the metadata block.
        if( data != null && data != LoadResult.empty() ) {
            String lineSeparator = System.getProperty( "line.separator" );

            // With a stream title, the dialog title is the item title, a blank line and the stream
            // title; for title "Radio" and stream title "Live" that is "Radio", an empty line,
            // then "Live".
            if( data.getStreamTitle().length() > 0 ) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines joined with the platform line separator: online or offline status, where
            // a status of 0 reads as offline, then current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                .append( getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) ).append( lineSeparator )
                .append( getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) ).append( lineSeparator )
                .append( getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) ).append( lineSeparator )
                .append( getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) ).append( lineSeparator )
                .append( getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate)) ).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
        // every item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfoFields()

    //
    // s h o w T r a c k I n f o
    //
    /**
     * Closes the progress dialog and shows the track info dialog for the item.
     */
    void showTrackInfo( final AudioItem item, final LoadResult data ) {
        // Clearing the task and the pending item first marks the lookup as finished, so a later
        // cancel of the progress dialog finds no task and onSaveInstanceState saves no pending
        // item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if( handler != null ) {
            // The dialog work is posted to the main-thread handler; the progress dialog is removed
            // before the info dialog is filled and shown.
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( GET_TRACK_INFO_DIALOG_ID );
                    setTrackInfoFields( item, data );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG_ID );
                    isNewMetadata( item.uri );
                }
            } );
        }
    } // showTrackInfo()

    //
    // u p d a t e S h u f f l e I c o n
    //
    private void updateShuffleIcon( Playlist.ShuffleMode newMode ) {
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );

        // SEQUENTIAL sets the shuffle icon in iconColor, SHUFFLE only recolors the current icon
        // with primaryColor, and any other mode resets icon and color the same way as SEQUENTIAL.
        if( shuffleButton != null ) {
            int color;
            switch( newMode ) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    } // updateShuffleIcon()

    //
    // s e t S h u f f l e M o d e
    //
    /**
     * Sets the new shuffle mode and updates the service.
     *
     * @param newMode   The new shuffle mode.
     * @param toastText If non-null and non-empty, popup a Toast with this text.
     */
    private void setShuffleMode( Playlist.ShuffleMode newMode, String toastText ) {
        if( playlist != null ) {
            playlist.shuffleMode = newMode;

            // Shuffling happens when the mode is set, so the order is reshuffled on each switch to
            // SHUFFLE.
            if( newMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        // The service may hold its own instance of the list, so its mode is set as well; with no
        // bound service only the local playlist changes.
        Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;

        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = newMode;

            // The service's list is reshuffled only when matches reports another list. This
            // keeps an instance shared with the service from being shuffled a second time.
            if( newMode == Playlist.ShuffleMode.SHUFFLE &&
                ( playlist != null ? !servicePlaylist.equals(playlist) : true ) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon( newMode );

        // The mode is saved under PLAYLIST_MODE by enum name, and getShuffleMode reads it back, so
        // the toggles and icons go by the saved value rather than by the playlist field.
        SharedPreferences preferences = getAudioPreferences();

        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", newMode.name() );
                // commit writes synchronously on the calling thread, here the main thread.
                editor.commit();
            }
        }

        if( toastText != null &&
            toastText.length() > 0 ) {
            showToast( toastText );
        }
    } // setShuffleMode()

    //
    // u p d a t e R e p e a t I c o n
    //
    private void updateRepeatIcon( Playlist.RepeatMode newMode ) {
        ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );

        if( repeatView != null ) {
            int color;
            // OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in
            // primaryColor, and ALL_TRACKS the plain icon in primaryColor; any other mode resets
            // to the plain icon in iconColor.
            switch( newMode ) {
                case OFF:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            repeatView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    } // updateRepeatIcon()

    //
    // s e t R e p e a t M o d e
    //
    /**
     * Sets the new repeat mode and updates the service.
     *
     * @param newMode   The new repeat mode.
     * @param toastText If non-null and non-empty, popup a Toast with this text.
     */
    private void setRepeatMode( Playlist.RepeatMode newMode, String toastText ) {
        // Unlike the shuffle mode, the repeat mode goes through audioService.setRepeatMode and is
        // then copied to the local playlist, which may be the same instance.
        if( audioService != null ) {
            audioService.setRepeatMode( newMode );
        }

        if( playlist != null ) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon( newMode );

        SharedPreferences preferences = getAudioPreferences();

        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if( editor != null ) {
                // Saved under REPEAT_MODE by enum name; getRepeatMode reads it back.
                editor.putString( "REPEAT_MODE", newMode.name() );
                editor.commit();
            }
        }

        if( toastText != null &&
            toastText.length() > 0 ) {
            showToast( toastText );
        }
    } // setRepeatMode()

    /**
     * One listener serves both OK and Cancel, so it must switch on the button value; dismissing
     * with the back key goes to cancelListener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    } // showConfirmDialog()

    //
    // u p d a t e P l a y P a u s e B u t t o n s
    //
    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        // A playing flag counts only while the service is on this activity's list, so playback
        // started from another screen leaves the play button shown here.
        playing = playing && isPlayingCurrentPlaylist();

        // The buttons are looked up on first use and then kept.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if( playButton != null ) {
            if( playing ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if( pauseButton != null ) {
            if( playing ) {
                pauseButton.setVisibility( View.VISIBLE );
                return;
            }
            pauseButton.setVisibility( View.GONE );
        }
    } // updatePlayPauseButtons()

    /**
     * False with no cache service or an empty name; otherwise true only when a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFilePresent( String fileName ) {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File( audioCacheService.getCachePath(fileName) ).exists();
    } // isCachedFilePresent()

    //
    // i s N e w M e t a d a t a
    //
    /**
     * Returns true if the URL differs from the last URL whose metadata could not be loaded.
     */
    private boolean isNewMetadata( String url ) {
        // A null URL counts as not new, so onPrepareDialog then shows the dialog without fetching
        // anything.
        return url != null && !url.equals( lastBadStreamUrl );
    } // isNewMetadata()

    private static String formatTime( int position ) {
        return TimeFormat.format( position );
    } // formatTime()

    /**
     * Reached only when canWriteSettings is false, which happens from API 23 on; it stores the
     * request and offers the system screen for this app. The answer comes back in onActivityResult
     * with WRITE_SETTINGS_REQUEST, which goes on with handleRingtonePermission if the right was
     * granted.
     */
    private void handleWriteSettingsPermission( int requestType, int ringtoneSlot ) {
        pendingRequestType = requestType;
        pendingRequestSlot = ringtoneSlot;

        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick( DialogInterface dialogInterface, int answer ) {
                    switch( answer ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //
                            // Let the user grant the permission in the Settings app.
                            //
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData( Uri.parse("package:com.zenreVex.persibantheme") );

                            startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestSlot = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel( DialogInterface dialogInterface ) {
                    pendingRequestType = -1;
                    pendingRequestSlot = -1;
                }
            }
        );
    } // handleWriteSettingsPermission()

    //
    // m i g r a t e S e r v i c e P l a y l i s t
    //
    /**
     * Hands a newly loaded playlist to the audio service, carrying over the service's
     * current track and playback state.
     */
    private void migrateServicePlaylist( Playlist newPlaylist ) {
        // The new list is handed to the service in every case where both exist, except when the
        // service holds a list that is neither the activity's instance nor the same playlist as
        // the new one; then the method returns and the service keeps its list.
        if( audioService != null && newPlaylist != null ) {
            Playlist serviceList = audioService.getPlaylist();

            if( serviceList != null ) {
                Playlist.ensureInitialized();

                // When the service's list is the activity's own instance, no index search is done;
                // only the playback state is copied.
                if( !serviceList.equals( playlist ) ) {
                    if( !serviceList.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }

                    int currentTrack = serviceList.getCurrentIndex();

                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise the item is looked up by identity and then by URI.
                    // Example: the service at index 4 playing "b.mp3", which sits at index 2 in
                    // the new list, gives index 2.
                    if( currentTrack == -1 ||
                        !AudioItem.areSame( serviceList.getItem(currentTrack), audioService.getCurrentItem() ) ) {
                        //
                        // Find the service's current item in the new list.
                        //
                        AudioItem item = audioService.getCurrentItem();

                        if( item != null ) {
                            currentTrack = newPlaylist.indexOf( item );
                            if( currentTrack == -1 ) {
                                currentTrack = newPlaylist.indexOfUri( item.uri );
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index.
                    if( newPlaylist.isValidIndex( currentTrack ) ) {
                        newPlaylist.setCurrentIndex( currentTrack );
                    }
                }

                // The state is copied even for a shared instance, so the new list reports what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    } // migrateServicePlaylist()

    //
    // s h o w T o a s t
    //
    private void showToast( String text ) {
        if( text != null &&
            text.length() > 0 ) {
            // The toast is created on first use with empty text, then only its text changes.
            if( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    } // showToast()

    //
    // a p p l y T h e m e C o l o r s
    //
    /**
     * Applies the control colors.
     *
     * @param color The primary color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors( int color ) {
        // With -1, the color is the primary text color of the toolbar theme; if no toolbar theme
        // is set, primaryColor keeps its old value. Any other value is used as given.
        if( color == -1 ) {
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if( toolbarTheme != 0 ) {
                color = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // iconColor starts as primaryColor and becomes the theme's secondary text color, computed
        // with primaryColor passed along, when a toolbar theme exists.
        iconColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if( toolbarTheme != 0 ) {
            iconColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ), primaryColor );
        }

        // Play, pause, title, both times, previous and next use primaryColor, while shuffle and
        // repeat use iconColor; views missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById( R.id.play );
        if( playView != null ) {
            playView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseView = (ImageView) findViewById( R.id.pause );
        if( pauseView != null ) {
            pauseView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView titleView = (TextView) findViewById( R.id.track_title );
        if( titleView != null ) {
            titleView.setTextColor( primaryColor );
        }

        TextView currentView = (TextView) findViewById( R.id.time_current );
        if( currentView != null ) {
            currentView.setTextColor( primaryColor );
        }

        ImageView prevView = (ImageView) findViewById( R.id.prev );
        if( prevView != null ) {
            prevView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextView = (ImageView) findViewById( R.id.next );
        if( nextView != null ) {
            nextView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle );
        if( shuffleView != null ) {
            shuffleView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatView != null ) {
            repeatView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalView = (TextView) findViewById( R.id.time_total );
        if( totalView != null ) {
            totalView.setTextColor( primaryColor );
        }
    } // applyThemeColors()

    //
    // s e t R i n g t o n e F r o m I t e m
    //
    /**
     * Asks the ringtone service to set the item as the ringtone, notification or alarm sound.
     *
     * @param itemIndex Index of the item in the playlist.
     * @param type      The RingtoneManager type.
     */
    private void setRingtoneFromItem( int itemIndex, int type ) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony for the ringtone type. Each failure shows a long toast
        // and stops.
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if( playlist != null ) {
                AudioItem audioItem;

                if( playlist.isValidIndex(itemIndex) ) {
                    audioItem = playlist.getItem( itemIndex );
                } else {
                    audioItem = null;
                }

                if( audioItem != null ) {
                    if( audioItem.type.isLiveStream() ) {
                        Toast.makeText(
                            this,
                            getString( R.string.unable_to_set_live_stream, getRingtoneTypeName(type) ),
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // A device without telephony can still set notification and alarm sounds; only
                    // TYPE_RINGTONE is refused.
                    if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // SetRingtoneService does the work; its result comes back as a RINGTONE_SET or
                    // ERROR broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", type );

                    startService( intent );
                    return;
                }

                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }

            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        Toast.makeText(
            this,
            getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type) ),
            Toast.LENGTH_LONG
        ).show();
    } // setRingtoneFromItem()

    //
    // s e t T o t a l T i m e T e x t
    //
    private void setTotalTimeText( String text ) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    } // setTotalTimeText()

    //
    // p l a y T r a c k
    //
    /**
     * Starts playing the track at the given playlist position.
     */
    private void playTrack( int position ) {
        // The index is set on the local playlist first, then the list and the index go to the
        // service together.
        if( playlist != null ) {
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Nothing plays without an adapter row at the position and a service reference, though the
        // playlist index has already moved.
        if( ( playlistAdapter != null ? playlistAdapter.getItem( position ) : null ) != null &&
            audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume( false );

            // The action comes from the service instance and the intent names its runtime class,
            // so the same service object receives the command.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.zenreVex.persibantheme.extra.TRACK_INDEX", position );

            startService( intent );
            // The cached title view is dropped, so the next setTrackTitle finds it again.
            trackTitleView = null;

            // If the service isn't bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI once the binding is up.
            if( !serviceBound ) {
                //
                // Finish configuration once the service is bound.
                //
                bindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updatePlaybackUi();
        }
    } // playTrack()

    //
    // s e t C u r r e n t T i m e T e x t
    //
    private void setCurrentTimeText( String text ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    } // setCurrentTimeText()

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    } // getAnalyticsEventName()

    //
    // g e t R i n g t o n e T y p e N a m e
    //
    /**
     * Returns the UI name for the ringtone type.
     */
    private String getRingtoneTypeName( int type ) {
        // A type other than the three RingtoneManager sound types throws IllegalArgumentException.
        int stringID;

        if( type != RingtoneManager.TYPE_ALARM ) {
            switch( type ) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringID = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringID = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException( "Invalid type: " + type );
            }
        } else {
            stringID = R.string.alarm_sound;
        }

        return getString( stringID );
    } // getRingtoneTypeName()

    //
    // s e t T r a c k T i t l e
    //
    private void setTrackTitle( String title ) {
        // statusText changes even when no title view exists, so the title can still be saved and
        // restored.
        statusText = title;

        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    } // setTrackTitle()

    //
    // e x p a n d P l a y l i s t
    //
    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Publishes a playlist built with the storage key, the saved modes and this class name as
        // the manager's current one, then asks the manager to expand it from the four track arrays
        // and save the result. Progress stays on until a PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status hides it.
        Intent intent = new Intent(
            "com.zenreVex.persibantheme.Audio163780.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio163780_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.storageKey = "Audio163780/playlist_635257_417767_163780";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio163780_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163780_track_files );
        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163780_track_titles );
        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163780_track_descriptions );
        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163780_track_types );
        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", "Audio163780_playlist.json" );
        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        showRefreshProgress();
    } // expandPlaylist()

    //
    // r e f r e s h P l a y l i s t A d a p t e r
    //
    /**
     * Shows the current playlist, restores the saved list position and starts any pending
     * automatic playback.
     */
    private void refreshPlaylistAdapter() {
        if( recyclerView == null ) {
            return;
        }

        // The adapter is created once; later calls hand it the current playlist, which may by then
        // be the service's instance.
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,   // ItemClickListener
                    this,   // ItemContextMenuListener
                    playlist,
                    R.layout.audio_list_row_audio163780
                )
            );
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if( playlistAdapter != null ) {
                playlistAdapter.setPlaylist( playlist );
            }
        }

        // The list position stored by savePlaybackState comes from this activity's own
        // preferences, with 0 when none was stored.
        SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );

        if( preferences != null ) {
            int index = preferences.getInt( "listIndex", 0 );
            if( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }

        if( playlist != null &&
            audioService != null ) {
            // Auto-play starts only when the service is stopped, or paused on another list; a
            // service that is playing, or paused on this list, is left alone. Example:
            // AutoPlayTrack 3 with the service paused on this list plays nothing and clears the
            // request.
            if( autoPlayTrack >= 0 ) {
                boolean playingCurrentList = playlist.isSamePlaylist( audioService.getPlaylist() );

                if( audioService.isStopped() ||
                    audioService.isPaused() && !playingCurrentList ) {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            } else {
                // With no pending request the method ends here and autoPlayPending stays false.
                if( !autoPlayPending ) {
                    return;
                }

                boolean playingCurrentList = playlist.isSamePlaylist( audioService.getPlaylist() );

                if( audioService.isStopped() ||
                    audioService.isPaused() && !playingCurrentList ) {
                    playTrack( 0 );
                }
            }

            autoPlayPending = false;
        }
    } // refreshPlaylistAdapter()

    //
    // g e t A u d i o P r e f e r e n c e s
    //
    /**
     * Returns the shared preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        // A file chosen by name, independent of the activity class, unlike the per-activity
        // getPreferences file that holds the list position.
        return getSharedPreferences( "com.zenreVex.persibantheme.AudioActivity", Context.MODE_PRIVATE );
    } // getAudioPreferences()

    //
    // g e t R e p e a t M o d e
    //
    /**
     * Returns the saved repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences = getAudioPreferences();

        if( preferences != null ) {
            // A missing key yields OFF; a stored name that matches no constant makes valueOf throw
            // IllegalArgumentException. The fallbacks below run only when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        } else {
            repeatMode = null;
        }

        if( repeatMode == null ) {
            if( playlist != null ) {
                return playlist.repeatMode;
            }
            if( audioService != null ) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    } // getRepeatMode()

    //
    // g e t S h u f f l e M o d e
    //
    /**
     * Returns the saved shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences = getAudioPreferences();

        if( preferences != null ) {
            // Same as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        } else {
            shuffleMode = null;
        }

        if( shuffleMode == null ) {
            if( playlist != null ) {
                return playlist.shuffleMode;
            }
            if( audioService != null ) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    } // getShuffleMode()

    //
    // s a v e P l a y b a c k S t a t e
    //
    /**
     * Saves the list position, the player state and the current track in this
     * activity's preferences.
     */
    private void savePlaybackState() {
        if( layoutManager != null ) {
            // The first fully visible row is saved; NO_POSITION, as for an empty list or a row
            // taller than the screen, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences activityPreferences = getPreferences( Context.MODE_PRIVATE );

            if( activityPreferences != null ) {
                SharedPreferences.Editor editor = activityPreferences.edit();

                if( editor != null ) {
                    editor.putInt( "listIndex", listIndex );
                    if( playlist != null ) {
                        // Player state and current track are stored only with a playlist;
                        // refreshPlaylistAdapter reads back only listIndex.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    } // savePlaybackState()

    //
    // i s P l a y i n g C u r r e n t P l a y l i s t
    //
    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever either side is missing, so callers may use audioService after a true
        // result.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist( audioService.getPlaylist() );
    } // isPlayingCurrentPlaylist()

    /**
     * Settings.System.canWrite exists from API 23; on older versions this always reports true.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    } // canWriteSettings()

    //
    // h a s T e l e p h o n y
    //
    /**
     * Returns true unless the device reports that it has no telephony.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
        // device has none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasTelephony()

    //
    // s h o w R e f r e s h P r o g r e s s
    //
    /**
     * Turns on the refresh progress indicator. If the menu item doesn't exist yet, it is
     * turned on once the options menu is created.
     */
    private void showRefreshProgress() {
        boolean pending;

        if( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            pending = false;
        } else {
            pending = true;
        }

        refreshInProgress = pending;
    } // showRefreshProgress()

    /**
     * Moves the bar to 0 and shows 0:00, looking up the bar if it was cleared.
     */
    private void resetSeekBar() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        if( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTimeText( "0:00" );
    } // resetSeekBar()

    //
    // h i d e R e f r e s h P r o g r e s s
    //
    private void hideRefreshProgress() {
        // Also clears refreshInProgress, so onCreateOptionsMenu won't turn progress on again.
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshInProgress = false;
    } // hideRefreshProgress()

    //
    // u p d a t e P l a y b a c k U i
    //
    /**
     * Updates the seek bar, times, title and buttons to the current state of the service.
     */
    private void updatePlaybackUi() {
        // The bar is always looked up again, since onStop clears the reference.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if( seekBar != null ) {
            if( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );

                // isPrepared gates the duration and time values. Otherwise it only resets the
                // progress.
                if( audioService.isPrepared() ) {
                    // The bar's maximum is the track duration, so progress values and seekTo use
                    // the service's position unit.
                    seekBar.setMax( audioService.getDuration() );

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set or the no_track text is shown, so a title set by a
                    // broadcast stays.
                    if( trackTitleView == null ||
                        statusText == null ||
                        statusText.equals( getString(R.string.no_track) ) ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeDisplay;
                    if( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        timeDisplay = TimeFormat.format( currentPosition );
                    } else {
                        seekBar.setProgress( 0 );
                        timeDisplay = "0:00";
                    }
                    setCurrentTimeText( timeDisplay );

                    int totalTrackTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText( totalTrackTime != -1 ? TimeFormat.format( totalTrackTime ) : "0:00" );

                    if( audioService.isPlaying() ) {
                        // Starts the progressUpdater loop, which reposts itself while the service
                        // plays.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                // The listener is set anew on each update; only user drags seek, and only while
                // this list is playing, otherwise just the time text follows the thumb.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                        if( fromUser &&
                            audioService != null ) {
                            if( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( formatTime(progress) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar ) {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            //
            // Not playing this playlist. Reset everything.
            //
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString(R.string.no_track) );
            stopTitleBlink();

            // notifyDataSetChanged rebinds every row against the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    } // updatePlaybackUi()

    //
    // s a v e P l a y l i s t
    //
    private void savePlaylist() {
        // The manager reads the list to save from its static current playlist, so that must be set
        // before the service starts; the answer is a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent(
            "com.zenreVex.persibantheme.Audio163780.PlaylistManager.action.SAVE",
            null,
            this,
            Audio163780_PlaylistManager.class
        );

        intent.putExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", "Audio163780_playlist.json" );

        Audio163780_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    } // savePlaylist()

    private void startTitleBlink() {
        if( blinker != null ) {
            blinker.start();
        }
    } // startTitleBlink()

    //
    // s t o p T i t l e B l i n k
    //
    /**
     * Turns off the blinker and makes sure the current time is visible.
     */
    private void stopTitleBlink() {
        // With no cached currentTimeView the blinker is not stopped.
        if( blinker != null &&
            currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    } // stopTitleBlink()

    /**
     * The icons follow the saved preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    } // updateModeIcons()

    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as -1 for no position, are ignored.
        if( position < 0 ) {
            return;
        }

        playTrack( position );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // onItemClick()

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // Each entry's item ID is the playlist position, which onContextItemSelected reads back
        // with getItemId. The ringtone entry also needs telephony, and an item that can't be read
        // gets a generic header and no track info entry.
        if( playlist != null &&
            playlist.isValidIndex(position) ) {
            AudioItem audioItem = playlist.getItem( position );

            if( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( ringtoneEnabled && hasTelephony() ) {
                menu.add( RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone );
            }

            if( notificationEnabled ) {
                menu.add( NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if( alarmEnabled ) {
                menu.add( ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if( shareEnabled ) {
                menu.add( SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share );
            }
        }
    } // onCreateItemContextMenu()

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio163780_activity_title );
    } // getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // getActivityTypeForAnalytics()

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    } // getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity()

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    } // isParentReachable()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Back from the write-settings screen: if the right is now held, the stored request goes
        // on through the storage permission check; if not, it is dropped. It goes on only when
        // both the type and the slot are still stored.
        if( requestCode == WRITE_SETTINGS_REQUEST ) {
            if( canWriteSettings() ) {
                if( pendingRequestType != -1 && pendingRequestSlot != -1 ) {
                    handleRingtonePermission( pendingRequestType, pendingRequestSlot );
                }
            } else {
                pendingRequestType = -1;
                pendingRequestSlot = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    } // onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()

    //
    // o n C l i c k
    //
    /**
     * Handles the transport, shuffle and repeat buttons.
     */
    @Override
    public void onClick( View view ) {
        if( view != null ) {
            int id = view.getId();

            // Play hands the list to the service and resumes at the playlist's current index, or 0
            // without a playlist.
            if( id == R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.zenreVex.persibantheme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0 );

                    startService( intent );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if( id == R.id.pause ) {
                if( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            } else if( id == R.id.stop ) {
                if( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            } else if( id == R.id.prev ) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they only move the local index and redraw the rows, so the next play starts from
                // the new track.
                if( isPlayingCurrentPlaylist() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                } else if( playlist != null ) {
                    //
                    // Not playing this list; just move the playlist's pointer.
                    //
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if( id == R.id.next ) {
                if( isPlayingCurrentPlaylist() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else if( playlist != null ) {
                    //
                    // Not playing this list; just move the playlist's pointer.
                    //
                    playlist.next( Playlist.AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if( id == R.id.indicator_shuffle ) {
                // Toggles from the saved mode, not from playlist.shuffleMode.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
                }
            } else if( id == R.id.indicator_repeat ) {
                //
                // Cycle through the repeat modes.
                //
                switch( getRepeatMode() ) {
                    // OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
                    // toast.
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                        break;
                    default:
                        break;
                }
            }
        }
    } // onClick()

    //
    // o n C o n t e x t I t e m S e l e c t e d
    //
    /**
     * Handles the item context menu. The item ID is the index of the track in the playlist.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int itemID = item.getItemId();

        // An item ID of -1 goes straight to the superclass.
        if( itemID != -1 ) {
            int groupID = item.getGroupId();

            switch( groupID ) {
                case TRACK_INFO_GROUP_ID:
                    if( playlist != null ) {
                        // A null item shows no dialog.
                        AudioItem audioItem = playlist.getItem( itemID );

                        if( audioItem != null ) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            // The progress dialog's onPrepareDialog starts the lookup for
                            // pendingTrackInfoItem, so the item must be stored before showDialog.
                            showDialog( GET_TRACK_INFO_DIALOG_ID );
                        }
                    }
                    break;
                case RINGTONE_GROUP_ID:
                    if( ringtoneEnabled ) {
                        // From API 23 the write-settings right is asked for first and storage
                        // permission next; both paths end in setRingtoneFromItem.
                        if( canWriteSettings() ) {
                            handleRingtonePermission( RINGTONE_PERMISSION_REQUEST, itemID );
                        } else {
                            handleWriteSettingsPermission( RINGTONE_PERMISSION_REQUEST, itemID );
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    if( notificationEnabled ) {
                        if( canWriteSettings() ) {
                            handleRingtonePermission( NOTIFICATION_PERMISSION_REQUEST, itemID );
                        } else {
                            handleWriteSettingsPermission( NOTIFICATION_PERMISSION_REQUEST, itemID );
                        }
                    }
                    break;
                case ALARM_SOUND_GROUP_ID:
                    if( alarmEnabled ) {
                        if( canWriteSettings() ) {
                            handleRingtonePermission( ALARM_PERMISSION_REQUEST, itemID );
                        } else {
                            handleWriteSettingsPermission( ALARM_PERMISSION_REQUEST, itemID );
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if( shareEnabled ) {
                        Intent sharingIntent = null;

                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( itemID );

                            if( audioItem != null ) {
                                String shareText = buildNowPlayingText( audioItem );
                                // An item that yields no text shares the listening_to text built
                                // with the default title.
                                shareText = ( shareText.length() == 0 ) ? getString( R.string.listening_to, TitleFormatter.format(this, defaultTitleId) ) : shareText;

                                sharingIntent = new Intent( Intent.ACTION_SEND );
                                sharingIntent.setType( "text/plain" );
                                sharingIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if( sharingIntent != null ) {
                            startActivity( sharingIntent );
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemID );

                        if( audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream() ) {
                            //
                            // Download the item, then play it once the download is complete.
                            //
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            Intent playTrackIntent = new Intent(
                                "com.zenreVex.persibantheme.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            playTrackIntent.putExtra( "com.zenreVex.persibantheme.extra.TRACK_INDEX", itemID );
                            playTrackIntent.putExtra( "com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0 );
                            if( currentPlaylist != null ) {
                                // The playlist ID, the manager's action prefix and a PendingIntent
                                // that loads the saved playlist all travel with the play intent.
                                playTrackIntent.putExtra( "com.zenreVex.persibantheme.extra.PLAYLIST_ID", currentPlaylist.id );
                            }
                            playTrackIntent.putExtra(
                                "com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio163780_PlaylistManager.getActionPrefix()
                            );
                            if( itemTitle != null && !itemTitle.isEmpty() ) {
                                playTrackIntent.putExtra( "com.zenreVex.persibantheme.extra.TITLE", itemTitle );
                            }

                            Intent loadIntent = Audio163780_PlaylistManager.createLoadIntent( this, "Audio163780_playlist.json" );
                            playTrackIntent.putExtra(
                                "com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 )
                            );

                            PendingIntent playTrackPendingIntent = PendingIntent.getService( this, requestCode, playTrackIntent, 0 );

                            // Without a pending intent no download starts; the menu event still
                            // counts as handled.
                            if( playTrackPendingIntent == null ) {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play intent
                            // attached.
                            if( audioCacheService != null ) {
                                audioCacheService.download( audioItem.uri, false, true, playTrackPendingIntent );
                            } else {
                                Intent intent = new Intent(
                                    "com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra( "com.zenreVex.persibantheme.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.zenreVex.persibantheme.extra.AUTOPLAY", true );
                                intent.putExtra( "com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT", playTrackPendingIntent );
                                startService( intent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemID );

                        if( audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream() ) {
                            // A plain download: the bound service is called directly, or a
                            // DOWNLOAD intent is sent with AUTOPLAY false.
                            if( audioCacheService != null ) {
                                audioCacheService.download( audioItem.uri );
                            } else {
                                Intent intent = new Intent(
                                    "com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra( "com.zenreVex.persibantheme.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.zenreVex.persibantheme.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if( playlist != null &&
                        audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem( itemID );
                        if( audioItem != null ) {
                            audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;
                case PLAY_GROUP_ID:
                case PLAY_DOWNLOADED_GROUP_ID:
                    // Both play groups take the same path through playTrack.
                    playTrack( itemID );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP_ID:
                    // Pause and stop act only on the current track of the list the service is
                    // playing; any other row is ignored, but the event is still consumed.
                    if( audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemID ) ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                    }
                    break;
                case STOP_GROUP_ID:
                    if( audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemID ) ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }
                    break;
                case RESET_POSITION_GROUP_ID:
                    if( audioService != null &&
                        playlist != null ) {
                        boolean changed = false;

                        // For the current track the player also seeks to 0; for any other track
                        // only the stored progress is reset, which needs the cache service. Rows
                        // redraw only when something changed.
                        if( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( itemID ) ) {
                            //
                            // It's the current track. Rewind the player, too.
                            //
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );
                            if( audioCacheService != null ) {
                                audioCacheService.setProgress( playlist.getUri( itemID ), 0 );
                            }
                            changed = true;
                        } else if( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( itemID ), 0 );
                            changed = true;
                        }

                        if( changed ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_DOWNLOADED_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemID );

                        if( audioItem != null ) {
                            if( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile( audioItem.uri );
                            } else {
                                Intent intent = new Intent(
                                    "com.zenreVex.persibantheme.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra( "com.zenreVex.persibantheme.extra.FROM_URI", audioItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every known group returns true even when it
                // did nothing.
                default:
                    return super.onContextItemSelected( item );
            }

            return true;
        }

        return super.onContextItemSelected( item );
    } // onContextItemSelected()

    //
    // o n C r e a t e
    //
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio163780_activity_title );

        // The control layout is inflated into the stub before any button is looked up, because the
        // buttons are found only after inflation.
        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if( musicControls != null ) {
            musicControls.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            musicControls.setInflatedId( View.NO_ID );
            // A null result from inflate hides the stub.
            if( musicControls.inflate() == null ) {
                musicControls.setVisibility( View.GONE );
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // The recycler must be in the layout, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if( defaultTitleId == -1 ) {
            defaultTitleId = TitleFormatter.getDefaultTitleId( this );
        }

        //
        // Restore any state.
        //
        boolean trackInfoRequested;

        // Restores the track info texts, the last failed stream and the refresh flags saved by
        // onSaveInstanceState; a pending lookup item counts as a track info request even when the
        // dialog wasn't showing.
        if( savedInstanceState != null ) {
            trackInfoRequested =            savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo =              trackInfoRequested;
            lastBadStreamUrl =                   savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem =          savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( pendingTrackInfoItem != null ) {
                trackInfoRequested = true;
            }

            trackInfoTitle =                savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum =                savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist =               savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear =                 savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast =            savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription =          savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY =              savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText =                    savedInstanceState.getString( "StatusText" );
            if( statusText != null ) {
                setTrackTitle( statusText );
            }

            refreshInProgress =             savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh =                   savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable =            savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();

        if( intent != null ) {
            // AutoPlayTrack names a track to start once ready, or -1 when absent.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing is started here; on a fresh start the flags are worked out again, and
        // progress shows while expanding.
        if( !Audio163780_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio163780_track_types,
                R.array.Audio163780_track_files
            );

            // An expandable playlist is loaded from its saved JSON; otherwise it is built at once
            // from the four resource arrays and shown.
            if( playlistExpandable ) {
                needRefresh = true;
                //
                // Use a playlist up to one day old, unless track info is being restored.
                //
                loadPlaylist( !showingTrackInfo && !trackInfoRequested ? AlarmManager.INTERVAL_DAY : 0L );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.storageKey = "Audio163780/playlist_635257_417767_163780";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio163780_track_files,
                    R.array.Audio163780_track_titles,
                    R.array.Audio163780_track_descriptions,
                    R.array.Audio163780_track_types
                );
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if( savedInstanceState == null ) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio163780_track_types,
                    R.array.Audio163780_track_files
                );
            }

            if( Audio163780_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null ) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors( -1 );
    } // onCreate()

    //
    // o n C r e a t e D i a l o g
    //
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch( id ) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                return new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which ) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog
                                // isn't saved or rebuilt as showing.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            case GET_TRACK_INFO_DIALOG_ID: {
                // Cancelling the progress dialog cancels a running lookup and removes the dialog
                // so it is built anew next time; with no task the dialog is only cancelled.
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            if( trackInfoTask != null ) {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog( GET_TRACK_INFO_DIALOG_ID );
                            }
                        }
                    }
                );
                return progressDialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    } // onCreateDialog()

    //
    // o n C r e a t e O p t i o n s M e n u
    //
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share action is always shown on the toolbar with the share icon.
        if( shareMenuVisible ) {
            MenuItem menuItem = menu.findItem( R.id.share );
            if( menuItem != null ) {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( menuItem != null ) {
                    menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // Only an expandable playlist keeps the refresh item; a progress request made before the
        // menu existed is applied now.
        if( needRefresh ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( refreshInProgress ) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    } // onCreateOptionsMenu()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    } // onDelayedAdLoad()

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the service reference cleared, so late callbacks
        // find nothing to act on.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        // The blinking stops with the screen; a new one starts its own.
        blinker.stop();

        super.onDestroy();
    } // onDestroy()

    //
    // o n O p t i o n s I t e m S e l e c t e d
    //
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean consumed;

        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is none.
                if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                } else
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.share: {
                String text = "";

                // With a prepared service, the text is its now-playing text plus the URL for URL
                // items; otherwise it is built from the playlist's current item.
                if( audioService != null && audioService.isPrepared() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString(R.string.no_track) ) ) {
                        text = getString( R.string.listening_to, nowPlaying );
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isUrl() ) {
                        if( text.length() > 0 ) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = buildNowPlayingText( playlist.getCurrentItem() );
                }

                String shareText = ( text.length() == 0 ) ? getString( R.string.listening_to, TitleFormatter.format(this, defaultTitleId) ) : text;

                Intent sharingIntent = new Intent( Intent.ACTION_SEND );
                sharingIntent.setType( "text/plain" );
                sharingIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( sharingIntent );

                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries return false after applying, so the superclass also sees
                // them.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                consumed = false;
                break;
            case R.id.stop:
                if( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        if( !consumed ) {
            return super.onOptionsItemSelected( item );
        }
        return true;
    } // onOptionsItemSelected()

    @Override
    protected void onPause() {
        super.onPause();

        //
        // Stash the list position; the system may kill us without calling onSaveInstanceState().
        //
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // kept for recreation.
        retainingInstance = false;
    } // onPause()

    //
    // o n P r e p a r e D i a l o g
    //
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        if( id == TRACK_INFO_DIALOG_ID ) {
            // Artist, album, year, shoutcast and description each show their heading, divider and
            // text only when the field is non-empty and are hidden otherwise, since the same
            // dialog view is reused for later items.
            if( showingTrackInfo && trackInfoView != null ) {
                TextView dialogTitle = (TextView) trackInfoView.findViewById( R.id.title_text );
                // An empty or missing title shows the track_has_no_title text.
                if( dialogTitle != null ) {
                    dialogTitle.setText(
                        ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString( R.string.track_has_no_title )
                    );
                }

                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                TextView textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        //
                        // Restore the saved scroll position.
                        //
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null ) {
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        } else if( id == GET_TRACK_INFO_DIALOG_ID ) {
            // Live streams go to StreamInfoTask unless their URL failed before, assets are read
            // through an asset file descriptor, and any other item goes to MetadataLoadTask. Each
            // task is kept in trackInfoTask so the progress dialog's cancel listener can stop it.
            AudioItem item = pendingTrackInfoItem;

            if( item != null ) {
                if( item.type.isLiveStream() ) {
                    // A live stream whose URL equals lastBadStreamUrl skips the fetch and shows the
                    // dialog without metadata.
                    if( isNewMetadata( item.uri ) ) {
                        pendingTrackInfoItem = item;

                        TrackCallbackAdapter adapter = new TrackCallbackAdapter( this, item );
                        StreamInfoTask streamInfoTask = new StreamInfoTask( adapter );
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute( new String[] { item.uri } );
                        return;
                    }

                    showTrackInfo( item, LoadResult.empty() );
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener( this, item );

                if( item.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask( listener );
                    trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        // A screen recreated while looking up has no playlist until it loads;
                        // the folder is then its key.
                        String folder = playlist != null ? playlist.folder : "Audio163780/playlist_635257_417767_163780";
                        // The asset path joins folder and file: folder "Music" and file "a.mp3"
                        // give "Music/a.mp3"; a null or empty folder leaves the file name alone.
                        String path = ( folder != null && !"".equals(folder) ) ? folder + "/" + fileName : fileName;

                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    } catch( IOException e ) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if( handler != null ) {
                            handler.post( new ShowTrackInfoTask( this, item ) );
                        }
                        return;
                    }
                }

                MetadataLoadTask task = new MetadataLoadTask( listener );
                trackInfoTask = task;
                task.execute( new String[] { item.uri } );
                return;
            }

            // There is no item to fetch for, so the progress dialog is closed with a toast.
            if( handler != null ) {
                handler.post( new TrackInfoErrorTask( this ) );
            }
        }
    } // onPrepareDialog()

    //
    // o n P r e p a r e O p t i o n s M e n u
    //
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Checks the submenu entry matching the saved shuffle mode.
        MenuItem shuffleMode = menu.findItem( R.id.shuffle_mode );

        if( shuffleMode != null ) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if( submenu != null ) {
                MenuItem item = submenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeatMode = menu.findItem( R.id.repeat_mode );

        if( repeatMode != null ) {
            SubMenu submenu = repeatMode.getSubMenu();
            if( submenu != null ) {
                int resourceID = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch( getRepeatMode() ) {
                    case ONE_TRACK:
                        resourceID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem( resourceID );
                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    } // onPrepareOptionsMenu()

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // The result carries only the request code, so the index comes from the stored
        // pendingRequestSlot; an empty result or a denial sets nothing. The pending fields are
        // cleared for every code, including those handed to the superclass.
        switch( requestCode ) {
            case RINGTONE_PERMISSION_REQUEST:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromItem( pendingRequestSlot, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromItem( pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromItem( pendingRequestSlot, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestType = -1;
        pendingRequestSlot = -1;
    } // onRequestPermissionsResult()

    //
    // o n R e s t a r t
    //
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen an expandable playlist is refreshed: an EXPANDED status
        // runs expansion again and a SAVED status reloads the file; other statuses change nothing.
        if( playlistExpandable ) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio163780_PlaylistManager.getStatus( this );

            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }

            if( status == PlaylistStatus.SAVED ) {
                //
                // Reload the playlist if it is at most one day old.
                //
                loadPlaylist( AlarmManager.INTERVAL_DAY );
            }
        }
    } // onRestart()

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    } // onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for recreation; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Only a lookup still in progress saves its item, and onCreate then treats it as a track
        // info request.
        if( pendingTrackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadStreamUrl );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll position is read from the live dialog view only while it shows; otherwise
        // none is saved and onCreate restores 0.
        if( showingTrackInfo &&
            trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // Refresh and expansion flags, read back in onCreate.
        outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    } // onSaveInstanceState()

    //
    // o n S t a r t
    //
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType( this );

        // Binds the player with a START intent unless a binding is connected or pending;
        // onServiceConnected finishes the setup.
        if( !serviceBound &&
            !bindRequested ) {
            bindRequested = true;

            Intent intent = new Intent(
                "com.zenreVex.persibantheme.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra( "com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0 );

            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        if( !cacheBound ) {
            // cacheBound holds the result of bindService, so onStop unbinds only an accepted
            // binding; onServiceConnected sets it to true again.
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is created once per start and registered with the local broadcast manager,
        // so it hears only broadcasts sent within this app; onStop unregisters and clears it.
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.zenreVex.persibantheme.broadcast.STATE_CHANGED" );

            filter.addAction( "com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.zenreVex.persibantheme.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.zenreVex.persibantheme.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.zenreVex.persibantheme.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "com.zenreVex.persibantheme.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Brings the controls in line with the service; with no service reference they show the
        // no-track state until onServiceConnected runs.
        updatePlaybackUi();
    } // onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if( playlistExpandable &&
            !Audio163780_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if( playlistRefreshTask != null ) {
            playlistRefreshTask.cancel( true );
            playlistRefreshTask = null;
        }

        // Unbinds a pending or lost connection too. Both flags are reset, so the next onStart binds
        // again.
        if( serviceBound || bindRequested ) {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the setters and updatePlaybackUi look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    } // onStop()

    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor ) {
        // A background of -1 leaves the bar's color alone; the text color is always passed on, so
        // a text color of -1 makes applyThemeColors use the toolbar theme.
        if( backgroundColor != -1 ) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if( controls != null ) {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColors( textColor );
    } // onToolbarSwatchReady()

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint()

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    } // setContentView()

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( !"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.zenreVex.persibantheme.SetRingtoneService.ERROR".equals( action );
            }
        } // onReceive()
    } // SetRingtoneReceiver

    //
    // P l a y l i s t M a n a g e r R e c e i v e r
    //
    /**
     * Handles the results of loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            // migrateService is true when a service exists and has no list or the same playlist as
            // the previous one; it is worked out before playlist is replaced, so it compares
            // against the old list.
            if( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean migrateService = !( audioService == null ||
                                            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) );
                // The modes are read from preferences before the swap and written onto the loaded
                // list, so the saved choices replace those stored in the file.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio163780_PlaylistManager.getCurrentPlaylist();

                if( managerPlaylist != null ) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // The service migration uses the new list first, then the adapter is refreshed
                    // and may start auto-play, then the icons follow and the list is saved back.
                    migrateServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Only a loaded list is saved here; expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    // A service that had no list, or the same one, is given this instance again,
                    // with startPosition reset.
                    if( migrateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    isPlaybackTraceEnabled();
                    updatePlaybackUi();
                    isTraceEnabled();

                    //
                    // Are we paused? Start blinking if so.
                    //
                    if( audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startTitleBlink();
                    }
                    isAutoResumeEnabled();
                }
                return;
            }

            // A failed load falls back to expansion from the track resources.
            if( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
                return;
            }

            if( "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean migrateService = !( audioService == null ||
                                            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio163780_PlaylistManager.getCurrentPlaylist();

                if( managerPlaylist != null ) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    migrateServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if( migrateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    isAutoResumeEnabled();
                }

                // The refresh progress is hidden after an expansion whether or not the manager
                // returned a list.
                hideRefreshProgress();
                return;
            }

            // Only ERROR broadcasts with a status are read; ERROR_EXPANDING hides the refresh
            // progress and the other statuses change nothing.
            if( !"com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.zenreVex.persibantheme.Audio163780.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra( "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS" );
                if( statusString != null ) {
                    switch( PlaylistStatus.valueOf( statusString ) ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        } // onReceive()
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            isAutoResumeEnabled();
        } // onReceive()
    } // AudioCacheServiceReceiver

    //
    // A u d i o S e r v i c e R e c e i v e r
    //
    /**
     * Updates the controls in response to broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( !isPlayingCurrentPlaylist() ) {
                // Not our playlist. Ignore.
                return;
            }

            if( "com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra( "com.zenreVex.persibantheme.extra.STATE" );
                intent.getIntExtra( "com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0 );

                // STATE must hold the name of a PlaybackState constant, or valueOf throws.
                switch( AudioService.PlaybackState.valueOf( state ) ) {
                    // Preparing shows the new title and the pause button and resets the time;
                    // Stopped resets the bar and blanks a real title; Playing refreshes the whole
                    // UI, which starts the progress loop; Paused shows play and blinks the time.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopTitleBlink();
                        if( statusText != null &&
                            !statusText.equals( getString(R.string.no_track) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        isPlaybackTraceEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A seek position from the service moves the bar directly; the time text follows.
            if( "com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.zenreVex.persibantheme.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( formatTime(seekPosition) );
                    return;
                }
                isTraceEnabled();
                return;
            }

            if( "com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                isNowPlayingTraceEnabled();
                String nowPlaying = intent.getStringExtra( "com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT" );

                // An empty or missing text becomes no_track; a non-empty one is blanked when the
                // service has stopped and a real title is shown, matching the Stopped case above.
                if( nowPlaying != null && nowPlaying.length() != 0 ) {
                    //
                    // Blank out the title once playback has stopped.
                    //
                    if( audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals( getString(R.string.no_track) ) ) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString( R.string.no_track );
                }

                setTrackTitle( nowPlaying );
                return;
            }

            // TRACK_CHANGED gets no handling here; an ERROR shows its message in the title.
            if( !"com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(action) &&
                "com.zenreVex.persibantheme.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra( "com.zenreVex.persibantheme.extra.ERROR_MESSAGE" );

                if( message != null ) {
                    setTrackTitle( message );
                }
            }
        } // onReceive()
    } // AudioServiceReceiver

    //
    // P l a y l i s t R e f r e s h T a s k
    //
    /**
     * Brings the cache state of each playlist item up to date with the cached files and
     * the playback state of the service.
     */
    final class PlaylistRefreshTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio163780 audio;

        @Override
        protected final Object doInBackground( Object[] args ) {
            Playlist currentPlaylist = audio.playlist;
            boolean dataChanged = false;

            if( currentPlaylist != null && audio.audioCacheService != null ) {
                // The cache settings are read once per run.
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                if( audio.audioService != null ) {
                    boolean playingCurrentList = audio.playlist.isSamePlaylist( audio.audioService.getPlaylist() );
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row of this list counts as current.
                    AudioItem currentItem = playingCurrentList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();

                    // Each loop checks isCancelled, so the cancel from onStop ends the work early.
                    for( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem audioItem = audio.playlist.getItem( i );

                        if( audioItem != null ) {
                            String url = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs( currentItem );

                            if( audio.audioCacheService.isAvailable( url ) ) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem( url );

                                // A cached flag is dropped when caching is off or the file is
                                // gone; a DOWNLOADED state without the flag is confirmed as
                                // downloaded or reset to NONE.
                                if( cacheItem.cached ) {
                                    //
                                    // Drop the cached flag if the file is gone.
                                    //
                                    if( !( useCache && audio.isCachedFilePresent( cacheItem.fileName ) ) ) {
                                        audio.audioCacheService.setDownloaded( url, false );
                                        dataChanged = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( useCache && audio.isCachedFilePresent( cacheItem.fileName ) ) {
                                        audio.audioCacheService.setDownloaded( url, true );
                                    } else {
                                        audio.audioCacheService.setItemState( url, CacheItem.CacheState.NONE );
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With automatic download on, a queued cacheable item that isn't a
                                // live stream starts downloading; otherwise a PLAYING or STREAMING
                                // mark on any row that isn't the current one of this list becomes
                                // STOPPED.
                                if( autoCache && state == CacheItem.CacheState.QUEUED ) {
                                    if( audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                                        audio.audioCacheService.download( audioItem.uri );
                                    }
                                } else if( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) &&
                                           ( !playingCurrentList || !itemIsCurrent ) ) {
                                    audio.audioCacheService.setItemState( url, CacheItem.CacheState.STOPPED );
                                    dataChanged = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves the row's
                            // state as it is.
                            if( playingCurrentList && itemIsCurrent ) {
                                if( audio.audioService.isPlaying() ) {
                                    if( audio.audioService.isStreaming() ) {
                                        audio.audioCacheService.setItemState( url, CacheItem.CacheState.STREAMING );
                                    } else {
                                        audio.audioCacheService.setItemState( url, CacheItem.CacheState.PLAYING );
                                    }
                                    dataChanged = true;
                                } else if( audio.audioService.isPaused() ) {
                                    audio.audioCacheService.setItemState( url, CacheItem.CacheState.PAUSED );
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are checked; rows that already agree
                    // with the disk are skipped with continue and don't count as a change.
                    int size = audio.playlist.size();

                    for( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem audioItem = audio.playlist.getItem( i );

                        if( audioItem != null ) {
                            String url = audioItem.uri;

                            if( audio.audioCacheService.isAvailable( url ) ) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem( url );

                                if( cacheItem.cached ) {
                                    if( useCache && audio.isCachedFilePresent( cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    audio.audioCacheService.setDownloaded( url, false );
                                } else {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( useCache && audio.isCachedFilePresent( cacheItem.fileName ) ) {
                                        audio.audioCacheService.setDownloaded( url, true );
                                    } else {
                                        audio.audioCacheService.setItemState( url, CacheItem.CacheState.NONE );
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if( audio.playlist != null ) {
                AudioCacheService service = audio.audioCacheService;
            }

            return new Boolean( dataChanged );
        } // doInBackground()

        @Override
        protected final void onCancelled() {
        } // onCancelled()

        @Override
        protected final void onPostExecute( Object result ) {
            // The rows are redrawn only when some state changed and the task wasn't cancelled.
            Boolean changed = (Boolean) result;

            if( !isCancelled() &&
                changed &&
                audio.recyclerView != null ) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute()
    } // PlaylistRefreshTask
}
