/*
 * Stand-in for LibVLC's LibVLC. The real library is a media engine that ships only Android native
 * code, which can't run on this JVM; this stand-in keeps the options the app builds it with.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public List<String> getOptions() {
        return options;
    }

    /**
     * Frees nothing here, unlike LibVLC's release of its native instance.
     */
    public void release() {
    }
}
