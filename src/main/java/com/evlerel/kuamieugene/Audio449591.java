/*
 * Runs the audio player screen: it lists the playlist's tracks in a RecyclerView and drives
 * playback by binding to AudioService and sending it action intents, while AudioCacheService
 * tracks downloaded copies of the tracks. The playlist is either built directly from resource
 * arrays or, when Playlist.isExpandable says so, obtained from the PlaylistManager service, whose
 * LOADED and EXPANDED broadcasts hand back a playlist that syncServicePlaylist and updateAdapter
 * install. Binding, receiver registration and the CacheSyncTask start in onStart and are torn down
 * in onStop. Pending auto-play runs in onServiceConnected or updateAdapter, whichever first sees
 * both a playlist and a connected service. Shuffle and repeat modes are stored in one named
 * preferences file and pushed into the activity's playlist and the service. Ringtone actions from
 * the context menu pass the write-settings screen and then the storage permission, carrying the
 * chosen track through pendingPermissionCode and pendingPosition.
 */
package com.evlerel.kuamieugene;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.util.ArrayList;

// Music player screen: shows the playlist and controls playback through AudioService.
// The playlist is either built from resource arrays or handled by the PlaylistManager service.
public class Audio449591 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * Index of this activity's class name in the activity_000_classes array, found in onCreate; -1
     * means it was not found. Share actions pass it to ActivityTitles.get when no track text is
     * available.
     */
    int classIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * newer title may replace it.
     */
    private String statusText;
    /**
     * Vibrant swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Carries the in-app broadcasts; the three receivers below are registered on it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one cache sync per start: startCacheSync creates a task only while this is null, and
     * only onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved and restored across recreation and reset to
     * 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text; it is empty for files, which hides that section in
     * onPrepareDialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as GettingTrackInfo
     * so a recreated activity knows a request was under way, and cleared once results arrive or
     * the request is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata request, if any; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last stream whose metadata came back null; differsFromLastBad makes later info
     * requests for that stream skip the fetch. Declared volatile, so a write is seen by other
     * threads.
     */
    volatile String lastBadUrl;

    /**
     * Context menu group waiting on a permission step (1 ringtone, 2 notification sound, 3 alarm
     * sound); -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Track position for the pending action, paired with pendingPermissionCode; the two are always
     * reset together to -1.
     */
    private int pendingPosition = -1;

    /**
     * True when the playlist is managed by the PlaylistManager service and its JSON file rather
     * than built from resource arrays. Saved as PlaylistIsExpandable and read again in onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and the service are available; onCreate sets
     * it to false.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;

    /**
     * Playlist shown by the adapter. It may be replaced by the service's own object in
     * onServiceConnected or by a manager result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one NavigationHelper is shared by every instance of this screen;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Refresh action from the options menu; null before the menu is created and whenever the
     * refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment track info is shown until the dialog's OK button or a cancel clears it;
     * onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Service instance taken from the binder; it stays null until the first onServiceConnected,
     * and uses check it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheReceiverHolder;

    /**
     * Looked up again in each refreshPlaybackUi and dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Accent color for play, pause, next, previous, the title and the time labels; overwritten by
     * applyToolbarColors.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons in their inactive state; derived from the toolbar
     * theme in applyToolbarColors.
     */
    private int tintColor = 0xdfffffff;

    /**
     * serviceBinding is set once bindService has been issued; together with serviceBound it keeps
     * onStart from binding twice. onStop unbinds and clears both, whether or not a connection was
     * made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and the matching cases in
     * onContextItemSelected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true the share action stays in the options menu and is always shown in the bar;
     * otherwise it is removed.
     */
    private boolean showShareMenu = true;
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track requested by the launching intent's AutoPlayTrack extra, -1 for none.
     * onServiceConnected or updateAdapter, whichever first sees both playlist and service, handles
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; onServiceConnected aligns the activity's and the service's
     * playlists and then runs any queued auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a LocalBinder holding the service in serviceRef; the steps below test
            // audioService for null before using it.
            LocalBinder localBinder = (LocalBinder) iBinder;
            Audio449591.this.audioService = (AudioService) localBinder.serviceRef.get();
            Audio449591.this.serviceBound = true;

            // Draws the seek bar, times and title from the now available service before the
            // playlist is touched.
            Audio449591.this.refreshPlaybackUi();

            // A service paused on this playlist restarts the blinking time label, for example
            // after the screen was recreated.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.State.Paused) {
                startBlink();
            }

            if (Audio449591.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces the activity's object,
                // so both sides share one instance and its current index; a non-matching one is
                // left alone and ours is not handed over. An empty or missing service playlist
                // receives the activity's playlist instead.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio449591.this.playlist.matches(playlist)) {
                        Audio449591.this.playlist = playlist;
                        // Each handover sets playerType to 0 and turns service auto-play off;
                        // playback here starts only through playTrack below.
                        Audio449591.this.audioService.playerType = 0;
                        Audio449591.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio449591.this.playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track wins over the generic auto-play flag, and the flags are
                // cleared so this runs once. With no playlist yet none of this runs, and the flags
                // stay for updateAdapter.
                if (autoPlayTrack >= 0) {
                    Audio449591.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio449591.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences, not the modes of the service playlist.
            Audio449591.this.updateShuffleIcon(Audio449591.this.getShuffleMode());
            Audio449591.this.updateRepeatIcon(Audio449591.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // serviceBinding is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the cache at the shared file, merges
     * this activity's own cache file and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder localBinder = (LocalBinder) iBinder;
            Audio449591.this.audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
            Audio449591.this.cacheServiceBound = true;

            AudioCacheService audioCacheService = Audio449591.this.audioCacheService;
            String sharedFilename = "audio_cache.dat";
            if (sharedFilename.length() > 0) {
                // Three cases for the shared file: with no cache loaded it is selected with false;
                // with a cache and no current file name it is selected with true; with a cache
                // under another name, that cache is registered and saved under its own name first,
                // then the shared file is selected with false. Nothing changes when the shared
                // file is already current.
                if (audioCacheService.cache != null) {
                    if (!sharedFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(sharedFilename, true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(sharedFilename, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(sharedFilename, false);
                }
            }
            // The activity file is merged only when isNotFound returns false for it and it is not
            // already the current file; AudioCacheLoader receives it with MERGE_AND_DELETE set to
            // true.
            String activityFilename = "Audio449591_cache.dat";
            if (activityFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityFilename)
                    && !activityFilename.equals(audioCacheService.currentFilename)) {
                // Merge the activity's own cache file into the shared cache
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.evlerel.kuamieugene.extra.FILENAME", "Audio449591_cache.dat");
                intent.putExtra("com.evlerel.kuamieugene.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // updateAdapter also calls startCacheSync, so whichever of the two runs once both the
            // cache service and the playlist exist starts the single sync task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Both are cleared so onStart binds again and no stale holder remains.
            cacheServiceBound = false;
            cacheReceiverHolder = null;
        }
    };

    /**
     * Set from bindService's return value in onStart and to true on connect; onStop unbinds only
     * when it is set.
     */
    private boolean cacheServiceBound;

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label: starting from blinkVisible false the label is hidden and
            // the flag becomes true, so the next run shows it again. startBlink posts the first
            // run; stopBlink removes it and forces the label visible.
            if (currentTimeText != null) {
                int visibility;
                TextView textView;
                if (blinkVisible) {
                    textView = currentTimeText;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeText;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time label once per second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService audioService;

            audioService = Audio449591.this.audioService;
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the label then shows 0:00.
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service plays, so pausing or stopping ends the
                    // loop without an explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };

    /**
     * Builds share text for an item, wrapped in the listening_to string. With a title it appends
     * whichever of artist, album and year are present, comma separated in parentheses: title Song,
     * artist Band and year 1999 give Song (Band, 1999); title Song with only year 1999 gives Song
     * (1999). Without a title the URL stands in, and with neither the inner text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                title = audioItem.url;
                if (title != null && title.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                int hasArtist = 0;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                int hasAlbum = 0;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    title = title + " (";
                    if (hasArtist != 0) {
                        title = title + artist;
                        if (hasAlbum != 0) {
                            title = title + ", " + album;
                        }
                        if (hasYear != 0) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum != 0) {
                        title = title + album;
                        if (hasYear != 0) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Web links also carry their URL: Song (Band) becomes Song (Band), a space, then
                // the URL.
                nowPlaying = audioItem.isWebLink() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * permissionCode is 1, 2 or 3 (ringtone, notification sound, alarm sound), the same number as
     * the context menu group. It also serves as the request code for the storage permission, so
     * onRequestPermissionsResult can tell which action to finish. The position argument holds
     * the track position taken from the menu item id, not a ringtone type, and is passed on as
     * setAsRingtone's position. Both values are stored first because the rationale dialog and the
     * permission request finish later.
     */
    private void requestWriteAndApply(int permissionCode, int position) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPosition = position;
        // With the storage permission already held the action runs at once; otherwise the system
        // request finishes it in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, the rationale is shown first. Its positive button
            // issues the request with the stored code. The negative button, any other
            // button and cancelling all drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio449591.this.pendingPermissionCode = -1;
                                Audio449591.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio449591.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio449591.this.pendingPermissionCode);
                                return;
                            default:
                                Audio449591.this.pendingPermissionCode = -1;
                                Audio449591.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio449591.this.pendingPermissionCode = -1;
                        Audio449591.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // The permission code doubles as the request code, so 1, 2 or 3 come back to
            // onRequestPermissionsResult, which reads pendingPosition.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
        } else {
            // Any code other than 1, 2 or 3 does nothing here; pending state is cleared in every
            // case because the action is complete.
            switch (permissionCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS: onCreate passes 0 while track info is showing and one day otherwise,
     * onRestart one day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.LOAD", null, this, Audio449591_PlaylistManager.class);
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.FILENAME", "Audio449591_playlist.json");
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows stream info, or the playlist data alone, for an item. The request is marked finished
     * first so onSaveInstanceState stops saving the pending item; the dialog work is posted to
     * mainHandler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        metadataTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    // Null and the shared empty instance, compared by identity, both mean no
                    // statistics, which leaves the statistics section hidden.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String system = System.getProperty("line.separator");
                        // A song title from the stream follows a blank line: item title Radio with
                        // song title Tune gives Radio, an empty line, then Tune.
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + system + system + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines of statistics: online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined by the line
                        // separator.
                        trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + system + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + system + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + system + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + system + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // Streams never fill artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive tint; SHUFFLE keeps the current
     * drawable and uses the accent color; any other mode falls back to the drawable with the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int i;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i = tintColor;
                    break;
                case SHUFFLE:
                    i = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist, redraws the icon, stores
     * PLAYLIST_MODE and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            // The activity playlist reshuffles first, so its new order can be copied to the
            // service below.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse the activity's shuffle order so both playlists stay in step
                boolean shouldCopy = false;
                // The order is copied when the service playlist has no items or the same item
                // count as the order: a 10-entry order fits a 10-item service list, while with 12
                // items the service shuffles by itself instead.
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    shouldCopy = playlist.items == null || playlist.items.size() == 0;
                    if (!shouldCopy) {
                        shouldCopy = this.playlist.shuffleOrder.size() == playlist.items.size();
                    }
                }
                if (shouldCopy) {
                    playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                } else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning; getShuffleMode reads the mode back from
                // this preference.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A fixed file name rather than getPreferences, so the stored shuffle and repeat modes do not
     * depend on the activity class; list position and player state use getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evlerel.kuamieugene.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE preference wins, defaulting to OFF when unset; the playlist and
     * service fallbacks are reached only if getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, SEQUENTIAL when unset, and the
     * playlist, service and SEQUENTIAL fallbacks only if no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode;
        mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint; ONE_TRACK switches to the
     * repeat-one drawable; ONE_TRACK and ALL_TRACKS both end with the accent filter applied after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int i;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    i = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the REPEAT_MODE preference. A
     * non-empty message is shown as a toast; null shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // Persisted so getRepeatMode, which prefers this preference, returns the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons report to onClickListener, which tells them apart by the button value.
     * onCancelListener runs when the dialog is dismissed with back or a
     * tap outside, so callers must reset pending state there as well.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        // Negative button: cancel, handled by the same listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the service plays and its playlist matches this screen's;
     * otherwise play shows. The views are found lazily because the controls come from a ViewStub
     * inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int playButtonVisibility = showPauseButton ? View.GONE : View.VISIBLE;
            playButton.setVisibility(playButtonVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pauseButtonVisibility = showPauseButton ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pauseButtonVisibility);
        }
    }

    /**
     * True for a non-null URL other than lastBadUrl; a null URL gives false, so the stream path
     * then shows empty info without a request.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Opens the system screen where the user lets this package write settings; request code 50
     * brings the result to onActivityResult, which continues with the storage permission step.
     * Pending state is stored first and cleared on each path that ends the action.
     */
    private void requestSettingsPermission(int permissionCode, int position) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio449591.this.pendingPermissionCode = -1;
                        Audio449591.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evlerel.kuamieugene"));
                        Audio449591.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio449591.this.pendingPermissionCode = -1;
                        Audio449591.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio449591.this.pendingPermissionCode = -1;
                Audio449591.this.pendingPosition = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                // State is kept when the activity's playlist is the service's object or equal to
                // it in every compared field; the new playlist is then handed over without
                // recomputing its current index.
                boolean preserveStateForLoadedPlaylist = true;
                if (current != playlistFromService) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(playlistFromService.title, current.title)
                                || !ObjectUtils.equal(playlistFromService.id, current.id)
                                || !ObjectUtils.equal(playlistFromService.source, current.source)
                                || !ObjectUtils.equal(playlistFromService.folder, current.folder)
                                || !ObjectUtils.equal(playlistFromService.playlistMode, current.playlistMode)
                                || !ObjectUtils.equal(playlistFromService.sortMode, current.sortMode)
                                || !ObjectUtils.equal(playlistFromService.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(playlistFromService.version, current.version)
                                || !ObjectUtils.equal(playlistFromService.items, current.items)
                                || !ObjectUtils.equal(playlistFromService.shuffleOrder, current.shuffleOrder)) {
                            preserveStateForLoadedPlaylist = false;
                        }
                    } else {
                        preserveStateForLoadedPlaylist = false;
                    }
                }
                // Otherwise a service playlist that does not match the new one is left untouched
                // and nothing is handed over.
                if (!preserveStateForLoadedPlaylist) {
                    if (!playlistFromService.matches(newPlaylist)) {
                        return;
                    }
                    int index = playlistFromService.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(playlistFromService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentAudioItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentAudioItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentAudioItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the handed-over playlist reports the service's
                // actual state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the service had no playlist or the new one passed the checks above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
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
     * -1 means no palette color: the accent then comes from the toolbar theme's primary color if
     * that theme attribute resolves, otherwise the previous accent stays. The tint starts as the
     * accent and becomes the theme's secondary color when the theme exists.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = swatchColor;
        }
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarTheme), this.accentColor);
        }
        // The controls take the accent; shuffle and repeat take the tint until updateShuffleIcon
        // or updateRepeatIcon recolors them by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, a non-stream item
     * and, for the phone ringtone only, telephony. Each failure shows a long toast naming the
     * reason; success hands the item, its folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evlerel.kuamieugene.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evlerel.kuamieugene.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evlerel.kuamieugene.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(str);
        }
    }

    /**
     * Marks the position current, gives the playlist to the service and starts the PLAY action
     * with TRACK_INDEX. Nothing is sent when the adapter's playlist has no item at that position
     * or the service is not connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = playlistAdapter != null
                ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(position) : null) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evlerel.kuamieugene.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unknown
            // and take the service's now playing text.
            this.trackTitleText = null;
            if (!this.serviceBound) {
                // startService keeps the service running on its own. bindService with
                // BIND_AUTO_CREATE connects the activity, and onServiceConnected refreshes the
                // UI once it is bound.
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(str);
        }
    }

    /**
     * Builds the event name from the lower-cased type, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only these three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. The
     * playlist description goes through the static setCurrentPlaylist, while the intent carries
     * the four array resource ids, the JSON file name and SAVE_AFTER_EXPANDING. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio449591_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio449591/playlist_875920_698072_449591";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // The stored shuffle and repeat modes go into the built playlist.
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio449591_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449591_track_files);
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449591_track_titles);
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449591_track_descriptions);
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449591_track_types);
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.FILENAME", "Audio449591_playlist.json");
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Runs one CacheSyncTask per start, once both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it is set
            // before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Installs the playlist in the adapter, restores the saved scroll position and runs pending
     * auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        // The adapter is created once and afterwards only given new playlists.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored by saveListState; 0 when nothing is
            // stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist;
            // a service paused on this same playlist keeps its track. autoPlayTrack is cleared
            // either way, so a skipped request is not retried.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here and autoPlayPending is not
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the list position, player state and current track in this activity's own preferences;
     * called from onPause and before a refresh.
     */
    private void saveListState() {
        int scrollToPos;
        SharedPreferences.Editor edit;
        SharedPreferences prefs;

        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            scrollToPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollToPos == RecyclerView.NO_POSITION) {
                scrollToPos = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollToPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex;
                        currentTrackIndex = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", currentTrackIndex);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; most controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so true is returned;
     * from M on Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE is a device without a telephony radio. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists its action view expands now and no replay is needed; otherwise
     * refreshAnimating stays true so onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startWhenReady = false;
        } else {
            // The menu item does not exist yet; start once the menu is created
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    /**
     * Collapses the action view and cancels any pending replay.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. If the service plays
     * this playlist the values come from it; otherwise everything resets to no track and the list
     * redraws. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        String title;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists or
                    // the status is the no_track text, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        title = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        title = "0:00";
                    }
                    setCurrentTimeText(title);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        title = TimeFormatter.format(totalDuration);
                    } else {
                        title = "0:00";
                    }
                    setTotalTimeText(title);
                    // Starts the once-per-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is true only for user drags, so the setProgress calls from the
                        // updater never seek. A seek reaches the service only when it plays this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && Audio449591.this.audioService != null) {
                            if (Audio449591.this.isPlayingCurrentPlaylist()) {
                                Audio449591.this.audioService.seekTo(progress);
                            }
                            Audio449591.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                return;
            }
            // Reset path: a disabled seek bar at 0, the play button, zero times, the no_track
            // title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the activity's playlist to Audio449591_playlist.json through the PlaylistManager; the
     * playlist itself goes through the static setCurrentPlaylist, while the intent names only the
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.SAVE", null, this, Audio449591_PlaylistManager.class);
        intent.putExtra("com.evlerel.kuamieugene.PlaylistManager.extra.FILENAME", "Audio449591_playlist.json");
        Audio449591_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting another first tick while one is scheduled.
     */
    private void startBlink() {
        if (blinkController != null) {
            BlinkController controller = blinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.tick, controller.intervalMillis);
                controller.running = true;
            }
        }
    }

    /**
     * Skipped when the time label was never looked up; otherwise it removes the pending tick and
     * leaves the label visible.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeText != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.tick);
            controller.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu; each entry's item id is the track position and its group id the
     * action, which onContextItemSelected reads back. Info is offered only for an existing item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.showRingtoneOption && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title reported with analytics, the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio449591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Activity class names that count as parents, from activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * user granted it and an action is pending, the chain continues with the storage permission;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingPosition != -1) {
                    requestWriteAndApply(this.pendingPermissionCode, this.pendingPosition);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Next and previous go to the service when it plays this
     * playlist, else they only move the playlist's current index and redraw the list; play hands
     * the playlist to the service and plays its current index; shuffle toggles; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        RecyclerView.Adapter adapter;

        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the service is asked for index 0.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.evlerel.kuamieugene.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.evlerel.kuamieugene.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    } else if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    final Playlist.PlaylistMode shuffleMode;
                    String modeChangedText;
                    // The toggle reads the stored mode, so it flips what the icon shows.
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                        modeChangedText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                        modeChangedText = getString(R.string.audio_shuffle_is_off);
                    }
                    setPlaylistMode(shuffleMode, modeChangedText);
                    break;
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode;
                    repeatMode = getRepeatMode();
                    Playlist.RepeatMode newRepeatMode;
                    // Example: from ONE_TRACK the next mode is ALL_TRACKS, announced with the
                    // repeating_all_songs toast.
                    switch (repeatMode) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item ids carry the track position set in onCreateTrackContextMenu, and the group id picks
     * the action. Groups 1 to 3 need write-settings access and then the storage permission; 4
     * shares; 6 opens track info; 11 to 19 cover download, play, pause, stop, progress reset and
     * cache delete. Handled groups return true even when their checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // If write access is missing the settings screen comes first; its result re-enters
                // requestWriteAndApply with the same group and position.
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestWriteAndApply(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestWriteAndApply(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        requestWriteAndApply(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    String nowPlayingText;
                    if (playlist != null) {
                        // getItem receives the position carried by the menu item id.
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            nowPlayingText = getNowPlayingText(item);
                            // An empty text falls back to the activity title inside the
                            // listening_to string.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ActivityTitles.get(this, classIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        // The item is stored for onPrepareDialog, which starts the metadata fetch
                        // when dialog 3 is shown.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // Two request codes are drawn, one per PendingIntent, so the play intent
                        // and the load intent stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when present and a PendingIntent
                        // that loads the saved playlist.
                        Intent playIntent = new Intent("com.evlerel.kuamieugene.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evlerel.kuamieugene.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evlerel.kuamieugene.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evlerel.kuamieugene.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evlerel.kuamieugene.extra.PLAYLIST_MANAGER_PREFIX", Audio449591_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evlerel.kuamieugene.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio449591_PlaylistManager.buildLoadIntent(this, "Audio449591_playlist.json");
                        playIntent.putExtra("com.evlerel.kuamieugene.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Wrapped as a PendingIntent so another component can start the service
                        // with it later.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evlerel.kuamieugene.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evlerel.kuamieugene.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.evlerel.kuamieugene.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evlerel.kuamieugene.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when no PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Only downloadable, non-stream items are fetched: by direct call when the
                    // cache service is connected, by a DOWNLOAD intent with AUTOPLAY false
                    // otherwise.
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(item.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evlerel.kuamieugene.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evlerel.kuamieugene.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.evlerel.kuamieugene.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = item.url;
                        // Only a QUEUED or DOWNLOADING track is cancelled; the cancel goes to
                        // FileDownloader with the URL, the current time and the cache file name.
                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.ItemState state = cacheService.cache.getState(url);
                            if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.evlerel.kuamieugene.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evlerel.kuamieugene.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.evlerel.kuamieugene.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evlerel.kuamieugene.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            // Both groups play the track at the item's position.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service plays this playlist and the item is
                // its current track.
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean reset = false;
                    // The current track is also rewound in the player; another track only has its
                    // stored progress set to 0, which needs the cache service.
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getTrackUrl(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getTrackUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        // Redraws so the rows show the reset progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached copy directly when connected, else through a DELETE
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evlerel.kuamieugene.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evlerel.kuamieugene.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, and starts building the
     * playlist: through PlaylistManager when it is expandable and the manager is idle, or directly
     * from resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449591_activity_title);
        // The controls come from a ViewStub; with setInflatedId(NO_ID) the inflated root keeps the
        // id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // Local copy of the restored flag, also true when a pending info request was restored; it
        // picks the load age below.
        boolean showingTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity in the activity list by full class name: with package
        // com.evlerel.kuamieugene and entry Audio449591 the match is
        // com.evlerel.kuamieugene.Audio449591. No match leaves -1.
        if (classIndex == -1) {
            // Position of this activity in the app's activity list
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            classIndex = index;
        }
        // Restores the info dialog data, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // LastBad7Html is the key under which onSaveInstanceState stores lastBadUrl.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags decide whether the refresh item and its progress come back after
            // recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is loading or expanding no second request is sent; its broadcast
        // delivers the playlist.
        if (!Audio449591_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // With track info showing the maximum age is 0, otherwise one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays with
                // the stored modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio449591/playlist_875920_698072_449591";
                builder.source = Playlist.Builder.Source.ARRAY_RESOURCES;
                Resources resources = getResources();
                String[] trackFileNames = resources.getStringArray(R.array.Audio449591_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio449591_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio449591_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio449591_track_types);
                builder.setTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // The service is not bound yet at this point, so updateAdapter skips auto-play and
                // onServiceConnected handles it.
                updateAdapter();
            }
        } else {
            // A fresh start recomputes expandability; a restored one keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio449591_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors apply now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info built around trackInfoView; dialog 3 is an indeterminate progress
     * shown while metadata loads. onPrepareDialog fills the first and starts the fetch for the
     * second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a request runs cancels it and removes the dialog, so
                        // the next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Share is pinned to the bar when enabled; the refresh item stays only with needRefreshAction,
     * and a progress request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata request and drops the service and pending item references.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false are also offered to the superclass: both shuffle items after
     * applying their mode, repeat items when there is no playlist, and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text is the service's now playing text inside listening_to, plus the URL
                // for a web link; failing that the playlist's current item; failing that the
                // activity title.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (!(nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.get(this, classIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaylistMode shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.PlaylistMode shuffleMode2 = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(shuffleMode2, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position, player state and current track each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        activityPaused = false;
    }

    /**
     * Each info section has a heading, a divider and a text: artist, album, year, stream
     * statistics and description. All three are hidden (GONE) when the value is empty and shown
     * (VISIBLE) otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;

        if (id == 2) {
            // Data is applied only while the info dialog is meant to be shown and its view exists.
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);

                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                int visibility;
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);

                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);

                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);

                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(visibility);
                    }
                    return;
                }
                visibility = View.VISIBLE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(visibility);
                    // The scroll is posted so it runs after the dialog is laid out; it is restored
                    // only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio449591.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem: stream statistics for streams,
            // embedded tags for assets and for other URLs.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    // Skip the metadata request for a stream that failed before
                    if (differsFromLastBad(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                // A null result marks this stream as bad, so later requests skip
                                // the fetch.
                                if (metadata == null) {
                                    lastBadUrl = audioItem.url;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(audioItem.url);
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                MetadataTask.Listener trackListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        // runOnUiThread moves the dialog work to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // An empty tag title falls back to the playlist title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Assets are opened from the app assets, with the playlist folder prefixed when
                // set: folder tracks and URL a.mp3 give tracks/a.mp3.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
                    metadataTask = assetTask;
                    try {
                        String assetUrl = audioItem.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetUrl : assetUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(trackListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item there is nothing to load, so the progress dialog is removed on
            // the next pass of the main loop.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            MenuItem findItem2 = findItem.getSubMenu().findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (findItem2 != null) {
                findItem2.setChecked(true);
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int i = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            findItem = findItem.getSubMenu().findItem(i);
            if (findItem != null) {
                findItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from requestWriteAndApply; a grant applies the
     * matching type to pendingPosition. Pending state is cleared afterwards in every case, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] permissionResults) {
        switch (requestCode) {
            case 1:
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionNames, permissionResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Returning to an expandable playlist re-runs the manager step that matches its saved status:
     * EXPANDED expands again, SAVED reloads with one day's maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio449591_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Called before a configuration change recreates the activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog data and the flags read back in onCreate. The scroll offset is written
     * only while the dialog shows, taken from the live view; otherwise it is omitted and restores
     * as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration are paired with onStop, so they run on every start. The
     * START action with BIND_AUTO_CREATE creates the service when needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read first so playerType is current before anything below runs.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once; the START action with PLAYER_TYPE 0 is the intent used for the binding.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.evlerel.kuamieugene.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evlerel.kuamieugene.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, leaving the flag clear
            // so the next start tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which onStop restores.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlerel.kuamieugene.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evlerel.kuamieugene.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evlerel.kuamieugene.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evlerel.kuamieugene.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evlerel.kuamieugene.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlerel.kuamieugene.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evlerel.kuamieugene.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Redraws with whatever service reference exists now; onServiceConnected redraws again
        // when the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio449591_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only the request was issued, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on next use.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * vibrant colors the controls background unless it is -1; lightVibrant goes to
     * applyToolbarColors, where -1 means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightVibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evlerel.kuamieugene.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evlerel.kuamieugene.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager results: a loaded or expanded playlist replaces the activity's
     * playlist, takes the stored modes and is synced to the service; NOT_LOADED starts an
     * expansion from the resource arrays; an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode shuffleMode;
            Playlist playlistToApply;
            String action = intent.getAction();

            if ("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the old one, so the new one takes its place below.
                boolean reloadingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlistToApply = Audio449591_PlaylistManager.getCurrentPlaylist();
                if (playlistToApply != null) {
                    playlist = playlistToApply;
                    // The stored preferences override whatever modes the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to its file right away.
                    savePlaylist();

                    if (reloadingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // Restores the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            if ("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean reloadingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlistToApply = Audio449591_PlaylistManager.getCurrentPlaylist();
                if (playlistToApply != null) {
                    playlist = playlistToApply;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reloadingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }

            if ("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evlerel.kuamieugene.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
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
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.evlerel.kuamieugene.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evlerel.kuamieugene.extra.STATE");
                    intent.getIntExtra("com.evlerel.kuamieugene.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter;
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the pause button, resets the position to 0:00 and takes
                        // the new title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and buttons and blanks the title unless it
                        // is unset or already reads no track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused keeps the position and blinks the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // The list redraws on every state change so rows can show the playing track.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evlerel.kuamieugene.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the seek bar to SEEK_POSITION, 0 if the extra is
                    // missing.
                    if (seekBar != null) {
                        int i = intent.getIntExtra("com.evlerel.kuamieugene.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                } else if ("com.evlerel.kuamieugene.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.evlerel.kuamieugene.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a text arriving while the service is stopped
                    // and a real title is shown becomes blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.evlerel.kuamieugene.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.evlerel.kuamieugene.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.evlerel.kuamieugene.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio449591 activity;

        /**
         * Walks the playlist and corrects each ready cache entry: a cached flag without its file
         * is cleared; a DOWNLOADED state becomes the cached flag if the file exists, or NONE if
         * not. Queued items download while on Wi-Fi; PLAYING or STREAMING entries that are not the
         * service's current track become STOPPED. Returns TRUE if any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean cacheDirty = false;
            AudioItem currentItem;
            CacheItem.ItemState itemState;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String environmentState = Environment.getExternalStorageState();
                // Files count as present only on mounted or read-only mounted storage; otherwise
                // each cached entry is treated as missing.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(environmentState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(environmentState);
                boolean onWifi = ConnectivityUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist an empty item stands in and currentPlaylist is
                        // false, so no track here gets a playing state.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            boolean trackUrlsMatch = false;
                            // URLs are compared after normalizeUrl and ignoring case; a missing
                            // URL on either side means no match.
                            if (!(currentItem == null || item.url == null || currentItem.url == null)) {
                                trackUrlsMatch = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            boolean fileExists;
                            if (activity.audioCacheService.isReady(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    fileExists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(trackUrl)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        cacheDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    fileExists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(trackUrl)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.ItemState.NONE);
                                    }
                                    cacheDirty = true;
                                }
                                itemState = cacheItem.state;
                                if (onWifi && itemState == CacheItem.ItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadIfAbsent(item.url);
                                    }
                                } else if ((itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) && (!currentPlaylist || !trackUrlsMatch)) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.ItemState.STOPPED);
                                    cacheDirty = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its entry is left as is.
                            if (currentPlaylist && trackUrlsMatch) {
                                AudioCacheService audioCacheService2;
                                CacheItem.ItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService2 = activity.audioCacheService;
                                        newState = CacheItem.ItemState.STREAMING;
                                    } else {
                                        audioCacheService2 = activity.audioCacheService;
                                        newState = CacheItem.ItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService2 = activity.audioCacheService;
                                    newState = CacheItem.ItemState.PAUSED;
                                }
                                audioCacheService2.setStatus(trackUrl, newState);
                                cacheDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playing states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackURL = item.url;
                            if (activity.audioCacheService.isReady(trackURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackURL);
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(trackURL)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(trackURL, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(trackURL)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(trackURL, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackURL, CacheItem.ItemState.NONE);
                                    }
                                }
                                cacheDirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed because the untyped AsyncTask passes an Object to onPostExecute.
            return cacheDirty ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when an entry changed and the task was not cancelled; onStop
         * cancels it.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean cacheDirty = (Boolean) obj;
            if (!isCancelled() && cacheDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
