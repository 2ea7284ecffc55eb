/* Stand-in for the drama content SDK, which no registry serves: settings of the drama detail page. */
package com.bytedance.sdk.djx.model;

import android.view.View;

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

public final class DJXDramaDetailConfig {
    private final int freeSet;
    private final IDJXDramaUnlockListener listener;

    private DJXDramaDetailConfig(int freeSet, IDJXDramaUnlockListener listener) {
        this.freeSet = freeSet;
        this.listener = listener;
    }

    /**
     * The unlock ad mode is ignored, and the hide, scroll and ad-listener setters below keep
     * nothing, whereas the SDK's config records them for the detail page.
     */
    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener listener) {
        return new DJXDramaDetailConfig(freeSet, listener);
    }

    public int getFreeSet() { return freeSet; }

    public IDJXDramaUnlockListener getListener() { return listener; }

    public DJXDramaDetailConfig hideBack(boolean hide, View.OnClickListener onBack) { return this; }

    public DJXDramaDetailConfig hideTopInfo(boolean hide) { return this; }

    public DJXDramaDetailConfig hideBottomInfo(boolean hide) { return this; }

    public DJXDramaDetailConfig hideRewardDialog(boolean hide) { return this; }

    public DJXDramaDetailConfig hideMore(boolean hide) { return this; }

    public DJXDramaDetailConfig infiniteScrollEnabled(boolean enabled) { return this; }

    public DJXDramaDetailConfig adListener(IDJXAdListener adListener) { return this; }
}
