package com.renvovik.plugin.ali.rtc;

import com.ding.rtc.DingRtcEngine;

/**
 * The remote side of the call and the video track it shows.
 */
public class RtcUser {
    private final String userId;
    private final DingRtcEngine.DingRtcVideoTrack videoTrack;

    public RtcUser(String userId, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        this.userId = userId;
        this.videoTrack = videoTrack;
    }

    public String getUserId() {
        return userId;
    }

    public DingRtcEngine.DingRtcVideoTrack getVideoTrack() {
        return videoTrack;
    }
}
