/*
 * Stand-in for LibVLC's Media: keeps where the media comes from (a path, a file descriptor or a
 * Uri) and its options. It decodes nothing; what a real engine reads from a media, its audio
 * tracks, a test gives it with setAudioTracks.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Object location;
    private final List<String> options = new ArrayList<>();
    private MediaPlayer.TrackDescription[] audioTracks;

    public Media(LibVLC libVLC, String path) {
        location = path;
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        location = fd;
    }

    public Media(LibVLC libVLC, Uri uri) {
        location = uri;
    }

    /** The path, file descriptor or Uri the media was made from. */
    public Object getLocation() {
        return location;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // Nothing is decoded here.
    }

    /**
     * Only records the option, whereas LibVLC's Media passes it to the native media.
     */
    public void addOption(String option) {
        options.add(option);
    }

    public List<String> getOptions() {
        return options;
    }

    public void setAudioTracks(MediaPlayer.TrackDescription... tracks) {
        audioTracks = tracks;
    }

    MediaPlayer.TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    /** The player that was handed this media keeps it. */
    public void release() {
    }
}
