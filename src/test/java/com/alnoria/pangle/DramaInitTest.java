/*
 * Robolectric tests of how AlnoRiaNativeModule reports initialisation through getStatus. The cases
 * are refused JSON, an unsupported CPU, a missing config asset, a failing ad host, and finally
 * success. Initialisation sends a broadcast to AdHostReceiver carrying a ResultReceiver under
 * "reply". The code and message sent back through it become the status.
 */
package com.alnoria.pangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alnoria.nativebridge.AdHostReceiver;
import com.alnoria.nativebridge.AlnoRiaNativeModule;
import com.mimemex.wxyanxuan.AppRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleInitOptions;
import uts.sdk.modules.alnoriaPangle.IndexKt;

/** The bridge keeps its state between methods, so they run in name order: a before any initialisation, d last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DramaInitTest {
    private final AppRun run = new AppRun();
    private AlnoRiaNativeModule module;

    @Before
    public void launch() throws Exception {
        // A new page and module for each test, read through the helpers below.
        module = run.launch().createModule(AlnoRiaNativeModule.class);
    }

    private JSONObject status() throws Exception {
        return new JSONObject(module.getStatus());
    }

    private String state(String requestId) throws Exception {
        // Takes the result for the id and keeps only its state.
        return new JSONObject(module.consumeResult(requestId)).getString("state");
    }

    @Test
    public void a_beforeInitialisationEveryRequestAnswersNotReady() throws Exception {
        // Before initialisation, every request comes back with an id whose result is NOT_READY.
        assertEquals("NOT_READY", state(module.requestDramas("{}")));
        assertEquals("NOT_READY", state(module.requestFavorites("{}")));
        assertEquals("NOT_READY", state(module.setFavorite("{\"dramaId\":\"7001001\"}")));
        assertEquals("NOT_READY", state(module.showTaskReward("{\"userId\":\"u1\",\"eventKey\":\"e1\"}")));
        assertEquals("NOT_READY", state(module.showStartupAd("{}")));
        // The open calls answer false instead, and show a toast asking to wait for initialisation.
        assertFalse(module.openHome("{}"));
        assertFalse(module.openDetail("{\"dramaId\":\"7001001\"}"));
        assertEquals("等待初始化", ShadowToast.getTextOfLatestToast());
        assertFalse(module.isReady());
    }

    @Test
    public void b_invalidJsonAndAnX86DeviceAreRefused() throws Exception {
        // JSON that cannot be parsed is refused before any state changes, so the status stays
        // IDLE.
        assertFalse(module.initialize("{adAppId:"));
        assertEquals("IDLE", status().getString("state"));
        // With x86_64 listed first among the supported ABIs, initialise is refused with
        // AD_INIT_FAILED and a message about the CPU architecture.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        assertFalse(module.initialize("{}"));
        assertEquals("AD_INIT_FAILED", status().getString("state"));
        assertEquals("此设备CPU架构不支持广告组件，请使用ARM安卓手机", status().getString("message"));
        // Neither refusal sends a broadcast to the ad host.
        assertTrue(shadowOf(run.app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void c_missingConfigAndAdSdkFailureAreReported() throws Exception {
        // The Kotlin entry point, given only a config asset name that does not exist, answers
        // false and sets CONFIG_MISSING.
        assertFalse(IndexKt.getInitAlnoRiaPangle().invoke(new AlnoRiaPangleInitOptions(null, null, null, "absent.json", null)));
        assertEquals("CONFIG_MISSING", status().getString("state"));

        // Default options pass the checks, so initialise answers true and sends the broadcast.
        assertTrue(module.initialize("{}"));
        Intent sent = shadowOf(run.app).getBroadcastIntents().get(0);
        assertEquals(AdHostReceiver.class.getName(), sent.getComponent().getClassName());
        // The stand-in host answers 0 once the looper runs, so its failing reply is handed in before and read at once.
        Bundle data = new Bundle();
        data.putString("message", "广告SDK启动失败（4000）");
        ((ResultReceiver) sent.getParcelableExtra("reply")).send(4000, data);
        assertEquals("AD_INIT_FAILED", status().getString("state"));
        assertEquals("广告SDK启动失败（4000）", status().getString("message"));
    }

    @Test
    public void d_moduleInitialiseStartsTheAdHostThenTheDramaSdk() throws Exception {
        // The ids passed in are echoed back in the status once it is READY.
        assertTrue(module.initialize("{\"adAppId\":\"5001\",\"contentAppId\":\"6001\",\"appName\":\"热剧\"}"));
        // After 200 the ad host has answered, the drama SDK is up, and isReady turns true.
        run.run(200);
        JSONObject status = status();
        assertEquals("READY", status.getString("state"));
        assertEquals("5001", status.getString("adAppId"));
        assertTrue(module.isReady());
    }
}
