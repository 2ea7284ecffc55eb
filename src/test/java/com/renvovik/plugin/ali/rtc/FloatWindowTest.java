/*
 * Robolectric tests for moving a running call out of AliAtcActivity into a floating window run by
 * FloatWindowService, and back again. The move is triggered both by the page's zoom button and by
 * the script's closeCallPage and startVideoCall. The tests check the overlay-permission dialog and
 * the settings round trip, that the timer keeps counting, and that the mic mute and voice icon
 * survive the move. They also check that hang-up or the other side leaving removes the window.
 */
package com.renvovik.plugin.ali.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ding.rtc.DingRtcEngine;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class FloatWindowTest extends CallCase {
    /**
     * Finds the floating window among the views held by the shadow window manager, picking the one
     * that contains the voice button; null when none is attached.
     */
    private View window() {
        ShadowWindowManagerImpl windows = Shadow.extract(run.app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) if (view.findViewById(R.id.iv_voice_btn) != null) return view;
        return null;
    }

    private void tapWindow() {
        View window = window();
        // Down and up at the same point 50 ms apart with no move in between, so the window
        // receives a plain tap; the 500 ms run then lets the call page come back.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        run.run(500);
    }

    @Test
    public void zoomOutAsksForTheOverlayAndATapBringsTheCallBack() {
        AliAtcActivity call = videoCall(json("f15", ""));
        // The mic is muted before the other side joins, so the final check shows the mute survived
        // the window round trip.
        tap(R.id.switch_mic);
        join("f15");
        run.run(2000);
        // Without overlay permission, zoom asks through a dialog, and its positive button sends
        // the user to the overlay settings screen.
        tap(R.id.zoom_small);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("缩小窗口需要你授权使用悬浮窗权限", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.run(100);
        Intent overlay = run.outside.get(run.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Granting in the shadow settings and then delivering the result to the page moves the
        // call into FloatWindowService and closes the page.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(call).receiveResult(overlay, Activity.RESULT_OK, null);
        run.run(700);
        assertNull(run.top(AliAtcActivity.class));
        assertNotNull(run.service(FloatWindowService.class));
        // Only code 0 for the other side coming online reached the script; moving to the window
        // sent no result.
        assertEquals(List.of("{\"code\":0,\"ali_rtc_message\":\"\",\"message\":\"对方上线\"}"), results);
        assertTrue(module.getEngine().isLocalMicMuted());

        run.run(2000);
        // Since the join the clock has moved 2000+100+700+2000+500 ms, which is 5.3 s, so the page
        // shows 00:05; one more second gives 00:06.
        tapWindow();
        assertNull(run.service(FloatWindowService.class));
        assertTrue(shown(), shown().startsWith("00:05 / Alice"));
        run.run(1000);
        assertTrue(shown(), shown().startsWith("00:06 / Alice"));
        // With the permission now granted, a second zoom goes straight to the window and no new
        // dialog appears.
        tap(R.id.zoom_small);
        assertNotNull(window());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scriptMovesTheCallIntoTheWindowAndBack() {
        String json = json("f15b", "");
        videoCall(json);
        DingRtcEngine other = join("f15b");
        run.run(2000);
        // closeCallPage during a live call moves the call into the floating window rather than
        // ending it.
        module.closeCallPage();
        run.run(1000);
        assertNull(run.top(AliAtcActivity.class));
        assertNotNull(window());

        // Starting a call with the same JSON while the window is up stops the service and reopens
        // the page; after 2000+1000+500 ms the timer reads 00:03.
        module.startVideoCall(json);
        run.run(500);
        assertNull(run.service(FloatWindowService.class));
        assertTrue(shown(), shown().startsWith("00:03 / Alice"));

        module.closeCallPage();
        run.run(500);
        // After another close and the other side leaving, both the service and the window are
        // gone, and a fresh call page can still open.
        other.leaveChannel();
        run.run(500);
        assertNull(run.service(FloatWindowService.class));
        assertNull(window());
        assertNotNull(videoCall(json("f15c", "")));
    }

    @Test
    public void aVoiceCallKeepsItsMutedMicAndVoiceIconThroughTheWindow() {
        // Granting the microphone up front lets the voice call page open without any permission
        // answer.
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.startVoiceCall(json("f6", ""));
        run.run(100);
        tap(R.id.switch_mic);
        DingRtcEngine engine = module.getEngine();
        module.closeCallPage();
        run.run(500);
        // The mute set on the page holds after the page has closed.
        assertTrue(engine.isLocalMicMuted());
        join("f6", false);
        // In a voice call the window shows its voice icon.
        assertEquals(View.VISIBLE, window().findViewById(R.id.iv_voice_btn).getVisibility());

        tapWindow();
        // Back on the page the mic label still reads off, and one tap turns it on in both the
        // engine and the label.
        assertTrue(shown(), shown().contains("麦克风已关"));
        tap(R.id.switch_mic);
        assertFalse(engine.isLocalMicMuted());
        assertTrue(shown(), shown().contains("麦克风已开"));
    }

    @Test
    public void hangUpFromTheScriptClosesTheWindow() {
        videoCall(json("f16", ""));
        join("f16");
        module.closeCallPage();
        run.run(500);
        // hangUp while the call sits in the window stops the service and finishes the script's
        // page, and the other side sees this user go offline.
        module.hangUp();
        run.run(500);
        assertNull(run.service(FloatWindowService.class));
        assertTrue(page.isFinishing());
        assertEquals(List.of("me online", "me offline"), heard);
    }
}
