/*
 * Base for call tests on AliRtcModule. Before each test, open launches the app, creates the module
 * on the mini program page and stores every callback answer in results. Helpers build the start
 * JSON, answer the camera and microphone requests, and start a video call with both permissions
 * already granted. They also let a second engine join a channel, recording what it hears in heard
 * and tracks. Others read the call page's text, tap its views, and find the resource behind a
 * drawable or a button's icon.
 */
package com.renvovik.plugin.ali.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngineEventListener;
import com.mimemex.wxyanxuan.AppRun;

import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A call as the script starts it in the opened mini program, with the other side on a second engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallCase {
    /**
     * Every answer the module gives through its callback, in the order it came.
     */
    protected final List<Object> results = new ArrayList<>();
    /** What the other side's engine is told. */
    protected final List<String> heard = new ArrayList<>();
    /** The video track the other side is told of, per user. */
    protected final List<String> tracks = new ArrayList<>();
    /**
     * These three fields are set again by open before each test.
     */
    protected AppRun run;
    protected DCUniMPActivity page;
    protected AliRtcModule module;

    @Before
    public void open() throws ReflectiveOperationException {
        run = new AppRun();
        page = run.launch();
        module = page.createModule(AliRtcModule.class);
        module.addRliRtcCallback(keep(results));
    }

    /**
     * Both invoke kinds add to the list, so single-shot and kept-alive answers are recorded alike.
     */
    protected static UniJSCallback keep(List<Object> into) {
        return new UniJSCallback() {
            @Override public void invoke(Object data) { into.add(data); }

            @Override public void invokeAndKeepAlive(Object data) { into.add(data); }
        };
    }

    /**
     * more is placed just before the closing brace with no separator. For example, json("c",
     * ",\"shareScreenEnabled\":true") ends with "userName":"Alice","shareScreenEnabled":true}.
     */
    protected static String json(String channel, String more) {
        return "{\"channelId\":\"" + channel + "\",\"appId\":\"app\",\"token\":\"token\",\"userId\":\"me\",\"gslbServer\":\"\",\"userName\":\"Alice\"" + more + "}";
    }

    /** The user's answer to the permission request with this code: 1 camera, 2 microphone. */
    protected void answer(int code, boolean granted) {
        // Any code other than 1 is treated as the microphone request.
        run.answerPermissions(page, code, granted, code == 1 ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO);
    }

    /** Starts a video call with both permissions held and returns the call page. */
    protected AliAtcActivity videoCall(String json) {
        // Grants both permissions up front instead of answering requests, then starts the call.
        // Returns null if no call page opened within 100 ms.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        module.startVideoCall(json);
        run.run(100);
        return run.top(AliAtcActivity.class);
    }

    /** The other side joins the channel with its camera on. */
    protected DingRtcEngine join(String channel) {
        return join(channel, true);
    }

    /**
     * The listener turns each notification into a string in heard, or in tracks for track notices,
     * so tests can compare them in order. The other side always joins as user other.
     */
    protected DingRtcEngine join(String channel, boolean video) {
        DingRtcEngine other = DingRtcEngine.create(run.app, "");
        other.setRtcEngineEventListener(new DingRtcEngineEventListener() {
            @Override public void onRemoteUserOnLineNotify(String uid, int elapsed) { heard.add(uid + " online"); }

            @Override public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) { heard.add(uid + " offline"); }

            @Override public void onUserVideoEnabled(String uid, boolean enabled) { heard.add(uid + " video " + enabled); }

            @Override public void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audio, DingRtcEngine.DingRtcVideoTrack video) { tracks.add(uid + " " + video); }

            @Override public void onScreenShareSubscribeStateChanged(String uid, DingRtcEngine.DingRtcSubscribeState oldState, DingRtcEngine.DingRtcSubscribeState newState, int elapsed, String channel) {
                heard.add(uid + " screen " + newState);
            }
        });
        DingRtcAuthInfo auth = new DingRtcAuthInfo();
        auth.channelId = channel;
        auth.userId = "other";
        // The camera flag is set before joining, so video false joins with the camera off.
        other.publishLocalVideoStream(video);
        other.joinChannel(auth, "other");
        run.run(100);
        return other;
    }

    protected String shown() {
        return AppRun.texts(run.top(AliAtcActivity.class).getWindow().getDecorView());
    }

    /**
     * The id is looked up on the newest call page. The looper then runs for 200 ms so the click's
     * effects appear before the caller checks.
     */
    protected void tap(int id) {
        run.top(AliAtcActivity.class).findViewById(id).performClick();
        run.run(200);
    }

    protected static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Expects the button to be a ViewGroup whose first child is an ImageView. Anything else throws
     * a ClassCastException.
     */
    protected static int iconOf(View button) {
        return resourceOf(((ImageView) ((ViewGroup) button).getChildAt(0)).getDrawable());
    }
}
