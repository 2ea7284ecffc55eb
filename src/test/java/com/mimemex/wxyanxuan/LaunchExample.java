/*
 * Opens the app from its launcher activity and prints the text of the launcher, of the opened mini
 * program page, and of that page after pageReady.
 */
package com.mimemex.wxyanxuan;

import android.content.Intent;

import com.alnoria.nativebridge.AlnoRiaHostActivity;
import com.alnoria.nativebridge.AlnoRiaNativeModule;

import io.dcloud.feature.sdk.DCUniMPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void start() {
        AppRun run = new AppRun();
        run.app.startActivity(new Intent(run.app, AlnoRiaHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // run(0) skips the loop but still does one step, which creates the started launcher
        // activity, so top finds it.
        run.run(0);
        System.out.println("launcher: " + AppRun.texts(run.top(AlnoRiaHostActivity.class).getWindow().getDecorView()));

        // Waits up to 30 s of looper time for the mini program activity, and returns null if none
        // opens.
        DCUniMPActivity page = run.await(DCUniMPActivity.class);
        System.out.println("mini program opened, splash over it: " + AppRun.texts(page.getWindow().getDecorView()));

        page.createModule(AlnoRiaNativeModule.class).pageReady();
        run.run(200);
        System.out.println("page ready: " + AppRun.texts(page.getWindow().getDecorView()));
    }
}
