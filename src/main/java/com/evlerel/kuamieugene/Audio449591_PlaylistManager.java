/*
 * Runs playlist load, expand and save jobs in the background, each requested by an Intent action,
 * and reports each outcome to in-process listeners through local broadcasts that carry the
 * filename, playlist id or status name. A load reads a playlist file, rejects it as stale when it
 * is older than the allowed age, and otherwise makes it the shared current playlist. An expand
 * builds a larger playlist from the current one plus string-array resources and may then save it;
 * a save writes the current playlist to a private file. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so other components can poll it through the static helpers,
 * while a cancel intent flags the running job from the main thread.
 */
package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues incoming intents and hands them to onHandleIntent one at a time on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; the volatile fields
 * below carry state between those threads.
 */
public class Audio449591_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR_ACTION = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.evlerel.kuamieugene.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.evlerel.kuamieugene.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.evlerel.kuamieugene.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evlerel.kuamieugene.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.evlerel.kuamieugene.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evlerel.kuamieugene.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.evlerel.kuamieugene.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.evlerel.kuamieugene.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.evlerel.kuamieugene.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the SharedPreferences file that holds the persisted status; readStatus and setStatus
     * must use the same name.
     */
    private static final String NAME = "com.evlerel.kuamieugene.Audio449591.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so one playlist is shared by every instance of this service and by callers of the
     * static accessors; load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * These hold the job in progress so the main thread can cancel it; each new load, save or
     * expand replaces the previous one.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio449591_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio449591_PlaylistManager");
    }

    /**
     * Returns the loaded playlist after setting FRESH, or null after setting STALE, NOT_FOUND or
     * ERROR_LOADING; the new loader is kept in a field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of the read
                // rather than its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, playlistPath);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.Loader.State.FAILED) {
                    long age = now - this.loader.timestamp;
                    // A max age of zero or less turns the check off. With the one-day default of
                    // 86,400,000 ms, a file stamped 90,000,000 ms before now gives an age of
                    // 90,000,000, which is over the limit, so the result is STALE and null; a
                    // timestamp later than now gives a negative age and is also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null without changing the status; a failed one ends in
                // ERROR_LOADING.
                if (this.loader.state == Playlist.Loader.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper inContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The stored value outlives the process, so a status such as LOADING stays until the next
        // setStatus call.
        SharedPreferences preferences = inContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ constants, so receivers can filter on it;
     * the EXTRA_ keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.evlerel.kuamieugene.Audio449591.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

    /**
     * Writes the playlist through a Loader built from it, sets SAVED and broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException from
     * opening, writing, flushing or closing ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Loader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                Playlist.Loader writer = this.loader;
                writer.state = Playlist.Loader.State.SAVING;
                DataOutputStream stream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    writer.write(stream);
                    writer.state = Playlist.Loader.State.DONE;
                } catch (IOException e) {
                    writer.state = Playlist.Loader.State.FAILED;
                    // Rethrown to the outer catch so the method falls through to ERROR_SAVING.
                    throw e;
                } finally {
                    // The nested finally closes the stream even if flush throws; an exception here
                    // also reaches the outer catch, so a write that succeeded can still end in
                    // ERROR_SAVING.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value; the field copy is what broadcasts and onDestroy read.
     */
    private void setStatus(PlaylistStatus inStatus) {
        this.status = inStatus;
        SharedPreferences preferences = getSharedPreferences(NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, inStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String inFilename, String inPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (inFilename != null) {
            intent.putExtra(EXTRA_FILENAME, inFilename);
        }
        if (inPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a load started this way
     * accepts a file of any age.
     */
    static Intent buildLoadIntent(Context inContext, String inFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, inContext, Audio449591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any Context
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper inContext) {
        PlaylistStatus status = readStatus(inContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus status = readStatus(inContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus status = readStatus(inContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before onStartCommand, so every handler can broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // While a save is under way the loader is left alone; otherwise a loader still loading or
        // saving is marked CANCELLED before the service goes away.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.Loader.State.LOADING || this.loader.state == Playlist.Loader.State.SAVING)) {
            this.loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty request still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful load still reports CANCELLED_LOADING, sends no PLAYLIST_LOADED
                    // and leaves currentPlaylist unchanged, even though loadPlaylist already set
                    // FRESH.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // listeners can tell the reasons apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                // Expansion needs a playlist already made current by a load or an earlier expand;
                // without one it fails at once.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Each resource ID defaults to 0 when absent; callers must pass all four, since
                // getStringArray throws Resources.NotFoundException for an ID that names no array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here; a null filename with the flag set
                // still calls savePlaylist, which rejects it and sets ERROR_SAVING after EXPANDED.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            String[] names = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            Playlist.Expander builder = this.expander;
                            // The expanded playlist keeps the source's id, name, metadata,
                            // description, cover image and extras; only tracks are added.
                            builder.metadata = sourcePlaylist.metadata;
                            builder.description = sourcePlaylist.description;
                            builder.coverImage = sourcePlaylist.coverImage;
                            builder.extras = sourcePlaylist.extras;
                            Playlist.Expander withTracks = builder.addTracks(names, titles, descriptions, types);
                            expandedPlaylist = withTracks.build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion discards the built playlist
                // and keeps the old current one.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the current playlist is replaced before the broadcast
                        // goes out, so later save requests read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, loaded or expanded; with
                // none, savePlaylist ends in ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because this runs on the main thread as soon as the intent
        // arrives, while onHandleIntent would only see it after the running job ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Ends the service, which leads to onDestroy.
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
