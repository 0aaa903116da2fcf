/*
 * Runs a screen that lists one playlist's audio tracks and plays them through a bound player
 * service, with a second bound service that tracks cached copies of the tracks. The playlist is
 * either built straight from resource arrays or loaded and expanded by a playlist-manager service,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into the shown list. That
 * receiver then merges the list into the player service. Player state comes back through
 * AudioServiceReceiver and drives the play and pause buttons, the seek bar, the title and the
 * blinking time label. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them in turn. Shuffle and repeat modes are persisted in shared
 * preferences, and ringtone, track-info, share and cache actions hang off each row's context menu.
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

public class Audio163779 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean initialized = true;
	protected RecyclerView playlistView; // Track list
	/**
	 * Resource id of the fallback title, resolved through TitleFormatter in onCreate while it is
	 * still -1. Share text uses it when no track text can be built.
	 */
	int defaultTitleId;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item. It is null when needRefreshAction is false, or before the options
	 * menu exists.
	 */
	private MenuItem refreshItem;
	/**
	 * True means a refresh animation was requested while refreshItem was still null, so
	 * onCreateOptionsMenu must start it once the item exists. It is also carried across recreation
	 * in the saved state.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * Whether the track list is expandable, which decides whether it is loaded, expanded and saved
	 * through the playlist manager rather than built from resources.
	 */
	private boolean playlistExpandable;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressBar;
	/**
	 * Last text passed to setTitleText. It is compared against the no_track string to decide
	 * whether the title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;
	private ImageButton playButton; // Play
	private ImageButton pauseButton; // Pause
	/**
	 * pendingType and pendingIndex hold the context-menu group and track index of a ringtone
	 * request awaiting a permission answer. -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private View trackInfoView;
	/**
	 * State of the track-info dialog. It is kept in fields so onPrepareDialog can fill the view
	 * and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheTracker cacheTracker;
	/**
	 * One Toast reused by showToast, so quick toggles replace the text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls: primary for play, pause, prev, next and the time and title text,
	 * secondary for inactive shuffle and repeat indicators. applyThemeColors replaces the
	 * constructor values.
	 */
	private int primaryColor, secondaryColor;
	private int toolbarColor; // Color used for the toolbar
	/**
	 * True while a cache-service binding is requested or connected. onStart sets it from
	 * bindService's result, so a refused bind is tried again on the next start.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound is true once the player connection is up, and serviceBinding while a bind is in
	 * flight. Together they prevent a second bind and tell onStop whether to unbind.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private PlayerType playerType;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled, shareActionEnabled;
	/**
	 * Toggles the current-time label to show a paused state. blinkVisible holds which visibility
	 * the next tick applies.
	 */
	private BlinkController blinker;
	private boolean blinkVisible;
	private final Handler handler;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none. It is consumed by the
	 * service connection or refreshAdapter, whichever can play first.
	 */
	private int autoPlayIndex;
	private int displayRotation;
	/**
	 * Requests playing track 0 once both the playlist and the service are available. It is cleared
	 * after the first attempt.
	 */
	private boolean autoPlayOnLoad;
	private boolean retained;
	/**
	 * Polls the service once a second to move the seek bar and time label. It reschedules itself
	 * only while the service reports playing, so a pause or stop ends the polling.
	 */
	private Runnable progressUpdater;
	/**
	 * Shared by all instances, since it is static, and asked by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private AudioService audioService;
	private ServiceConnection cacheConnection;
	private ServiceConnection playerConnection;
	/**
	 * URL compared by isNewMetadata before a live-stream lookup. It is volatile, so a write from
	 * another thread is seen here, and it is saved in the instance state.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * pendingItem is the track whose info is being looked up, and pendingTask is the running
	 * lookup. Both are cleared when showTrackInfo runs or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;

	/**
	 * Sets the defaults the lifecycle methods rely on and builds the callbacks used later. The
	 * Handler is created on the thread that constructs the activity, so runnables posted to it run
	 * on the UI thread.
	 */
	public Audio163779() {
		defaultTitleId = -1;
		pendingType = -1;
		pendingIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		primaryColor = -536870913;
		secondaryColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareActionEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		autoPlayIndex = -1;
		displayRotation = -1;
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentname,
					IBinder ibinder) {
				// The binder carries a reference to the service whose get() may yield null, which
				// is why later steps check audioService before use.
				audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference
						.get();
				serviceBound = true;
				updatePlaybackUi();
				// A service already paused on this list makes the time label blink straight away,
				// matching what the Paused broadcast would do.
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio163779.this.blinker != null) {
							Audio163779.this.blinker.start();
						}
					}
				}
				// Reconciles playlists. A service with no playlist receives ours. A service
				// holding the same playlist keeps its instance, which this screen and its adapter
				// then adopt, so both show one shared object with the service's current index. A
				// service playing another list is left alone.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (playlistadapter != null) {
							playlistadapter.setPlaylist(servicePlaylist);
						}
					}
					// A pending launch index wins over autoPlayOnLoad, and both requests are
					// cleared here. refreshAdapter therefore does not play the same track a second
					// time.
					if (autoPlayIndex >= 0) {
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						autoPlayOnLoad = false;
					} else if (autoPlayOnLoad) {
						playTrack(0);
						autoPlayOnLoad = false;
					}
				}
				// Icons are refreshed from the persisted modes now that the service may have
				// supplied its own.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName componentname) {
				// Only the flag is cleared. audioService keeps its last reference, so later calls
				// still reach the old object.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentname,
					IBinder ibinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference
						.get();
				cacheBound = true;
				// Selects the cache file and loads the per-screen cache data, then starts a
				// CacheSyncTask. The task needs cacheService set, so it is started only after the
				// connection delivers it.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadIfNeeded("Audio163779_cache.dat");
				cacheTask = new CacheSyncTask();
				// The task reads the playlist and both services through this back-reference from a
				// background thread.
				cacheTask.activity = Audio163779.this;
				cacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName componentname) {
				cacheBound = false;
				cacheTracker = null;
			}
		};
		// Each tick flips the current-time label between visible and invisible. Invisible
		// keeps its layout space, so the row does not jump while it blinks.
		blinker = new BlinkController(new Runnable() {
			@Override
			public final void run() {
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
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when no position is known. The bar then
					// receives -1 and the label reads 0:00, instead of formatting -1.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the view runs the next tick on the UI thread. Because this
						// line is reached only while playing, a pause ends the loop, and
						// updatePlaybackUi restarts it.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that exist, adds the URI for URL
	 * items and wraps the result in the listening_to string. For title "Song", album "B" and no
	 * artist or year the text is "Song (B)". A URL item adds " " and its URI. Returns "" for a
	 * null item or when neither title nor URI exists.
	 */
	private String buildNowPlayingText(AudioItem audioitem) {
		String result = "";
		if (audioitem != null) {
			String text = audioitem.title;
			if (text != null && text.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				// Which optional details are present.
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = (new StringBuilder()).append(text)
									.append(", ").append(year).toString();
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = (new StringBuilder()).append(text).append(", ")
									.append(year).toString();
						}
					} else if (hasYear) {
						// Year alone follows the parenthesis with no comma, so "Song" with year
						// "Y" gives "Song (Y)".
						text = (new StringBuilder()).append(text).append(year)
								.toString();
					}
					text = text + ")";
				}
				result = text;
				// Only URL items get their address appended, as local and asset tracks have no URI
				// worth sharing.
				if (audioitem.isUrl()) {
					String prefix = text;
					if (text.length() > 0) {
						prefix = text + " ";
					}
					result = prefix + audioitem.uri;
				}
			} else {
				// With no title, the URI is used as the whole text. With neither a title nor a
				// URI, the text stays empty, so callers use the default title.
				String fallback = result;
				if (audioitem.uri != null) {
					fallback = result;
					if (audioitem.uri.length() > 0) {
						fallback = audioitem.uri;
					}
				}
				result = fallback;
			}
		}
		// An empty result is returned as "" rather than wrapped, so callers can test its length
		// and substitute the default title.
		return result.length() > 0 ? getString(R.string.listening_to, new Object[] { result }) : result;
	}

	/**
	 * group is the context-menu group (1 ringtone, 2 notification, 3 alarm), and index the track index.
	 * The group doubles as the permission request code, so onRequestPermissionsResult can tell the
	 * three apart. Both pending fields stay set until the flow ends in any branch.
	 */
	private void ensureStorageAndSetRingtone(int group, int index) {
		pendingType = group;
		pendingIndex = index;
		// With write access already granted, control goes straight to setRingtone. Otherwise the
		// permission is asked for, either after a rationale dialog or directly.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String s = getString(R.string.file_save_permission_request);
				android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialoginterface, int which) {
						// Every answer except OK clears the pending request.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: 
							pendingType = -1;
							pendingIndex = -1;
							break;

						// OK asks for the permission with the stored group as request code. The
						// answer arrives in onRequestPermissionsResult, which reads pendingIndex,
						// so the pending fields are kept here.
						case DialogInterface.BUTTON_POSITIVE: 
							ActivityCompat.requestPermissions(
									Audio163779.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingType);
							break;

						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				// The same click listener handles both buttons, which is why its switch is on the
				// button id.
				showConfirmDialog(s, onclicklistener, oncancellistener);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								group);
			}
		} else {
			// Maps menu group to ringtone type: 1 to 1, 2 to 2, 3 to 4, the types
			// getRingtoneTypeLabel accepts. Any other group does nothing but still clears the
			// pending fields.
			switch (group) {
			default:
				break;

			case 1:
				setRingtone(index, 1);
				break;

			case 2:
				setRingtone(index, 2);
				break;

			case 3:
				setRingtone(index, 4);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is the maximum age passed to the playlist manager. The result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Sends a LOAD request for the saved playlist file to the playlist-manager service. A
		// maxAgeMillis of 0 is what onCreate passes while restoring track info.
		Intent intent = new Intent(
				"com.zenreVex.persibantheme.Audio163779.PlaylistManager.action.LOAD",
				null, this, Audio163779_PlaylistManager.class);
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
				"Audio163779_playlist.json");
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from a lookup result and opens the info dialog. The work is
	 * posted to handler so dialog and fields change on the UI thread whatever thread calls in.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
		// The lookup is over, so onSaveInstanceState no longer saves a pending item that would
		// restart it after recreation.
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcast;
					// Dismisses and drops the "getting track info" progress dialog before showing
					// the result.
					removeDialog(3);
					// A missing or empty result shows only the item title and leaves the stream
					// section empty, so onPrepareDialog hides it.
					if (loadResult == null || loadResult == LoadResult.empty()) {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						String title = audioItem.title;
						// A non-empty stream title is shown under the item title after a blank
						// line, for example "Radio", blank line, "Now song".
						if (loadResult.getStreamTitle().length() > 0) {
							trackInfoTitle = title + newline + newline + loadResult.getStreamTitle();
						} else {
							trackInfoTitle = title;
						}
						// One line each for online or offline status, current and unique
						// listeners, peak, maximum listeners and bitrate. Any non-zero status
						// counts as online.
						shoutcast = getString(
								loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
								getString(R.string.metadata_current_listeners, 
										new Object[] { Integer.valueOf(loadResult.currentListeners),
										Integer.valueOf(loadResult.uniqueListeners) }) + newline + 
										getString(R.string.metadata_peak_listeners, 
												new Object[] { Integer.valueOf(loadResult.peakListeners) }) + newline + 
												getString(R.string.metadata_max_listeners,
														new Object[] { Integer.valueOf(loadResult.maxListeners) }) + newline + 
												getString(R.string.metadata_bitrate, 
														new Object[] { Integer.valueOf(loadResult.bitrate) });
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(2);
					isNewMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, updates the icon,
	 * persists the mode and shows an optional toast. Choosing SHUFFLE reshuffles the order each
	 * time it is applied.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				// The local list was just shuffled above. The service's copy is shuffled again
				// only when it is another list, so a shared list is not shuffled twice.
				boolean shuffleRequired = true;
				if (playlist != null) {
					shuffleRequired = !servicePlaylist.equals(playlist);
				}
				if (shuffleRequired) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shufflemode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				// Stored by enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				// commit writes synchronously, so the value is on disk when this method returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
			return;
		} else {
			return;
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and tints it primary. Every other mode sets
	 * the shuffle drawable and tints it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton == null) {
			return;
		}
		switch (shufflemode) {
		case SHUFFLE:
			imagebutton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		case SEQUENTIAL:
			imagebutton
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imagebutton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		default:
			imagebutton
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imagebutton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS are tinted primary
	 * while OFF is tinted secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview == null) {
			return;
		}
		switch (repeatmode) {
		case OFF:
			imageview
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			imageview
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			imageview
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			// The second setColorFilter call replaces the first filter, so primaryColor is the
			// tint that shows.
			int i = ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary);
			imageview.setColorFilter(i);
			imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		default:
			imageview
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies a repeat mode to the service and local list, updates the icon, persists REPEAT_MODE
	 * by enum name and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
			return;
		} else {
			return;
		}
	}

	/**
	 * Cancel and OK share one click listener, while back or a touch outside reports to the
	 * separate cancel listener. Callers clear their pending state in both places.
	 */
	private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
		(new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
				.setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Pause shows only when the caller says playing and the service plays this playlist. Otherwise
	 * play shows. The hidden one is GONE, so only one of the two buttons takes space.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = isPlayingThisPlaylist();
		playing = playing && playingThisPlaylist;
		// The button is looked up lazily, once found it is kept in the field.
		if ((playButton == null)) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ((pauseButton == null)) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the service's cache path for that name.
	 */
	private boolean isCachedFileAvailable(String s) {
		return cacheService != null && s != null && s.length() > 0
				&& new File(cacheService.getCachePath(s)).exists();
	}

	/**
	 * null is never new. A non-null URL counts as new when it differs from lastBadStreamUrl,
	 * including when that is still null.
	 */
	private boolean isNewMetadata(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Asks the user to let the app change system settings, which setting a ringtone needs. OK
	 * opens the system settings screen for this package with request code 50. onActivityResult
	 * then resumes with the stored pending type and index, which is why they are not cleared here.
	 */
	private void requestWriteSettingsPermission(int group, int index) {
		pendingType = group;
		pendingIndex = index;
		String s = getString(R.string.write_settings_permission_request);
		android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialoginterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: 
					pendingType = -1;
					pendingIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri
							.parse("package:com.zenreVex.persibantheme"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(s, onclicklistener, oncancellistener);
	}

	/**
	 * Hands a freshly loaded list to the player service while keeping the playing position. With
	 * no service or no list it does nothing. A service playing an unrelated list is left
	 * untouched. Otherwise the loaded list takes the service's current index and playback state
	 * before replacing the service's list.
	 */
	private void mergePlaylist(Playlist loaded) {
		if (audioService == null) {
			return;
		}
		if (loaded == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSamePlaylist(loaded)) {
					return;
				}
				// The service's own index is used when it still points at the item being played.
				// If not, the playing item is searched in the loaded list first by identity and
				// then by URI. For example, an item playing at index 3 of the old copy and found
				// at 3 in the new list makes 3 current.
				int i = servicePlaylist.getCurrentIndex();
				if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						i = loaded.indexOf(playingItem);
						if (i == -1) {
							i = loaded.indexOfUri(playingItem.uri);
						}
					} else {
						i = -1;
					}
				}
				// An index of -1 or one outside the loaded list leaves the loaded list's own
				// current index as it is.
				if (loaded.isValidIndex(i)) {
					loaded.setCurrentIndex(i);
				}
			}
			loaded.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(loaded);
		audioService.startPosition = 0;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
				return;
			}
		}
	}

	/**
	 * Sends the chosen track to SetRingtoneService as ringtone type 1, 2 or 4. It stops with a
	 * toast when external storage is not mounted, there is no playlist or item, the item is a live
	 * stream, or a phone ringtone is asked for on a device without a phone radio.
	 */
	private void setRingtone(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(index)) {
					audioitem = playlist.getItem(index);
				}
				if (audioitem != null) {
					// Live streams have no file to install, so they are refused before the service
					// is started.
					if (audioitem.type.isLiveStream()) {
						Toast toast2 = Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												new Object[] { getRingtoneTypeLabel(type) }),
										Toast.LENGTH_LONG);
						toast2.show();
						return;
					}
					if (!hasPhoneService() && type == 1) {
						Toast toast1 = Toast
								.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG);
						toast1.show();
						return;
					}
					// The service receives the item, the playlist's folder and the type, and
					// reports back by broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM",
							audioitem);
					intent.putExtra(
							"com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast toast = Toast
							.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
					toast.show();
					return;
				}
			} else {
				Toast toast3 = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast3.show();
			}
			return;
		} else {
			Toast toast4 = Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							new Object[] { getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG);
			toast4.show();
			return;
		}
	}

	/**
	 * Both time setters look the label up lazily, so calls before the layout is ready are ignored.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Resolves the control colors and applies them. An argument of -1 takes the primary text color
	 * of the toolbar theme, and any other value is used as is. The secondary color comes from the
	 * same theme with primaryColor as its fallback, or equals primaryColor when the theme
	 * attribute does not resolve.
	 */
	private void applyThemeColors(int i) {
		if (i == -1) {
			int k = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (k != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, k));
			}
		} else {
			primaryColor = i;
		}
		secondaryColor = primaryColor;
		int l = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (l != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, l), primaryColor);
		}
		// Each view is looked up and tinted only if present, so partial layouts are handled.
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(primaryColor);
		}
		TextView textview1 = (TextView) findViewById(R.id.time_current);
		if (textview1 != null) {
			textview1.setTextColor(primaryColor);
		}
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null) {
			imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null) {
			imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null) {
			imageview.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			imageview.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textview2 = (TextView) findViewById(R.id.time_total);
		if (textview2 != null) {
			textview2.setTextColor(primaryColor);
		}
	}

	/**
	 * Plays track i. The local index is moved first, then the adapter's item is checked, and only
	 * with an item and a service is the list handed over and PLAY sent. playlistView must already
	 * exist, which onCreate ensures.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView
				.getAdapter();
		AudioItem audioitem = null;
		if (playlistadapter != null) {
			audioitem = (AudioItem) playlistadapter.getItem(i);
		}
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// The play intent goes to the service's own class and action and carries the track
			// index.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", i);
			startService(intent);
			// Dropping the cached title view forces setTitleText to look it up again on the next
			// update.
			titleView = null;
			// If the connection is not up yet, binding creates the service. The
			// connection callback then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Yields "audio_event", the lowercased word followed by "_event".
	 */
	private static String getEventPrefix() {
		return (new StringBuilder())
				.append("Audio".toLowerCase())
				.append("_event").toString();
	}

	/**
	 * Accepts only types 1, 2 and 4. Any other value, for example 3, throws
	 * IllegalArgumentException, so callers must map menu groups first.
	 */
	private String getRingtoneTypeLabel(int type) {
		int labelId;
		switch (type) {
		default:
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

		case 1:
			labelId = R.string.ringtone;
			break;

		case 2:
			labelId = R.string.notification_sound;
			break;

		case 4:
			labelId = R.string.alarm_sound;
			break;
		}
		return getString(labelId);
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and later checks still
	 * see the latest text.
	 */
	private void setTitleText(String s) {
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from resource arrays and save it afterwards. A
	 * template playlist with key, policy, modes and owner is published to the manager before the
	 * service starts. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.zenreVex.persibantheme.Audio163779.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio163779_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.storageKey = "Audio163779/playlist_635257_417767_163779";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio163779_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio163779_track_files);
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio163779_track_titles);
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio163779_track_descriptions);
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio163779_track_types);
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
				"Audio163779_playlist.json");
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Installs the current list in the RecyclerView, creating the adapter the first time and
	 * swapping its list afterwards. It then restores the saved scroll row and consumes any pending
	 * auto-play request.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio163779));
		} else {
			PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView
					.getAdapter();
			if (playlistadapter != null) {
				playlistadapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			// Scroll position saved by savePlaybackState under listIndex, defaulting to the first
			// row.
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play fires only when the service is stopped, or paused on a different
			// playlist. Either request is consumed whether or not it fired.
			if (autoPlayIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				// Auto-play fires when the service is stopped, or paused on another list. It does
				// not interrupt playback that is running.
				if (audioService.isStopped()|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoPlayOnLoad) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}

			autoPlayOnLoad = false;
		}
	}

	/**
	 * App-wide preferences for shuffle and repeat, separate from the activity's own getPreferences
	 * file that holds scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.zenreVex.persibantheme.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When preferences exist the stored name is used, with OFF as default, so the fallbacks below
	 * run only without preferences. valueOf throws IllegalArgumentException for a stored name that
	 * is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedpreferences = getPrefs();
		Playlist.RepeatMode repeatmode = null;
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatmode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sharedpreferences = getPrefs();
		Playlist.ShuffleMode shufflemode = null;
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shufflemode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shufflemode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is, along with the list's playback state
	 * and current index. Does nothing before onCreate has created the layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int i = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (i == -1) {
			i = 0;
		}
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				editor.putInt("listIndex", i);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist by isSamePlaylist, whether it is playing,
	 * paused or stopped. False without a service or a local list.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		Playlist playlist1 = audioService.getPlaylist();
		return playlist.isSamePlaylist(playlist1);
	}

	/**
	 * Before API 23 the permission is granted at install, so no runtime check exists.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Assumes phone service when no TelephonyManager is available. PHONE_TYPE_NONE means the
	 * device has no phone radio.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonymanager != null)
			hasPhone = telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * With the menu item present it expands the action view and marks nothing pending. Without it,
	 * refreshSpinning becomes true so onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean flag = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		if (refreshItem != null) {
			flag = false;
		}
		refreshSpinning = flag;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. Without a service on
	 * this list it resets everything to 0:00 and no_track. Otherwise it sets max and position from
	 * the prepared player, starts progress polling while playing and reattaches the seek listener.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call, since onStop clears the field.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		progressBar.setEnabled(true);
		if (audioService.isPrepared()) {
			int i = audioService.getDuration();
			progressBar.setMax(i);
			// The service's text replaces the title only when none is set or it still reads
			// no_track. An error or status message therefore stays in place.
			if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			String currentTime = "0:00";
			if (position != -1) {
				progressBar.setProgress(position);
				currentTime = TimeFormat.format(position);
			} else {
				progressBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTimeText(currentTime);
			int duration = audioService.getDuration();
			String totalTime = "0:00";
			if (duration != -1) {
				totalTime = TimeFormat.format(duration);
			} else {
				totalTime = "0:00";
			}
			setTotalTimeText(totalTime);
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			progressBar.setProgress(0);
		}
		progressBar
				.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress,
							boolean fromUser) {
						// Only user drags seek. Drags while another list plays just move the
						// label.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Publishes the current list to the manager before starting SAVE. The result arrives as
	 * PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.zenreVex.persibantheme.Audio163779.PlaylistManager.action.SAVE",
				null, this, Audio163779_PlaylistManager.class);
		intent.putExtra(
				"com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
				"Audio163779_playlist.json");
		Audio163779_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and forces the label visible, so it never stays hidden after blinking.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int i) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for row i. The item id carries the track index and the group
	 * selects the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
	 * entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
		if (playlist == null || !playlist.isValidIndex(i)) {
			return;
		}
		AudioItem audioitem = playlist.getItem(i);
		if (audioitem != null) {
			contextmenu.setHeaderTitle(audioitem.title);
			contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
		} else {
			contextmenu
					.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			contextmenu.add(1, i, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextmenu.add(2, i, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextmenu.add(3, i, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextmenu.add(4, i, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163779_activity_title);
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
		// Class names read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		// Code 50 is the write-settings request. Access granted moves on to the storage step for
		// the stored request. Refusal drops it. The result code is not read, since
		// canWriteSettings checks the actual access.
		if (i == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					ensureStorageAndSetRingtone(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player controls by view id. Play, pause and stop need a connected service and
	 * do nothing before it connects.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this list to the service and starts its current index with player
				// type 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
				intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// With the service on this list, prev and next are forwarded to it. Otherwise only the
			// local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				return;
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				return;
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatmode = getRepeatMode();
			switch (repeatmode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				return;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				return;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				return;

			default:
				return;
			}
		}
	}

	/**
	 * The item id is the track index, and -1 is passed to the superclass. The group selects the
	 * action and matches the ids used in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int index = menuitem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuitem);
		}
		int group = menuitem.getGroupId();
		// Track info stores the item and opens the progress dialog. onPrepareDialog starts the
		// lookup for pendingItem.
		if (group == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		AudioItem audioitem;
		switch (group) {
		// Ringtone, notification and alarm each check write-settings access first, then storage. A
		// disabled option breaks out and still returns true at the end.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetRingtone(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetRingtone(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetRingtone(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					audioitem = playlist.getItem(index);
					if (audioitem != null) {
						String text = buildNowPlayingText(audioitem);
						// An empty text gets the default title in its place, so the share intent
						// is never sent empty.
						if (text.length() == 0)
							text = getString(
									R.string.listening_to,
									new Object[] { TitleFormatter
											.format(
													this,
													defaultTitleId) });
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;

		// Group 11 downloads the track to the cache and plays it when done, through a
		// PendingIntent that targets the PLAY action with index, list id, manager prefix and
		// title.
		case 11:
			if (playlist != null) {
				audioitem = playlist.getItem(index);
				if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next(). This
					// keeps the play intent and the load intent from being treated as the same
					// PendingIntent.
					int requestCode = IdGenerator.next();
					String title = audioitem.title;
					Intent playIntent = new Intent("com.zenreVex.persibantheme.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_ID",
								playlist.id);
					}
					playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX",
							Audio163779_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.zenreVex.persibantheme.extra.TITLE", title);
					}
					Intent loadIntent = Audio163779_PlaylistManager.createLoadIntent(this,
							"Audio163779_playlist.json");
					// The nested PendingIntent lets the player reload this screen's saved playlist
					// file.
					playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						// The bound cache service is called directly. Without it, a DOWNLOAD
						// intent starts the cache service with autoplay set.
						if (cacheService != null) {
							cacheService.download(audioitem.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI",
									audioitem.uri);
							downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT",
									service);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;

		// Group 12 downloads without playing, through the bound service when present.
		case 12:
			if (playlist != null) {
				audioitem = playlist.getItem(index);
				if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioitem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", audioitem.uri);
					downloadIntent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;

		case 13:
			if (playlist != null && cacheService != null) {
				audioitem = playlist.getItem(index);
				if (audioitem != null) {
					cacheService.cancelDownload(audioitem.uri);
					return true;
				}
			}
			return true;

		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:
			playTrack(index);
			getEventPrefix();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause and stop act only when the chosen row is the current track of the list the
			// service holds.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			return true;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(stopIntent);
				return true;
			}
			return true;

		case 18:
			// Rewind seeks the player to 0 when the row is playing, and in every case with a cache
			// service its saved progress is set to 0. The rows are redrawn only when something was
			// reset.
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;

		// Deletes the cached file directly or through a DELETE intent when the cache service is
		// not bound.
		case 19:
			if (playlist != null) {
				audioitem = playlist.getItem(index);
				if (audioitem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioitem.uri);
						return true;
					}
					Intent intent = new Intent(
							"com.zenreVex.persibantheme.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", audioitem.uri);
					startService(intent);
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuitem);
		}
		return true;
	}

	/**
	 * Builds the screen: inflates the player controls, wires the buttons, sets up the track list,
	 * restores saved state, then either loads the expandable list through the manager or builds a
	 * fixed list at once.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio163779_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// later looks up.
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if (view == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if ((playButton == null)) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if ((pauseButton == null)) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler view is assumed to exist. playTrack and updatePlaybackUi dereference it
		// without checks.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultTitleId == -1) {
			defaultTitleId = TitleFormatter.getDefaultTitleId(this);
		}
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			// A restored dialog or a pending lookup makes restoringTrackInfo true, which later
			// allows a saved playlist of any age.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadStreamUrl = bundle.getString("LastBad7Html");
			AudioItem audioitem = (AudioItem) bundle
					.getParcelable("GettingTrackInfo");
			pendingItem = audioitem;
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A launch may ask for a track to play once the list and service are ready.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;
		// Unless the manager is loading or expanding, isExpandable tells whether the playlist is.
		// Expandable lists are loaded from the saved file with a 24 h maximum age (86,400,000 ms).
		// The age drops to 0 when a track-info dialog or a pending lookup is being restored.
		if (!Audio163779_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio163779_track_types,
					R.array.Audio163779_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = AlarmManager.INTERVAL_DAY;
				boolean anyAge = false;
				if (showingTrackInfo) {
					anyAge = true;
				} else if (restoringTrackInfo) {
					anyAge = true;
				}
				if (anyAge) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed list is built from the four resource arrays and shown immediately, with
				// no broadcast round trip.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.storageKey = "Audio163779/playlist_635257_417767_163779";
				Playlist.PlaylistBuilder resourceBuilder = expander.fromResources(this, R.array.Audio163779_track_files,
						R.array.Audio163779_track_titles,
						R.array.Audio163779_track_descriptions,
						R.array.Audio163779_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy its broadcast will supply the list. Only a fresh start
			// recomputes expandability, and a running expansion restarts the spinner.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio163779_track_types,
						R.array.Audio163779_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio163779_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(
				R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes colors from the theme until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the cancellable "getting track info" spinner and dialog 2 the track-info view.
	 * Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
		case 3: 
			ProgressDialog progressdialog = new ProgressDialog(this);
			String s = getString(R.string.getting_track_info);
			progressdialog.setMessage(s);
			progressdialog.setIndeterminate(true);

			android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// Cancelling stops the running lookup and clears the pending item, so it is
					// not restarted after recreation.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			};

			progressdialog.setOnCancelListener(oncancellistener);

			return progressdialog;

		case 2:
			LayoutInflater layoutinflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = layoutinflater.inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialoginterface, int k1) {
							// Both OK and cancel mark the dialog closed, so it is not reopened
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								DialogInterface dialoginterface) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		Dialog dialog = super.onCreateDialog(i);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action shows in the toolbar at all times.
		if (shareActionEnabled) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuitem != null) {
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists. A spin requested earlier starts now
		// that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled, and the service reference dropped, so no callback reaches
		// this instance afterwards.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blinking stops with the screen; a new one starts its own.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		boolean handled;
		switch (i) {
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Saves scroll and state first, then asks the manager to rebuild the list.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.share:
			String text = "";
			// Sharing prefers the service's now-playing text, skipping no_track, plus the playing
			// URL. Otherwise it builds text from the local current item, and with nothing at all
			// it uses the default title.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, new Object[] { nowPlaying });
				}
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.isUrl()) {
					String prefix = text;
					if (text.length() > 0) {
						prefix = text + " ";
					}
					text = prefix + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildNowPlayingText(currentItem);
			}
			String shareText = text;
			if (text.length() == 0) {
				shareText = getString(R.string.listening_to, new Object[] { TitleFormatter.format(this, defaultTitleId) });
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			// Shuffle items change the mode but report not handled, so the superclass also sees
			// them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so scroll position and player state are on disk before the screen
		// can be killed.
		savePlaybackState();
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Each optional section hides its heading, divider line and text together (GONE)
		// when the value is null or empty.
		if (i == 2) {
			// Fills the track-info view from the fields. A missing title shows the
			// track_has_no_title string.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						String title;
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if ((scrollview != null)) {
								// The scroll is posted so it runs after the new text is laid out.
								// Run at once, the offset could exceed the content height.
								scrollview.post(new Runnable() {
									@Override
									public final void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

			}
		} else if (i == 3) {
			// Starts the lookup for the track stored by onContextItemSelected: stream info for
			// live streams, asset metadata for bundled files and metadata loading for other URIs.
			// Results reach showTrackInfo through the callbacks.
			AudioItem audioitem = pendingItem;
			if (audioitem != null) {
				if (audioitem.type.isLiveStream()) {
					// Live streams are queried only when their URL differs from lastBadStreamUrl. A
					// repeated URL shows the dialog with no stream details.
					if (isNewMetadata(audioitem.uri)) {
						pendingItem = audioitem;
						StreamInfoCallback streaminfocallback = new StreamInfoCallback(
								this, audioitem);
						StreamInfoTask streaminfotask = new StreamInfoTask(
								streaminfocallback);
						pendingTask = streaminfotask;
						String uris[] = new String[1];
						uris[0] = audioitem.uri;
						streaminfotask.execute(uris);
					} else {
						LoadResult loadresult = LoadResult.empty();
						showTrackInfo(audioitem, loadresult);
					}
				} else {
					pendingItem = audioitem;
					MetadataInfoCallback metadatainfocallback = new MetadataInfoCallback(
							this, audioitem);
					if (audioitem.isAsset()) {
						AssetInfoTask assetinfotask = new AssetInfoTask(
								metadatainfocallback);
						pendingTask = assetinfotask;
						try {
							String path = audioitem.uri;
							// A screen recreated while looking up has no playlist until it loads;
							// the folder is then its key.
							String folder = playlist != null ? playlist.folder : "Audio163779/playlist_635257_417767_163779";
							// Asset paths are joined to the folder, so folder "F" and URI "a.mp3"
							// open "F/a.mp3". An empty folder leaves the URI as the path.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor files[] = new AssetFileDescriptor[1];
							files[0] = getAssets().openFd(path);
							assetinfotask.execute(files);
						} catch (IOException ioexception) {
							// A missing asset clears the pending lookup and posts an error
							// runnable rather than leaving the spinner open.
							ioexception.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, audioitem));
								return;
							}
						}
					} else {
						MetadataLoadTask metadataloadtask = new MetadataLoadTask(
								metadatainfocallback);
						pendingTask = metadataloadtask;
						String uris[] = new String[1];
						uris[0] = audioitem.uri;
						metadataloadtask.execute(uris);
					}
				}
			} else {
				// With nothing to look up, a runnable is posted to deal with the open progress
				// dialog.
				if (handler != null) {
					handler.post(new NoPendingItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the persisted modes. Any repeat
		// mode other than ONE_TRACK and ALL_TRACKS checks off.
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				int checkedId;
				
				if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_off;
				} else {
					checkedId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = submenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int checkedId;
				MenuItem checkedItem;
				Playlist.RepeatMode repeatmode = getRepeatMode();
				switch (repeatmode) {
				default:
					checkedId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				}
				checkedItem = repeatMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group passed to ensureStorageAndSetRingtone, and is turned back
	 * into ringtone types 1, 2 and 4. The pending
	 * index is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		boolean granted = true;
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		case 1:
			// Only a granted first result counts. An empty result array, as from an interrupted
			// request, counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
			if (granted) {
				setRingtone(pendingIndex, 4);
			}
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list refreshes it: an expanded list is expanded again, a
		// saved list is reloaded if under a day old, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio163779_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change. onPause resets the
		// flag.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saving the item being looked up lets onCreate restore it and onPrepareDialog restart the
		// lookup.
		if (pendingItem != null) {
			AudioItem audioitem = pendingItem;
			bundle.putParcelable("GettingTrackInfo", audioitem);
		}
		bundle.putString("LastBad7Html", lastBadStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// offset is written and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					int i = view.getScrollY();
					trackInfoScrollY = i;
					int j = trackInfoScrollY;
					bundle.putInt("TrackInfoScrollY", j);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the player and cache services and registers the three local
	 * receivers, each only once. It then draws the controls from whatever service state is already
	 * known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while one is in progress. Binding creates the service
		// if needed.
		if (!serviceBound && !serviceBinding) {
			// The START intent both binds and, with BIND_AUTO_CREATE, creates the player service
			// when needed.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.zenreVex.persibantheme.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.zenreVex.persibantheme.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.zenreVex.persibantheme.broadcast.ERROR");
			intentfilter
					.addCategory("android.intent.category.DEFAULT");
			// Receivers are created only when the field is null. onStop nulls them, so each start
			// registers exactly one of each.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
								intentfilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.zenreVex.persibantheme.SetRingtoneService.ERROR");
			ringtoneFilter
					.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
								ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.ERROR");
			playlistFilter
					.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
								playlistFilter);
			}
		}
		// Run before the connection arrives this shows the reset state, and onServiceConnected
		// repeats it with real data.
		updatePlaybackUi();
	}

	/**
	 * Tears down in reverse of onStart and saves an expandable playlist unless saving or expanding.
	 * titleView and progressBar are cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio163779_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			// The cache task is cancelled so its loop stops before the services it reads are
			// unbound.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in flight, since bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * i is the toolbar color, applied to the controls bar unless -1. j goes to applyThemeColors,
	 * where -1 means the theme's colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		if (i != -1) {
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache records with files on disk and with the player, off the UI thread, and
	 * redraws the list when anything changed. A cached record is kept only while caching is on and
	 * its file exists. A downloaded but uncached record is restored when its file exists and
	 * cleared otherwise. With the service known, queued items are also auto-downloaded and play
	 * states are moved to the current item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio163779 activity;

		@Override
		protected final Object doInBackground(Object aobj[]) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list the comparison is against an empty item,
					// so no row counts as current.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i = activity.playlist.size();
					// The loop checks isCancelled on each row, so onStop stops it mid-list.
					for (int j = 0; j < i && !isCancelled(); ++j) {
						AudioItem audioItem = activity.playlist.getItem(j);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes STREAMING or PLAYING while playing, or PAUSED
							// when paused. A stopped current row keeps its state and skips the
							// change flag.
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}

				} else {
					// Without the player service only file reconciliation runs, and play states
					// are left as they are.
					int i = activity.playlist.size();
					for (int l = 0; l < i && !isCancelled(); ++l) {
						AudioItem audioItem = activity.playlist.getItem(l);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}

				}
			} else if (activity.playlist != null) {
				AudioCacheService audiocacheservice = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// A cancelled task skips the redraw, as the activity may be stopping.
			if (isCancelled()) {
				return;
			}
			if (changed.booleanValue() && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET"
					.equals(action)) { 
				"com.zenreVex.persibantheme.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded list replaces the local one and
	 * is merged into the service. A failed load falls back to expanding from resources. An
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isLoaded = "com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean handOver = true;

			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist current;
			if (isLoaded) {
				// Decides whether the loaded playlist may replace the service's. The list is
				// handed over only when the service is bound and either holds no playlist or holds
				// this same one. With the service unbound, handOver is false, so the later setPlaylist call
				// on audioService is never reached.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					handOver = false;
				}

				// The persisted modes override whatever modes the loaded list carried.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// getCurrentPlaylist can return null, when no load or expand has succeeded yet.
				// In that case the current list, adapter and icons stay as they are.
				current = Audio163779_PlaylistManager.getCurrentPlaylist();

				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merged into the service before the adapter is refreshed, so the adapter
					// shows the carried-over current index.
					mergePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back at once through the manager.
					savePlaylist();
					if(handOver) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// A paused player on this list restarts the blinking, as after a fresh
					// connection.
					if(audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}

			} else if("com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources, which answers with
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if("com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					handOver = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				current = Audio163779_PlaylistManager.getCurrentPlaylist();

				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(handOver) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no list came back, so it does not spin forever.
				stopRefreshAnimation();
			} 
			else if (!"com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zenreVex.persibantheme.Audio163779.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status changes anything, by stopping the spinner. Saving
				// and loading errors are ignored.
				String status = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			} 
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }    
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls. Every broadcast is ignored while
     * the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = null;
                // The STATE extra must hold a PlaybackState name. A missing or unknown name makes
                // valueOf throw.
                state  = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.zenreVex.persibantheme.extra.STATE"));
                intent.getIntExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE", 0);

                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets bar and time and stops blinking. The title is blanked
                        // unless it already reads no_track.
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        {
                            // Playing refreshes everything, then forces the pause button and a
                            // steady label.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the pause button with the
                        // position reset to 0:00.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since they show per-track play state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } 
            else if ("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not found, as after onStop.
                if (progressBar != null) {
                    int progressPosition = intent.getIntExtra("com.zenreVex.persibantheme.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progressPosition);
                    setCurrentTimeText(TimeFormat.format(progressPosition));
                }
            }
            else if ("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped player blanks the title instead of showing
                // stale text, unless it already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    AudioService.PlaybackState playbackstate = null;
                    if (audioService != null) {
                        playbackstate = audioService.getPlaybackState();
                    }
                    if (playbackstate == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zenreVex.persibantheme.broadcast.ERROR".equals(action)) {
                // Errors replace the title text and stay until updatePlaybackUi or another
                // broadcast sets new text.
                String errormessage = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
                if (errormessage != null) {
                    setTitleText(errormessage);
                }
            }
        }
    }

}
