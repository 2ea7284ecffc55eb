package com.alnoria.nativebridge;

import static org.junit.Assert.assertNotNull;

import com.mimemex.wxyanxuan.AppRun;

import io.dcloud.feature.sdk.DCUniMPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        AppRun run = new AppRun();
        DCUniMPActivity page = run.launch();
        assertNotNull(page);
        System.out.println(AppRun.texts(page.getWindow().getDecorView()));
    }
}
