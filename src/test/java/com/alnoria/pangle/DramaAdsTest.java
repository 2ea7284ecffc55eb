/*
 * Robolectric tests of the reward and startup ad requests of AlnoRiaNativeModule after
 * initialisation with default options. Each request returns an id, and consumeResult on that id
 * gives a JSON result with a state and a message. Once a final result has been taken, a second
 * read gives an empty string. A task reward plays only after the positive button of the safety
 * dialog is pressed.
 */
package com.alnoria.pangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alnoria.nativebridge.AlnoRiaNativeModule;
import com.mimemex.wxyanxuan.AppRun;

import io.dcloud.feature.sdk.DCUniMPActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleStartupAdOptions;
import uts.sdk.modules.alnoriaPangle.IndexKt;

@RunWith(RobolectricTestRunner.class)
public class DramaAdsTest {
    private final AppRun run = new AppRun();
    private DCUniMPActivity page;
    private AlnoRiaNativeModule module;

    @Before
    public void initialise() throws Exception {
        page = run.launch();
        module = page.createModule(AlnoRiaNativeModule.class);
        // Empty JSON, so every option falls back to its default.
        module.initialize("{}");
        run.run(200);
    }

    private String state(String requestId) throws Exception {
        // Reading a LOADING state here does not stop the final result from being read later under
        // the same id.
        return new JSONObject(module.consumeResult(requestId)).getString("state");
    }

    private void answerSafetyDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive label confirms that the latest dialog is the safety prompt before a button
        // is pressed.
        assertEquals("安全观看", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(button).performClick();
        // Lets the answer and the ad flow run before the result is read.
        run.run(100);
    }

    @Test
    public void taskRewardWatchedToTheEndIsVerifiedOnce() throws Exception {
        String id = module.showTaskReward("{\"userId\":\"u1\",\"eventKey\":\"daily-task\"}");
        assertEquals("LOADING", state(id));
        run.run(100);
        answerSafetyDialog(DialogInterface.BUTTON_POSITIVE);
        JSONObject result = new JSONObject(module.consumeResult(id));
        assertEquals("SUCCESS", result.getString("state"));
        assertEquals("广告完整观看，奖励验证成功", result.getString("message"));
        // A final result is handed out once, and the second read is empty.
        assertEquals("", module.consumeResult(id));
    }

    @Test
    public void taskRewardDeclinedOrIncompleteIsNotShown() throws Exception {
        String id = module.showTaskReward("{\"userId\":\"u1\",\"eventKey\":\"daily-task\"}");
        run.run(100);
        answerSafetyDialog(DialogInterface.BUTTON_NEGATIVE);
        JSONObject result = new JSONObject(module.consumeResult(id));
        assertEquals("CANCELLED", result.getString("state"));
        assertEquals("已取消观看广告", result.getString("message"));
        // Without eventKey the request fails at once with ERROR and shows no dialog.
        JSONObject incomplete = new JSONObject(module.consumeResult(module.showTaskReward("{\"userId\":\"u1\"}")));
        assertEquals("ERROR", incomplete.getString("state"));
        assertEquals("广告任务参数不完整", incomplete.getString("message"));
    }

    @Test
    public void startupSplashRunsOneAtATimeAndIsCleared() throws Exception {
        String id = IndexKt.getShowAlnoRiaPangleStartupAd().invoke(new AlnoRiaPangleStartupAdOptions(null));
        // While the first startup ad is running, a second request, even with its own code id,
        // answers SKIPPED at once.
        assertEquals("SKIPPED", state(IndexKt.getShowAlnoRiaPangleStartupAd().invoke(new AlnoRiaPangleStartupAdOptions("887001"))));
        run.run(100);
        // The ad's view is laid over the page content.
        assertTrue(AppRun.texts(page.findViewById(android.R.id.content)).contains("开屏广告"));
        assertEquals("LOADING", state(id));
        run.run(5000);
        // By 5100 the ad has been shown and cleared, and its view is gone.
        assertEquals("SHOWN_CLEARED", state(id));
        assertFalse(AppRun.texts(page.findViewById(android.R.id.content)).contains("开屏广告"));
        // After the clear, a new startup ad request is accepted again.
        assertEquals("LOADING", state(module.showStartupAd("{}")));
    }
}
