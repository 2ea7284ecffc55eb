/*
 * Robolectric test of the call page's screen-share button. A cancelled capture consent publishes
 * nothing, while an accepted one publishes the screen share and turns the button red. A further
 * tap stops the share.
 */
package com.renvovik.plugin.ali.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ding.rtc.DingRtcEngine;

import org.junit.Test;

import java.util.List;

public class ShareTest extends CallCase {
    @Test
    public void shareButtonSharesTheScreenOnConsent() {
        AliAtcActivity call = videoCall(json("s14", ""));
        DingRtcEngine engine = module.getEngine();
        join("s14");
        tap(R.id.btn_share);
        // The last intent sent outside the app is the capture request, and its result is delivered
        // twice: once cancelled, once accepted.
        Intent capture = run.outside.get(run.outside.size() - 1);
        shadowOf(call).receiveResult(capture, Activity.RESULT_CANCELED, null);
        run.run(100);
        assertFalse(engine.isScreenSharePublished());

        tap(R.id.btn_share);
        shadowOf(call).receiveResult(capture, Activity.RESULT_OK, new Intent());
        run.run(100);
        // While sharing, the button reads 关闭 共享, and the other side is subscribed to the screen
        // stream.
        assertEquals("00:00 / Alice / 关闭 共享 / 切换摄像头 / 挂断 / 切到语音", shown());
        assertEquals(R.drawable.share_btn_red, resourceOf(call.findViewById(R.id.btn_share).getBackground()));
        assertEquals(List.of("me online", "me screen DingRtcStatsSubscribed"), heard);

        // A third tap stops publishing at once with no consent step, and the other side's screen
        // subscription drops.
        tap(R.id.btn_share);
        assertFalse(engine.isScreenSharePublished());
        assertEquals("00:00 / Alice / 屏幕 共享 / 切换摄像头 / 挂断 / 切到语音", shown());
        assertEquals("me screen DingRtcStatsNoSubscribe", heard.get(2));
    }
}
