/* Stand-in for the drama content SDK, which no registry serves: the player, a TextureView for a video of a known size. Media is not played. */
package com.bytedance.sdk.djx.core.vod;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

public final class DJXPlayerView extends FrameLayout {
    private final int[] videoSize;

    public DJXPlayerView(Context context, int[] videoSize) {
        super(context);
        this.videoSize = videoSize;
        addView(new TextureView(context), new LayoutParams(-1, -1));
    }

    public int[] getVideoSize() { return videoSize.clone(); }
}
