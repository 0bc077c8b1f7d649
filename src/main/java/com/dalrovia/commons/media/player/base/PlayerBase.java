package com.dalrovia.commons.media.player.base;

import java.util.List;

import app.resources3.MediaSource;

/**
 * A player of a list of media sources. Positions are in milliseconds, except seekTo and the
 * duration, which are in seconds as the sources give them.
 */
public interface PlayerBase {

    boolean isPlaying();

    /**
     * Playback was paused and can be resumed.
     */
    boolean isPaused();

    /**
     * Starts the current source, or the one to continue with when none is set.
     */
    boolean play();

    void pause();

    void resume();

    void stop();

    /**
     * Stops and forgets the playlist.
     */
    void reset();

    /**
     * Resets and releases the underlying player.
     */
    void close();

    boolean seekTo(int seconds);

    int getPosition();

    int getCurrentPosition();

    long getDuration();

    MediaSource current();

    MediaSource getSource();

    List<MediaSource> getPlaylist();

    boolean hasNext();

    boolean hasPrevious();

    MediaSource getNext();

    boolean playItem(MediaSource item);

    boolean playStories(List<? extends MediaSource> items);

    boolean playStoriesAt(List<? extends MediaSource> items, int index);

    /**
     * Sets the playlist with items[activeIndex] as the current source and starts it at the given
     * position in seconds.
     */
    boolean queueStoriesAt(List<? extends MediaSource> items, int activeIndex, int index);

    void setVolume(float volume);

    boolean setSpeed(float speed);

    /**
     * Pauses playback after the given number of seconds; 0 or less cancels the timer.
     */
    void setSleepTimer(int seconds);

    boolean isAutoPlayOn();

    boolean isAutoPlayEnabled();

    boolean isAutoPlayDisabled();

    boolean toggleAutoPlay();

    /**
     * Shows the copyright notice of the current source.
     */
    void showInfo();

    /**
     * Shows the image gallery of the current source.
     */
    void onCoverClicked();

    void share();

    void cast();
}
