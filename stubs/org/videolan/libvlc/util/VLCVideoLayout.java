/*
 * Stand-in for LibVLC's VLCVideoLayout: the view that the player draws video into. Nothing is
 * drawn here; it is a plain FrameLayout that the layout inflates.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Only the constructor that layout inflation calls is declared, so code that builds this view from
 * just a Context will not compile.
 */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
