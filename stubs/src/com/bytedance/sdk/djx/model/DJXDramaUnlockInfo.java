/* Stand-in for the drama content SDK, which no registry serves: the answer to an unlock request: which drama, how many episodes and by what means. */
package com.bytedance.sdk.djx.model;

public final class DJXDramaUnlockInfo {
    final int count;
    final DJXDramaUnlockMethod method;

    public DJXDramaUnlockInfo(long dramaId, int count, DJXDramaUnlockMethod method, boolean showDialog, String tip, boolean silent, DJXUnlockModeType modeType) {
        this.count = count;
        this.method = method;
    }

    public int getCount() { return count; }

    public DJXDramaUnlockMethod getMethod() { return method; }
}
