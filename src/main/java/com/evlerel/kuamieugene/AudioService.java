package com.evlerel.kuamieugene;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4).
public class AudioService extends Service {
    enum State {Stopped, Preparing, Playing, Paused}

    public int playerType;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    Playlist getPlaylist() {
        return null;
    }

    void setPlaylist(Playlist playlist) {
    }

    void setAutoPlay(boolean autoPlay) {
    }

    State getPlayerState() {
        return State.Stopped;
    }

    AudioItem getCurrentItem() {
        return null;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    boolean hasTrack() {
        return false;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isStreaming() {
        return false;
    }

    String getNowPlayingText() {
        return "";
    }

    void seekTo(int position) {
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return "com.evlerel.kuamieugene.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.evlerel.kuamieugene.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.evlerel.kuamieugene.audio.action.STOP";
    }

    String getNextAction() {
        return "com.evlerel.kuamieugene.audio.action.NEXT";
    }

    String getPreviousAction() {
        return "com.evlerel.kuamieugene.audio.action.PREVIOUS";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
