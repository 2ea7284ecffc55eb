/*
 * Runs a video call the way the mini program's script would and prints what happens instead of
 * asserting it. AppRun opens the app, and the module starts the call from JSON. The camera and
 * microphone requests are answered in that order, which opens the call page. A second
 * DingRtcEngine then joins the same channel as the other side, and the run prints the page text,
 * whether the avatar is shown, and whether the page stays open after the other side leaves.
 */
package com.mimemex.wxyanxuan;

import android.Manifest;
import android.widget.ImageView;

import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngineEventListener;
import com.renvovik.plugin.ali.rtc.AliAtcActivity;
import com.renvovik.plugin.ali.rtc.AliRtcModule;
import com.renvovik.plugin.ali.rtc.R;

import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * A video call as the mini program's script makes it, with the other side played by a second
 * engine. Run by name: mvn -B -q test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * Both the one-shot and the keep-alive invoke go to the same consumer, so each callback is
     * printed whichever way the module calls it.
     */
    private static UniJSCallback callback(Consumer<Object> print) {
        return new UniJSCallback() {
            @Override public void invoke(Object data) { print.accept(data); }

            @Override public void invokeAndKeepAlive(Object data) { print.accept(data); }
        };
    }

    @Test
    public void videoCall() throws Exception {
        AppRun run = new AppRun();
        DCUniMPActivity page = run.launch();
        // Writes a 16×16 PNG to a temporary directory, so the avatar field points at a real file
        // URI.
        File avatar = Files.createTempDirectory("call").resolve("alice.png").toFile();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", avatar);

        // The script's part: the module, its two callbacks, and the call with its json.
        AliRtcModule rtc = page.createModule(AliRtcModule.class);
        // Only log lines containing 频道 are printed.
        rtc.addLogCallback(callback(line -> {
            if (line.toString().contains("频道")) System.out.println("script log: " + line);
        }));
        rtc.addRliRtcCallback(callback(result -> System.out.println("script callback: " + result)));
        rtc.startVideoCall("{\"channelId\":\"demo\",\"appId\":\"app\",\"token\":\"token\",\"userId\":\"alice\",\"gslbServer\":\"\","
                + "\"userName\":\"Alice\",\"avatar\":\"" + avatar.toURI() + "\",\"shareScreenEnabled\":true}");
        // Runs the looper for 100 ms after the start, so the permission requests below have been
        // made.
        run.run(100);

        System.out.println("the user allows the camera, then the microphone");
        // Request code 1 is the camera and 2 the microphone, the same mapping CallCase.answer
        // uses. Each answer also runs the looper for 100 ms.
        run.answerPermissions(page, 1, true, Manifest.permission.CAMERA);
        run.answerPermissions(page, 2, true, Manifest.permission.RECORD_AUDIO);
        // top returns null here if no call page has opened.
        AliAtcActivity call = run.top(AliAtcActivity.class);
        System.out.println("call page: " + AppRun.texts(call.getWindow().getDecorView()));

        DingRtcEngine bob = DingRtcEngine.create(run.app, "");
        bob.setRtcEngineEventListener(new DingRtcEngineEventListener() {
            @Override public void onRemoteUserOnLineNotify(String uid, int elapsed) { System.out.println("Bob sees " + uid + " online"); }

            @Override public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) { System.out.println("Bob sees " + uid + " offline"); }
        });
        DingRtcAuthInfo auth = new DingRtcAuthInfo();
        auth.channelId = "demo";
        auth.userId = "bob";
        // Video publishing is turned on before joining channel demo, the channelId Alice's JSON
        // uses.
        bob.publishLocalVideoStream(true);
        bob.joinChannel(auth, "bob");
        // After 3 s the run prints the call page's text and whether the ImageView R.id.iv_avatar
        // holds a drawable.
        run.run(3000);
        System.out.println("after 3 s with Bob: " + AppRun.texts(call.getWindow().getDecorView())
                + "; avatar shown: " + (((ImageView) call.findViewById(R.id.iv_avatar)).getDrawable() != null));

        bob.leaveChannel();
        // Runs for 600 ms after Bob leaves, then prints whether a call page is still open.
        run.run(600);
        System.out.println("Bob left; call page open: " + (run.top(AliAtcActivity.class) != null));
    }
}
