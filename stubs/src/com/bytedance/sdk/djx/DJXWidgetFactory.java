/* Stand-in for the drama content SDK, which no registry serves: makes the drama pages. */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

public final class DJXWidgetFactory {
    public IDJXWidget createDramaHome(DJXWidgetDramaHomeParams params) { return new DramaHomeWidget(params); }

    public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params) { return new DramaDetailWidget(params); }
}
