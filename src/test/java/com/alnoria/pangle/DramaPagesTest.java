/*
 * Opens drama pages through the native module and IndexKt, then checks what the newest
 * AlnoRiaPangleActivity shows, joined by " / ". It also checks the video surface's aspect, the
 * unlock dialog for locked episodes, and the adState that getStatus reports. The tests run in name
 * order, a to e.
 */
package com.alnoria.pangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.alnoria.nativebridge.AlnoRiaNativeModule;
import com.mimemex.wxyanxuan.AppRun;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleDetailOptions;
import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleInitOptions;
import uts.sdk.modules.alnoriaPangle.IndexKt;

/** Name order: a initialises first, so the aspect controller watches a's application. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DramaPagesTest {
    /**
     * JUnit makes a new test instance for each method, so each test drives its own AppRun.
     */
    private final AppRun run = new AppRun();

    private AlnoRiaNativeModule readyModule() throws Exception {
        AlnoRiaNativeModule module = run.launch().createModule(AlnoRiaNativeModule.class);
        module.initialize("{}");
        run.run(200);
        return module;
    }

    /**
     * top returns null when no drama page is open, and then this call throws a
     * NullPointerException.
     */
    private String page() {
        return AppRun.texts(run.top(AlnoRiaPangleActivity.class).findViewById(android.R.id.content));
    }

    /**
     * Searches depth first in child order and returns the first TextureView found, or null. A view
     * that is neither a TextureView nor a ViewGroup ends the loop at once.
     */
    private static TextureView surface(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = surface(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void a_utsInitialiseThenDetailPlaysTheOneBasedEpisodeFittedToTheVideo() throws Exception {
        run.launch();
        // Uses the same values that DramaExample passes as adAppId, contentAppId and appName, here
        // through the options object.
        assertTrue(IndexKt.getInitAlnoRiaPangle().invoke(new AlnoRiaPangleInitOptions("5001", "6001", "热剧", null, null)));
        run.run(200);
        assertTrue(IndexKt.isAlnoRiaPangleReady().invoke());
        // The episode is one-based, so 2 opens the page showing 第2集.
        assertTrue(IndexKt.getOpenAlnoRiaPangleDetail().invoke(new AlnoRiaPangleDetailOptions("7001006", 2, null)));
        run.run(1000);
        assertEquals("江湖夜雨 第2集 / 第2集 播放中", page());
        TextureView video = surface(run.top(AlnoRiaPangleActivity.class).getWindow().getDecorView());
        // This is the aspect ratio as shown, with scale applied. For example, a 1080×1080 view
        // with scaleY 0.5625 gives 1080 / 607.5 ≈ 1.778, which is 1920/1080 within 0.01.
        float shown = video.getWidth() * video.getScaleX() / (video.getHeight() * video.getScaleY());
        assertEquals(1920f / 1080f, shown, 0.01f);
    }

    @Test
    public void b_homeShowsTheWidgetWithTheOptionsGiven() throws Exception {
        // With the back and change buttons turned off, the page shows only the title and four
        // dramas with their episode counts.
        assertTrue(readyModule().openHome("{\"showBack\":false,\"showChange\":false,\"topOffset\":48}"));
        run.run(300);
        assertEquals("短剧 / 逆风归来 · 共60集 / 月下茶香 · 共40集 / 星河守护者 · 共80集 / 妈妈的小饭馆 · 共30集", page());
    }

    @Test
    public void c_detailClampsEpisodeAndFreeEpisodesAndRefusesANonNumericId() throws Exception {
        AlnoRiaNativeModule module = readyModule();
        // An id written in Chinese numerals is refused: the call returns false, a toast shows, and
        // after 100 ms no drama page is open.
        assertFalse(module.openDetail("{\"dramaId\":\"七\"}"));
        assertEquals("短剧ID无效", ShadowToast.getTextOfLatestToast());
        run.run(100);
        assertNull(run.top(AlnoRiaPangleActivity.class));
        // Episode 0 is raised to 1, and with freeEpisodes 0 episode 1 still plays rather than
        // waiting for an unlock.
        assertTrue(module.openDetail("{\"dramaId\":7001002,\"episode\":0,\"freeEpisodes\":0}"));
        run.run(300);
        assertEquals("月下茶香 第1集 / 第1集 播放中", page());
    }

    @Test
    public void d_lockedEpisodeIsUnlockedByAWatchedRewardAd() throws Exception {
        AlnoRiaNativeModule module = readyModule();
        // With no freeEpisodes given, episode 11 opens as waiting for unlock and an AlertDialog
        // appears.
        assertTrue(module.openDetail("{\"dramaId\":\"7001001\",\"episode\":11}"));
        run.run(300);
        assertEquals("逆风归来 第11集 / 第11集 待解锁", page());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stands for watching the reward ad. After it, the episode plays and
        // getStatus reports REWARD_VERIFIED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.run(300);
        assertEquals("逆风归来 第11集 / 第11集 已解锁，播放中", page());
        assertEquals("REWARD_VERIFIED", new JSONObject(module.getStatus()).getString("adState"));
    }

    @Test
    public void e_cancelledUnlockFailsAndReportsUnlockCanceled() throws Exception {
        AlnoRiaNativeModule module = readyModule();
        // The negative button on the same kind of dialog leaves the episode failed to unlock, with
        // adState UNLOCK_CANCELED.
        assertTrue(module.openDetail("{\"dramaId\":\"7001003\",\"episode\":12}"));
        run.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.run(300);
        assertEquals("星河守护者 第12集 / 第12集 解锁失败", page());
        assertEquals("UNLOCK_CANCELED", new JSONObject(module.getStatus()).getString("adState"));
    }
}
