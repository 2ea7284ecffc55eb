/*
 * The engine callbacks a party wants, with the same argument lists as the engine listener's
 * methods. This lets RtcEngineEventListener pass each one through unchanged to every registered
 * handler. Every implementation must supply all nine, including those it ignores.
 */
package com.renvovik.plugin.ali.rtc.base;

import com.ding.rtc.DingRtcEngine;

/**
 * The engine callbacks that the call page and the small window take, handed on by
 * RtcEngineEventListener.
 */
public interface RtcEngineEventHandler {
    void onJoinChannelResult(int result, String channel, String userId, int elapsed);

    void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats);

    void onOccurError(int error, String message);

    void onRemoteUserOnLineNotify(String uid, int elapsed);

    void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason);

    void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audioTrack, DingRtcEngine.DingRtcVideoTrack videoTrack);

    /**
     * The listener passes the engine's enabled flag here as isEnable.
     */
    void onUserVideoEnabled(String uid, boolean isEnable);

    void onScreenSharePublishStateChanged(DingRtcEngine.DingRtcPublishState oldState, DingRtcEngine.DingRtcPublishState newState, int elapseSinceLastState, String channel);

    void onScreenShareSubscribeStateChanged(String uid, DingRtcEngine.DingRtcSubscribeState oldState, DingRtcEngine.DingRtcSubscribeState newState, int elapseSinceLastState, String channel);
}
