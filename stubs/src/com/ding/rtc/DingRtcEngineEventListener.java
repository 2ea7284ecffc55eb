/* Stand-in for the RTC SDK, which no registry serves: the engine's callbacks, on the main thread. */
package com.ding.rtc;

public abstract class DingRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {}

    public void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats) {}

    /**
     * This engine never calls this callback, whereas the SDK reports its errors here.
     */
    public void onOccurError(int error, String message) {}

    public void onRemoteUserOnLineNotify(String uid, int elapsed) {}

    public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) {}

    public void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audioTrack, DingRtcEngine.DingRtcVideoTrack videoTrack) {}

    public void onUserVideoEnabled(String uid, boolean enabled) {}

    public void onScreenSharePublishStateChanged(DingRtcEngine.DingRtcPublishState oldState, DingRtcEngine.DingRtcPublishState newState, int elapseSinceLastState, String channel) {}

    public void onScreenShareSubscribeStateChanged(String uid, DingRtcEngine.DingRtcSubscribeState oldState, DingRtcEngine.DingRtcSubscribeState newState, int elapseSinceLastState, String channel) {}
}
