/*
 * Robolectric tests of the launcher path from AlnoRiaHostActivity to the mini-program page, and of
 * the files written under the runtime base path for __UNI__EB39613. The SHA-256 kept in the
 * alnoria_native_resources preferences is checked alongside those files. It is set after a good
 * release and absent after a failed one. While hash and files still match, nothing is written
 * again.
 */
package com.alnoria.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mimemex.wxyanxuan.AppRun;

import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.sdk.DCUniMPSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final AppRun run = new AppRun();
    /**
     * The mini program's www folder, where index.html must appear after a release.
     */
    private final File www = new File(DCUniMPSDK.getInstance().getAppBasePath(run.app), "__UNI__EB39613/www");

    private static String shown(android.app.Activity activity) {
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    private String storedHash() {
        // Null until a release succeeds, then the 64 hex characters of a SHA-256.
        return run.app.getSharedPreferences("alnoria_native_resources", Context.MODE_PRIVATE).getString("sha256", null);
    }

    @Test
    public void launcherReleasesResourcesAndOpensTheMiniProgramAfterTheRuntimeSettles() {
        run.app.startActivity(new Intent(run.app, AlnoRiaHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run.run(0);
        AlnoRiaHostActivity host = run.top(AlnoRiaHostActivity.class);
        assertEquals("热剧 正在启动…", shown(host));
        run.run(1000);
        // At 1000 the launcher text is still showing and no page has opened, as the assert message
        // states.
        assertNull("nothing opens within 1500 ms of readyAt", run.top(DCUniMPActivity.class));

        DCUniMPActivity page = run.await(DCUniMPActivity.class);
        // The launcher finishes itself once the page is open.
        assertTrue(host.isFinishing());
        assertEquals("热剧 / 热剧 / 正在打开，请稍候…", shown(page));
        assertTrue(new File(www, "index.html").isFile());
        assertEquals(64, storedHash().length());
        assertNotNull(AlnoRiaHostActivity.active);
    }

    @Test
    public void aFailedReleaseLeavesTheFailureOnScreen() throws Exception {
        File app = www.getParentFile();
        app.getParentFile().mkdirs();
        // A plain file stands where the app folder belongs, so the release cannot create its
        // directories and fails.
        Files.write(app.toPath(), new byte[]{1});

        assertNull(run.launch());
        assertEquals("启动失败，请退出后重试", shown(run.top(AlnoRiaHostActivity.class)));
        assertNull(storedHash());
    }

    @Test
    public void matchingFilesAreReusedAndChangedOnesReleasedAgain() throws Exception {
        run.launch().finish();
        File marker = new File(www, "marker.txt");
        // A file the release never writes; whether it survives the next launch shows whether the
        // folder was written again.
        Files.write(marker.toPath(), new byte[]{1});

        run.launch().finish();
        assertTrue("hash and files match: nothing is released", marker.isFile());

        // Editing index.html makes the files disagree with the stored hash, so the next launch
        // releases everything again, removing the marker and restoring the page text.
        Files.write(new File(www, "index.html").toPath(), "changed".getBytes());
        DCUniMPActivity page = run.launch();
        assertFalse("a changed page is released again", marker.isFile());
        assertEquals(View.VISIBLE, page.getWindow().getDecorView().getVisibility());
        assertTrue(new String(Files.readAllBytes(new File(www, "index.html").toPath()), "UTF-8").contains("热剧"));
    }
}
