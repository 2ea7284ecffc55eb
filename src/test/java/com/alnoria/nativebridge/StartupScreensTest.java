/*
 * Robolectric tests of the screens shown while the mini program starts. They cover the splash over
 * the page, the retry prompt after about twenty seconds, and the order between two splashes. They
 * also cover the brand launch cover driven through AlnoRiaNativeModule. Each check compares the
 * visible texts of the window, listed with " / " between them. An equality check therefore pins
 * exactly which text views are on screen.
 */
package com.alnoria.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mimemex.wxyanxuan.AppRun;

import io.dcloud.feature.sdk.DCUniMPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupScreensTest {
    private final AppRun run = new AppRun();

    private static String shown(android.app.Activity activity) {
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void splashStaysUntilThePageIsReady() {
        DCUniMPActivity page = run.launch();
        run.run(1000);
        // Without pageReady the splash and its waiting message remain, as the assert message says.
        assertEquals("the runtime's close request before pageReady is ignored", "热剧 / 热剧 / 正在打开，请稍候…", shown(page));

        page.createModule(AlnoRiaNativeModule.class).pageReady();
        run.run(50);
        // 50 after pageReady the splash is still up; by 110 only the page's own title is left.
        assertTrue(shown(page).contains("正在打开"));
        run.run(60);
        assertEquals("热剧", shown(page));
        // Once the page is ready, even a long wait brings no retry prompt.
        run.run(20000);
        assertEquals("热剧", shown(page));
    }

    @Test
    public void retryAfterTwentySecondsClosesTheMiniProgramAndReleasesAgain() {
        DCUniMPActivity page = run.launch();
        run.run(19800);
        // At 19800 there is no prompt and by 20200 there is, so the threshold lies between the
        // two.
        assertFalse(shown(page).contains("重新打开"));
        run.run(400);
        assertEquals("热剧 / 热剧 / 加载时间较长，请点击重新打开 / 重新打开", shown(page));

        Button retry = findButton(page.getWindow().getDecorView());
        retry.performClick();
        // The button disables itself on the first tap, which is why exactly one broadcast, to
        // StartupRetryReceiver, is recorded.
        assertFalse("a second tap sends nothing", retry.isEnabled());
        List<Intent> sent = shadowOf(run.app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(StartupRetryReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        run.run(100);
        assertTrue(page.isFinishing());
        // The stored hash is cleared before the page closes, so the reopened mini program releases
        // its files again and stores a fresh 64-character hash.
        assertNull(run.app.getSharedPreferences("alnoria_native_resources", Context.MODE_PRIVATE).getString("sha256", null));

        DCUniMPActivity reopened = run.await(DCUniMPActivity.class);
        assertNotSame(page, reopened);
        assertEquals(64, run.app.getSharedPreferences("alnoria_native_resources", Context.MODE_PRIVATE).getString("sha256", "").length());
    }

    /**
     * Depth-first search for the first Button in the tree; null when there is none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            Button found = findButton(((ViewGroup) view).getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aNewerSplashIsNotClearedByAnOlderOne() {
        FrameLayout first = new FrameLayout(run.app);
        FrameLayout second = new FrameLayout(run.app);
        first.addView(new StartupSplash().getSplashView(run.app, "__UNI__EB39613", "热剧", "1.4.2"));
        // pageReady is called between building the two splashes. After 200, only the first is
        // removed, so a pageReady clears the splash that existed when it was called, not a newer
        // one.
        StartupSplash.pageReady();
        second.addView(new StartupSplash().getSplashView(run.app, "__UNI__EB39613", "热剧", "1.4.2"));
        run.run(200);
        assertEquals(0, first.getChildCount());
        assertEquals(1, second.getChildCount());

        // A second pageReady is needed to clear the newer splash.
        StartupSplash.pageReady();
        run.run(200);
        assertEquals(0, second.getChildCount());
    }

    @Test
    public void brandLaunchShowsOverTheMiniProgramUntilFinished() {
        DCUniMPActivity page = run.launch();
        AlnoRiaNativeModule module = page.createModule(AlnoRiaNativeModule.class);
        module.pageReady();
        run.run(200);
        // Nothing has started the brand launch yet, so its state is still IDLE.
        assertEquals("IDLE", module.getBrandLaunchState());

        assertTrue(module.startBrandLaunch());
        run.run(0);
        assertEquals("STARTED", module.getBrandLaunchState());
        // The brand cover adds one more "热剧" text on top of the page.
        assertEquals("热剧 / 热剧", shown(page));
        module.finishBrandLaunch();
        run.run(0);
        assertEquals("FINISHED", module.getBrandLaunchState());
        // Finishing removes only the brand cover, and the page title stays.
        assertEquals("热剧", shown(page));

        AlnoRiaNativeModule detached = new AlnoRiaNativeModule();
        // The SDK instance yields the application rather than an activity, so startBrandLaunch
        // answers false.
        detached.mUniSDKInstance = () -> run.app;
        assertFalse("no activity, no brand launch", detached.startBrandLaunch());
    }
}
