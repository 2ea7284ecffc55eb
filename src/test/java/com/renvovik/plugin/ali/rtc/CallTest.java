/*
 * Robolectric tests that drive a call from the script's side of the module to its end. A start
 * call asks for permissions, and the answers open AliAtcActivity. A second engine joined to the
 * same channel plays the other party. Each test then checks the page's visible text, the engine's
 * state, and the JSON results and log lines handed back to the script. The shared fixtures and
 * helpers (module, page, run, join, tap, shown, heard, results, answer) come from CallCase.
 */
package com.renvovik.plugin.ali.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ding.rtc.DingRtcEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class CallTest extends CallCase {
    @Test
    public void videoCallRunsFromPermissionsToTheOtherSideLeaving() throws Exception {
        // An 8x8 PNG written to a temp file gives the avatar URI a real image to load, which the
        // later check that iv_avatar holds a drawable depends on.
        File avatar = Files.createTempDirectory("rtc").resolve("avatar.png").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", avatar);
        String waiting = "file:///waiting.mp3";
        // ShadowMediaPlayer only prepares data sources it has media info for, so the waiting tone
        // is registered as 5000 ms long; the create listener then collects each player so the test
        // can ask whether it is playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(waiting), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        List<Object> logs = new ArrayList<>();
        module.addLogCallback(keep(logs));

        // The extra fields are appended after the channel id; with shareScreenEnabled false the
        // screen-share button is absent from the shown text below, unlike the calls that pass no
        // extras.
        module.startVideoCall(json("c12", ",\"avatar\":\"" + avatar.toURI() + "\",\"waitingAudioUrl\":\"" + waiting + "\",\"shareScreenEnabled\":false"));
        // run.run advances the clock by milliseconds, as the 3000 ms step below turning 00:00 into
        // 00:03 shows.
        run.run(100);
        // The camera is asked for first, and the microphone request only follows once it is
        // granted, so the two answers must come in this order; code 1 answers the camera and code
        // 2 the microphone.
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        answer(1, true);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        answer(2, true);
        AliAtcActivity call = run.top(AliAtcActivity.class);
        // Before the other side joins there is no timer text, and the waiting tone is playing.
        assertEquals("Alice / 切换摄像头 / 挂断 / 切到语音", shown());
        assertTrue(players.get(0).isPlaying());

        // The other party joining c12 stops the waiting tone and starts the timer at 00:00.
        DingRtcEngine other = join("c12");
        assertFalse(players.get(0).isPlaying());
        TextView time = call.findViewById(R.id.tv_time);
        assertEquals("00:00", time.getText().toString());
        // 3000 ms of clock moves the timer from 00:00 to 00:03.
        run.run(3000);
        assertEquals("00:03", time.getText().toString());
        assertNotNull(((ImageView) call.findViewById(R.id.iv_avatar)).getDrawable());
        assertEquals(List.of("me online"), heard);

        // The other party leaving ends the call: within 600 ms the page closes and the script
        // receives code -1 with the SDK's offline reason and a readable message.
        other.leaveChannel();
        run.run(600);
        assertNull(run.top(AliAtcActivity.class));
        assertEquals(List.of("{\"code\":-1,\"ali_rtc_message\":\"DingRtcUserOfflineQuit\",\"message\":\"对方离线\"}"), results);
        // The log callback received the join result, 0 here.
        assertTrue(logs.contains("加入频道结果：0"));
    }

    @Test
    public void callPageControls() {
        AliAtcActivity call = videoCall(json("c13", ""));
        DingRtcEngine engine = module.getEngine();
        join("c13");
        View buttons = call.findViewById(R.id.video_layout);
        // Tapping the video area toggles the button row between GONE and VISIBLE.
        tap(R.id.rl_video);
        assertEquals(View.GONE, buttons.getVisibility());
        tap(R.id.rl_video);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // The engine starts on the front camera, so one switch leaves it on the back one.
        tap(R.id.switch_camera);
        assertFalse(engine.isFrontCamera());

        // Switching to voice brings the timer into the shown text, and the other side hears that
        // this user's video went off.
        tap(R.id.audio_video);
        assertEquals("00:00 / Alice / 屏幕 共享 / 麦克风已开 / 挂断 / 扬声器已开", shown());
        assertEquals(List.of("me online", "me video false"), heard);
        tap(R.id.switch_mic);
        assertTrue(engine.isLocalMicMuted());
        assertEquals(R.mipmap.voice_off, iconOf(call.findViewById(R.id.switch_mic)));
        tap(R.id.loudspeaker);
        assertFalse(engine.isSpeakerphoneEnabled());
        assertEquals(R.mipmap.loudspeaker_off, iconOf(call.findViewById(R.id.loudspeaker)));
        // substring(8) drops the "00:00 / " prefix (five timer characters plus " / "), so the
        // check does not depend on elapsed time.
        assertEquals("Alice / 屏幕 共享 / 麦克风已关 / 挂断 / 扬声器已关", shown().substring(8));
        tap(R.id.switch_mic);
        // Turning the mic back on leaves the speaker off and remote audio still subscribed.
        assertFalse(engine.isLocalMicMuted());
        assertTrue(engine.isRemoteAudioSubscribed());
        assertEquals("Alice / 屏幕 共享 / 麦克风已开 / 挂断 / 扬声器已关", shown().substring(8));

        // Hanging up from the page closes it and reports code -5 with an empty SDK message; the
        // last thing the other side hears is this user going offline.
        tap(R.id.voice_hang_up);
        assertNull(run.top(AliAtcActivity.class));
        assertEquals(List.of("{\"code\":-5,\"ali_rtc_message\":\"\",\"message\":\"通话结束\"}"), results);
        assertEquals("me offline", heard.get(heard.size() - 1));
    }

    @Test
    public void eachEventReachesTheScriptAsThePagesResult() {
        // The expected list holds one result per event, in order: the join in r1 after its page
        // was closed, then the camera-off in r2. The leave in r1 and the close at the end add
        // none.
        videoCall(json("r1", ""));
        module.closeCallPage();
        run.run(500);
        join("r1").leaveChannel();
        run.run(500);
        AliAtcActivity call = videoCall(json("r2", ""));
        // The other side turning its camera off switches the page to the voice layout.
        join("r2").enableLocalVideo(false);
        run.run(100);
        assertEquals(View.VISIBLE, call.findViewById(R.id.rl_voice).getVisibility());
        module.closeCallPage();
        run.run(500);
        assertEquals(List.of("{\"code\":1,\"ali_rtc_message\":\"\",\"message\":\"加入频道\"}",
                "{\"code\":-2,\"ali_rtc_message\":\"\",\"message\":\"对方关闭相机流采集\"}"), results);
    }

    @Test
    public void hangUpFromTheScriptClosesTheCallPageAndTheScriptsPage() {
        List<Object> logs = new ArrayList<>();
        module.addLogCallback(keep(logs));
        videoCall(json("c16", ""));
        join("c16");
        // hangUp from the script ends the call, closes the call page and also finishes the
        // script's own page.
        module.hangUp();
        run.run(200);
        assertNull(run.top(AliAtcActivity.class));
        assertTrue(page.isFinishing());
        assertEquals(List.of("me online", "me offline"), heard);
        assertEquals(List.of("{\"code\":-5,\"ali_rtc_message\":\"\",\"message\":\"通话结束\"}"), results);

        // The module serves the next call with its callbacks and events.
        logs.clear();
        AliAtcActivity next = videoCall(json("c16b", ""));
        join("c16b");
        run.run(2000);
        assertEquals("00:02", ((TextView) next.findViewById(R.id.tv_time)).getText().toString());
        // logs was cleared before this call, so this join result comes from the second call.
        assertTrue(logs.contains("加入频道结果：0"));
    }
}
