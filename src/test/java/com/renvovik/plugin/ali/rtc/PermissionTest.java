/*
 * Robolectric tests of the module's permission handling. They cover the script's yes/no queries
 * for camera and microphone, a voice call asking only for the microphone, and denials that lead to
 * a settings dialog instead of a call page.
 */
package com.renvovik.plugin.ali.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PermissionTest extends CallCase {
    @Test
    public void scriptAsksWhetherCameraAndMicrophoneAreAllowed() {
        List<Object> answers = new ArrayList<>();
        for (int code = 1; code <= 2; code++) {
            // Code 1 pairs with the camera query and code 2 with the microphone query; the six
            // expected answers are three per permission, camera first.
            Consumer<UniJSCallback> ask = code == 1 ? module::isCameraPermission : module::isRecordAudioPermission;
            ask.accept(keep(answers));
            answer(code, false);
            ask.accept(keep(answers));
            answer(code, true);
            ask.accept(keep(answers));
        }
        assertEquals(List.of(false, true, true, false, true, true), answers);
    }

    @Test
    public void voiceCallAsksOnlyForTheMicrophone() {
        module.startVoiceCall(json("p1", ""));
        run.run(100);
        // A voice call requests RECORD_AUDIO alone, with no camera request before it.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(page).getLastRequestedPermission().requestedPermissions);
        answer(2, true);
        assertEquals("Alice / 屏幕 共享 / 麦克风已开 / 挂断 / 扬声器已开", shown());
        join("p1");
        // The other side sees no video track from this user.
        assertEquals(List.of("me DingRtcVideoTrackNo"), tracks);
    }

    @Test
    public void aDenialOffersTheSettings() {
        module.startVideoCall(json("p2", ""));
        run.run(100);
        // Denying the camera shows a dialog naming it, and its positive button opens this app's
        // details settings.
        answer(1, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该功能需要获取相机权限才能正常使用！", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.run(100);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, run.outside.get(run.outside.size() - 1).getAction());

        module.startVideoCall(json("p2", ""));
        run.run(100);
        // On a retry, a granted camera followed by a denied microphone gives the microphone
        // dialog, and no call page opens.
        answer(1, true);
        answer(2, false);
        assertEquals("该功能需要获取麦克风权限才能正常使用！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(run.top(AliAtcActivity.class));
    }
}
