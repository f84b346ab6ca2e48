/*
 * Plays a Playlist through one MediaPlayer, made for each track and released before the next,
 * driven by start-command actions and by bound calls from the screen. The state runs Stopped,
 * Preparing, Playing, Paused and back to Stopped; each change is copied into the playlist's
 * playerState and broadcast locally with the player type. A PLAY for a playlist the service does
 * not hold saves the wanted id and track and requests the playlist; the static hand-over methods
 * resume on the main thread once it arrives. Non-asset tracks play from the audio cache file when
 * one exists, otherwise from the network.
 */
package com.evlerel.kuamieugene;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screen starts it with the actions below
 * and binds it for the player's state; every change is told through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing spans prepareAsync to onPrepared; position and duration report -1 during it.
     */
    enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.evlerel.kuamieugene.audio.action.";
    private static final String EXTRA_PREFIX = "com.evlerel.kuamieugene.extra.";
    private static final String BROADCAST_PREFIX = "com.evlerel.kuamieugene.broadcast.";
    /** The audio cache file that the screen has the cache service use. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, for the playlist manager's worker thread; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Taken from each start command's PLAYER_TYPE extra, keeping the earlier value when the extra
     * is absent, and sent in every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /** Whether the player reads the current track from the network. */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Set by a PLAY for a playlist the service does not hold: the id and track to play once that
     * playlist is handed over. setAutoPlay(false) drops the wait.
     */
    private boolean autoPlay;
    /**
     * Used only while autoPlay is true; handOver compares the loaded playlist's id with it.
     */
    private String waitingPlaylistId;
    /**
     * The index that PLAY asked for; play falls back to the first track when it is outside the
     * delivered playlist.
     */
    private int waitingTrackIndex;

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Loading and expanding lead to the same hand-over; they differ only in which event of the
        // manager calls them.
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the running service the playlist that a PLAY waits for and plays the waited track on
     * the main thread; any other playlist is left alone.
     */
    private static void handOver(final Playlist loaded) {
        // instance is read once, so the posted runnable works on the service that was running at
        // hand-over time even if instance changes first.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // The manager calls from its worker thread; posting to the main looper keeps every change
        // to the service's fields on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so an earlier setAutoPlay(false) or a newer PLAY
                // for another id cancels or redirects the wait; a playlist with a different id is
                // ignored.
                if (service.autoPlay && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    // The wait is cleared before play so a second report of the same playlist does
                    // not restart the track.
                    service.autoPlay = false;
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any start command, so hand-overs can reach a created service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer service's reference is not erased.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play turns into the first track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // No id, or the id of the playlist already held, plays from the held playlist; only a
            // different id waits.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitFor(playlistId, index, intent);
            } else if (index == currentIndex() && state == State.Paused) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing, so a PAUSE during Preparing is ignored and the track
            // still starts when prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next or previous returns false, nothing changes and the current track goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // until another start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist manager for the playlist through the intent's PLAYLIST_LOAD_INTENT and
     * shows the intent's TITLE until the playlist arrives.
     */
    private void waitFor(String playlistId, int index, Intent intent) {
        // The wait is recorded before the intent is sent, so a playlist reported right after the
        // send already finds it.
        autoPlay = true;
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled pending intent cannot deliver the playlist, so the wait is dropped;
                // the title stays shown.
                autoPlay = false;
                waitingPlaylistId = null;
            }
        }
    }

    /**
     * Makes the track at index the playlist's current one and prepares it; an index outside the
     * playlist plays its first track.
     */
    private void play(int index) {
        // The previous player is released first, so at most one MediaPlayer exists and the old
        // one's listeners stop firing.
        releasePlayer();
        if (playlist == null || playlist.size() == 0) {
            // A missing or empty playlist stops playback, which broadcasts Stopped and clears the
            // text.
            stop();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Falls back to the URL when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // TRACK_CHANGED is sent before preparing, so the screen updates even when the source then
        // fails.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder: folder "music" and url "a.mp3" open
                // "music/a.mp3"; without a folder the url is opened as it is.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player has already taken the source from the descriptor, so it is closed
                // here.
                descriptor.close();
            } else {
                String cachedPath = cachedPath(item.url);
                // streaming follows the cache check, so isStreaming is false for a cached file
                // even though the item has a URL.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            // prepareAsync returns at once; onPrepared starts playback and onError reports a
            // failure.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * The file of the url's track in the audio cache, or null when the cache holds no file of it.
     */
    private static String cachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Uses the cache registered under CACHE_FILENAME, so nothing plays from the cache until
        // that map has been loaded or registered.
        if (cache == null || !cache.isCached(url)) {
            return null;
        }
        String path = cache.getFilePath(url);
        // A record is not enough on its own: the file must still be on storage, or the URL is
        // streamed.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        setNowPlayingText("");
    }

    /**
     * Stops and then tells the error, so that the screen keeps showing it.
     */
    private void fail() {
        // The text is kept before stopping because the error message names it; unlike stop, fail
        // leaves the now-playing text as it was.
        String text = nowPlayingText;
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, text));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is nulled after release so later calls and getters never touch a released
            // player.
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Plays on with the track the repeat and shuffle modes give next, or stops when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; a false result ends
        // playback.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code holding the playlist can read
            // it without the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    /**
     * Sends a local broadcast in the DEFAULT category, which the screen's filter asks for.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private int currentIndex() {
        return playlist == null ? -1 : playlist.getCurrentIndex();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes the current state, which may still describe the previous
            // track until play runs.
            playlist.playerState = state;
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    State getPlayerState() {
        return state;
    }

    AudioItem getCurrentItem() {
        // Null while stopped, even when a playlist is held.
        return hasTrack() && playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Milliseconds played, or -1 when no track is prepared.
     */
    int getCurrentPosition() {
        // Only Playing and Paused have a prepared player; Preparing and Stopped return -1 without
        // asking it.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when it is not known (yet).
     */
    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    boolean hasTrack() {
        return state != State.Stopped;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track comes from the network rather than the app's assets or the audio cache.
     */
    boolean isStreaming() {
        return getCurrentItem() != null && streaming;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Seeks the prepared track and tells the new position.
     */
    void seekTo(int position) {
        // Ignored while preparing or stopped; the broadcast carries the requested position, not
        // one read back from the player.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
    }

    String getPlayAction() {
        // Each action is the package prefix plus a verb; onStartCommand compares against these
        // same strings, so senders must build them the same way.
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
