/*
 * Stand-in for LibVLC's MediaPlayer. The real engine decodes and plays on Android native code,
 * which can't run on this JVM. This one keeps what the app sets (media, play state, time, position,
 * rate, scale, aspect ratio, audio track) and, like the engine, hands its events to the listener on
 * the main thread. The events the engine raises by itself come from a test, which plays the
 * engine's part through buffering, timeChanged, lengthChanged, endReached and encounteredError.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int TimeChanged = 7;
        public static final int LengthChanged = 8;

        public final int type;
        private final float buffering;
        private final long lengthChanged;

        Event(int type, float buffering, long lengthChanged) {
            this.type = type;
            this.buffering = buffering;
            this.lengthChanged = lengthChanged;
        }

        public float getBuffering() {
            return buffering;
        }

        public long getLengthChanged() {
            return lengthChanged;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean released;
    private long time;
    private float position;
    private long length = -1L;
    private float rate = 1f;
    private float scale;
    private String aspectRatio;
    private int audioTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles,
                            boolean useTextureView) {
        // No video is drawn here.
    }

    public void detachViews() {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** A new media starts from the beginning, with its length unknown. */
    public void setMedia(Media media) {
        this.media = media;
        playing = false;
        time = 0L;
        position = 0f;
        length = -1L;
        audioTrack = -1;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        playing = true;
        deliver(Event.Playing, 0f, 0L);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        deliver(Event.Paused, 0f, 0L);
    }

    public void stop() {
        playing = false;
        time = 0L;
        position = 0f;
        deliver(Event.Stopped, 0f, 0L);
    }

    /**
     * Only marks the player released and drops the listener, so events already posted are never
     * delivered. LibVLC's MediaPlayer also frees its native player.
     */
    public void release() {
        released = true;
        listener = null;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    /**
     * Moves the time at once and raises no event, unlike LibVLC, where the engine seeks and later
     * reports the new time through TimeChanged.
     */
    public void setTime(long time, boolean fast) {
        this.time = time;
        if (length > 0L) position = (float) time / length;
    }

    public float getPosition() {
        return position;
    }

    /**
     * As with setTime, the time follows at once, truncated from position × length, and no event is
     * raised.
     */
    public void setPosition(float position, boolean fast) {
        this.position = position;
        if (length > 0L) time = (long) (position * length);
    }

    public void setPosition(float position) {
        setPosition(position, false);
    }

    /** The media's length in ms, -1 while unknown. */
    public long getLength() {
        return length;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Gives only the tracks a test set on the media with setAudioTracks, else null, whereas LibVLC
     * reports the tracks the engine found.
     */
    public TrackDescription[] getAudioTracks() {
        return media == null ? null : media.getAudioTracks();
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        TrackDescription[] tracks = getAudioTracks();
        if (tracks == null) return false;
        for (TrackDescription track : tracks) {
            if (track.id == id) {
                audioTrack = id;
                return true;
            }
        }
        return false;
    }

    // The engine's part, raised by a test.

    public void buffering(float percent) {
        deliver(Event.Buffering, percent, 0L);
    }

    public void timeChanged(long time) {
        setTime(time, false);
        deliver(Event.TimeChanged, 0f, 0L);
    }

    public void lengthChanged(long length) {
        this.length = length;
        setTime(time, false); // the position follows the known length
        deliver(Event.LengthChanged, 0f, length);
    }

    public void endReached() {
        playing = false;
        deliver(Event.EndReached, 0f, 0L);
    }

    public void encounteredError() {
        playing = false;
        deliver(Event.EncounteredError, 0f, 0L);
    }

    private void deliver(int type, float buffering, long lengthChanged) {
        Event event = new Event(type, buffering, lengthChanged);
        mainHandler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }
}
