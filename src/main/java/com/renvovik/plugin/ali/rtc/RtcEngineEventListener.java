/*
 * Hands each engine callback it overrides to every handler registered through addHandler, one
 * after another in the order they were added. The handlers live in a copy-on-write list, so each
 * loop walks the snapshot it started with. A handler that adds or removes itself, or another
 * handler, during a callback does not disturb that loop. The change takes effect from the next
 * callback on. The register and unregister calls may come from other threads while the engine is
 * calling in.
 */
package com.renvovik.plugin.ali.rtc;

import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngineEventListener;
import com.renvovik.plugin.ali.rtc.base.RtcEngineEventHandler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's listener. It keeps each registered handler once and hands every engine callback to
 * each of them; a handler may remove itself while a callback is being handed on.
 */
public class RtcEngineEventListener extends DingRtcEngineEventListener {
    /**
     * Writes copy the whole array and reads take no lock, which suits a handful of handlers that
     * change rarely and callbacks that arrive often.
     */
    private final CopyOnWriteArrayList<RtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();

    public void addHandler(RtcEngineEventHandler handler) {
        // addIfAbsent compares with equals, so registering the same handler twice keeps one entry
        // and it hears each callback once.
        handlers.addIfAbsent(handler);
    }

    public void removeHandler(RtcEngineEventHandler handler) {
        // Removing a handler that was never added leaves the list unchanged.
        handlers.remove(handler);
    }

    public void removeAllHandlers() {
        // After this, callbacks still arrive but reach no one until a handler is added again.
        handlers.clear();
    }

    @Override
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
        // A handler that throws ends this loop, so the handlers after it miss this one callback;
        // the same holds for every method below.
        for (RtcEngineEventHandler handler : handlers) handler.onJoinChannelResult(result, channel, userId, elapsed);
    }

    @Override
    public void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats) {
        for (RtcEngineEventHandler handler : handlers) handler.onLeaveChannelResult(result, stats);
    }

    @Override
    public void onOccurError(int error, String message) {
        for (RtcEngineEventHandler handler : handlers) handler.onOccurError(error, message);
    }

    @Override
    public void onRemoteUserOnLineNotify(String uid, int elapsed) {
        for (RtcEngineEventHandler handler : handlers) handler.onRemoteUserOnLineNotify(uid, elapsed);
    }

    @Override
    public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) {
        for (RtcEngineEventHandler handler : handlers) handler.onRemoteUserOffLineNotify(uid, reason);
    }

    @Override
    public void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audioTrack, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        for (RtcEngineEventHandler handler : handlers) handler.onRemoteTrackAvailableNotify(uid, audioTrack, videoTrack);
    }

    @Override
    public void onUserVideoEnabled(String uid, boolean enabled) {
        for (RtcEngineEventHandler handler : handlers) handler.onUserVideoEnabled(uid, enabled);
    }

    @Override
    public void onScreenSharePublishStateChanged(DingRtcEngine.DingRtcPublishState oldState, DingRtcEngine.DingRtcPublishState newState, int elapseSinceLastState, String channel) {
        for (RtcEngineEventHandler handler : handlers) handler.onScreenSharePublishStateChanged(oldState, newState, elapseSinceLastState, channel);
    }

    @Override
    public void onScreenShareSubscribeStateChanged(String uid, DingRtcEngine.DingRtcSubscribeState oldState, DingRtcEngine.DingRtcSubscribeState newState, int elapseSinceLastState, String channel) {
        for (RtcEngineEventHandler handler : handlers) handler.onScreenShareSubscribeStateChanged(uid, oldState, newState, elapseSinceLastState, channel);
    }
}
