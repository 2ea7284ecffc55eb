/*
 * Stand-in for the RTC SDK, which no registry serves: a small working replacement with channels
 * inside the process. Engines that join the same channelId see each other, and their joins,
 * leaves, video switches and screen shares reach the others. Speaker, mic, camera and remote
 * audio subscription states are kept. Media is not rebuilt: render views are plain
 * SurfaceViews. Callbacks arrive on the main thread.
 */
package com.ding.rtc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DingRtcEngine {
    private static final Map<String, List<DingRtcEngine>> CHANNELS = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DingRtcEngineEventListener listener;
    private String channel;
    private String userId;
    private long joinedAt;
    private boolean speakerphone;
    private boolean micMuted;
    private boolean remoteAudio = true;
    private boolean cameraMuted;
    private boolean frontCamera = true;
    private boolean localVideo = true;
    private boolean publishVideo;
    private boolean screenShare;

    public enum DingRtcAudioTrack { DingRtcAudioTrackNo, DingRtcAudioTrackMic }

    public enum DingRtcVideoTrack { DingRtcVideoTrackNo, DingRtcVideoTrackCamera, DingRtcVideoTrackScreen, DingRtcVideoTrackBoth }

    public enum DingRtcMuteLocalAudioMode { DingRtcMuteAudioModeDefault }

    public enum DingRtcPublishState { DingRtcStatsNoPublish, DingRtcStatsPublished }

    public enum DingRtcSubscribeState { DingRtcStatsNoSubscribe, DingRtcStatsSubscribed }

    public enum DingRtcRenderMode { DingRtcRenderModeCrop }

    public enum DingRtcScreenShareMode { DingRtcScreenShareAllMode }

    public enum DingRtcUserOfflineReason { DingRtcUserOfflineQuit }

    public static class DingRtcStats {
        public final long callDuration;

        DingRtcStats(long callDuration) { this.callDuration = callDuration; }

        @Override public String toString() { return "DingRtcStats{callDuration=" + callDuration + "s}"; }
    }

    public static class DingRtcVideoCanvas {
        public SurfaceView view;
        public DingRtcRenderMode renderMode;
    }

    /**
     * The context and extras are not used here, whereas the SDK builds its engine with them.
     */
    public static DingRtcEngine create(Context context, String extras) { return new DingRtcEngine(); }

    public void setRtcEngineEventListener(DingRtcEngineEventListener listener) { this.listener = listener; }

    /** Delivers a callback on the main thread to the listener set at that time. */
    private void notify(Consumer<DingRtcEngineEventListener> callback) {
        handler.post(() -> { if (listener != null) callback.accept(listener); });
    }

    private List<DingRtcEngine> others() {
        List<DingRtcEngine> others = new ArrayList<>(CHANNELS.getOrDefault(channel, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    private DingRtcAudioTrack audioTrack() { return micMuted ? DingRtcAudioTrack.DingRtcAudioTrackNo : DingRtcAudioTrack.DingRtcAudioTrackMic; }

    private DingRtcVideoTrack videoTrack() {
        boolean camera = publishVideo && localVideo && !cameraMuted;
        if (screenShare) return camera ? DingRtcVideoTrack.DingRtcVideoTrackBoth : DingRtcVideoTrack.DingRtcVideoTrackScreen;
        return camera ? DingRtcVideoTrack.DingRtcVideoTrackCamera : DingRtcVideoTrack.DingRtcVideoTrackNo;
    }

    /** Tells the others of this engine's tracks. */
    private void announceTracks() {
        for (DingRtcEngine other : others()) other.notify(l -> l.onRemoteTrackAvailableNotify(userId, audioTrack(), videoTrack()));
    }

    public synchronized int joinChannel(DingRtcAuthInfo authInfo, String userName) {
        if (isInCall()) return -1;
        channel = authInfo.channelId;
        userId = authInfo.userId;
        joinedAt = SystemClock.elapsedRealtime();
        List<DingRtcEngine> others = others();
        notify(l -> l.onJoinChannelResult(0, channel, userId, 0));
        for (DingRtcEngine other : others) {
            notify(l -> l.onRemoteUserOnLineNotify(other.userId, 0));
            notify(l -> l.onRemoteTrackAvailableNotify(other.userId, other.audioTrack(), other.videoTrack()));
            other.notify(l -> l.onRemoteUserOnLineNotify(userId, 0));
        }
        CHANNELS.computeIfAbsent(channel, key -> new ArrayList<>()).add(this);
        announceTracks();
        return 0;
    }

    public synchronized int leaveChannel() {
        if (!isInCall()) return 0;
        screenShare = false;
        for (DingRtcEngine other : others()) other.notify(l -> l.onRemoteUserOffLineNotify(userId, DingRtcUserOfflineReason.DingRtcUserOfflineQuit));
        CHANNELS.get(channel).remove(this);
        DingRtcStats stats = new DingRtcStats((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        notify(l -> l.onLeaveChannelResult(0, stats));
        channel = null;
        return 0;
    }

    public void destroy() {
        leaveChannel();
        listener = null;
    }

    public boolean isInCall() { return channel != null; }

    public SurfaceView createRenderSurfaceView(Context context) { return new SurfaceView(context); }

    public int setLocalViewConfig(DingRtcVideoCanvas canvas, DingRtcVideoTrack track) { return 0; }

    public int setRemoteViewConfig(DingRtcVideoCanvas canvas, String uid, DingRtcVideoTrack track) { return 0; }

    /**
     * Audio publishing is not recorded, so the others' track notices follow only the mic mute,
     * whereas the SDK stops sending the mic when publishing is off.
     */
    public int publishLocalAudioStream(boolean enable) { return 0; }

    public synchronized int publishLocalVideoStream(boolean enable) {
        publishVideo = enable;
        return 0;
    }

    public int subscribeAllRemoteAudioStreams(boolean enable) {
        remoteAudio = enable;
        return 0;
    }

    public boolean isRemoteAudioSubscribed() { return remoteAudio; }

    /**
     * Video subscription is not recorded, whereas the SDK stops receiving remote video when it is
     * turned off.
     */
    public int subscribeAllRemoteVideoStreams(boolean enable) { return 0; }

    public int enableSpeakerphone(boolean enable) {
        speakerphone = enable;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() { return speakerphone; }

    public int muteLocalMic(boolean mute, DingRtcMuteLocalAudioMode mode) {
        micMuted = mute;
        return 0;
    }

    public boolean isLocalMicMuted() { return micMuted; }

    public int muteLocalCamera(boolean mute, DingRtcVideoTrack track) {
        if (track == DingRtcVideoTrack.DingRtcVideoTrackCamera) cameraMuted = mute;
        return 0;
    }

    public synchronized int enableLocalVideo(boolean enable) {
        if (localVideo != enable && isInCall()) {
            for (DingRtcEngine other : others()) other.notify(l -> l.onUserVideoEnabled(userId, enable));
        }
        localVideo = enable;
        return 0;
    }

    public int startPreview() { return 0; }

    public int stopPreview() { return 0; }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public boolean isFrontCamera() { return frontCamera; }

    /** Shares the screen given the capture consent; the others subscribe to it. */
    public synchronized int startScreenShare(Intent consent, DingRtcScreenShareMode mode) {
        if (consent == null || !isInCall()) return -1;
        screenShare = true;
        notify(l -> l.onScreenSharePublishStateChanged(DingRtcPublishState.DingRtcStatsNoPublish, DingRtcPublishState.DingRtcStatsPublished, 0, channel));
        for (DingRtcEngine other : others()) other.notify(l -> l.onScreenShareSubscribeStateChanged(userId, DingRtcSubscribeState.DingRtcStatsNoSubscribe, DingRtcSubscribeState.DingRtcStatsSubscribed, 0, channel));
        announceTracks();
        return 0;
    }

    public synchronized int stopScreenShare() {
        if (!screenShare) return 0;
        screenShare = false;
        String current = channel;
        notify(l -> l.onScreenSharePublishStateChanged(DingRtcPublishState.DingRtcStatsPublished, DingRtcPublishState.DingRtcStatsNoPublish, 0, current));
        for (DingRtcEngine other : others()) other.notify(l -> l.onScreenShareSubscribeStateChanged(userId, DingRtcSubscribeState.DingRtcStatsSubscribed, DingRtcSubscribeState.DingRtcStatsNoSubscribe, 0, current));
        announceTracks();
        return 0;
    }

    public boolean isScreenSharePublished() { return screenShare; }
}
