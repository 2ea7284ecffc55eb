package com.renvovik.plugin.ali.rtc.base;

/**
 * What the call page registers with AliRtcModule: its hang-up and its close with a result code.
 */
public interface OnNotifyListener {
    void onHangUp();

    void stop(int code);
}
