/* Stand-in for the drama content SDK, which no registry serves: what the home page shows. */
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public final class DJXWidgetDramaHomeParams {
    public boolean showBack = true;
    public boolean showTitle = true;
    public boolean showChange = true;
    public int topOffset;

    /**
     * The detail config is dropped here, whereas the SDK's home params carry it to the dramas
     * opened from the home page.
     */
    public static DJXWidgetDramaHomeParams obtain(DJXDramaDetailConfig config) { return new DJXWidgetDramaHomeParams(); }

    public DJXWidgetDramaHomeParams showBackBtn(boolean show) { showBack = show; return this; }

    public DJXWidgetDramaHomeParams showPageTitle(boolean show) { showTitle = show; return this; }

    public DJXWidgetDramaHomeParams showChangeBtn(boolean show) { showChange = show; return this; }

    public DJXWidgetDramaHomeParams setTopOffset(int offset) { topOffset = offset; return this; }
}
