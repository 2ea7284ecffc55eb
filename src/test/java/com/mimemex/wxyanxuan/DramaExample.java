/*
 * Plays the mini program's drama and ad calls in one long run and prints each answer instead of
 * asserting it. The module is created on the launched page and told the page is ready before
 * initialize. Then come a list request, the home page, and a locked episode unlocked by the user
 * watching an ad. After that it sets and lists favourites and runs a task reward ad. It finishes
 * with the IndexKt JS-facing calls and two startup ad requests. Pages are closed with
 * onBackPressed between steps.
 */
package com.mimemex.wxyanxuan;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alnoria.nativebridge.AlnoRiaNativeModule;
import com.alnoria.pangle.AlnoRiaPangleActivity;

import io.dcloud.feature.sdk.DCUniMPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleDetailOptionsJSONObject;
import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleListOptionsJSONObject;
import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleSetFavoriteOptions;
import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleStartupAdOptions;
import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleTaskAdOptionsJSONObject;
import uts.sdk.modules.alnoriaPangle.IndexKt;

/**
 * The mini program's drama and ad calls, run by name: mvn -B -q test -Dtest=DramaExample. It does
 * the runtime's part (running the looper, answering the safety dialog as the user) and prints each
 * answer and what the drama page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DramaExample {
    private final AppRun run = new AppRun();

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    /**
     * Throws a NullPointerException if no drama page is open, because top then returns null.
     */
    private void printDramaPage() {
        print("drama page shows", AppRun.texts(run.top(AlnoRiaPangleActivity.class).findViewById(android.R.id.content)));
    }

    /**
     * Takes whichever dialog Robolectric saw last, prints both button labels, taps the positive
     * one and runs for 300 ms so the page can update.
     */
    private void watchAd() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print("dialog", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " / " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + ": the user taps 安全观看");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.run(300);
    }

    @Test
    public void dramasAndAds() throws Exception {
        DCUniMPActivity page = run.launch();
        AlnoRiaNativeModule drama = page.createModule(AlnoRiaNativeModule.class);
        // pageReady is called before initialize, and the looper then runs for 200 ms so getStatus
        // reports the state after initialisation.
        drama.pageReady();
        print("initialize", drama.initialize("{\"adAppId\":\"5001\",\"contentAppId\":\"6001\",\"appName\":\"热剧\"}"));
        run.run(200);
        print("getStatus", drama.getStatus());
        // The list answer is consumed right away, with no looper run between the request and the
        // read.
        print("consumeResult(requestDramas)", drama.consumeResult(drama.requestDramas("{\"page\":1,\"count\":2}")));

        print("openHome", drama.openHome("{\"showBack\":true,\"topOffset\":24}"));
        run.run(300);
        printDramaPage();
        run.top(AlnoRiaPangleActivity.class).onBackPressed();
        // freeEpisodes 10 makes episode 11 the first locked one, so the unlock dialog appears and
        // watchAd can answer it.
        print("openDetail", drama.openDetail("{\"dramaId\":\"7001001\",\"episode\":11,\"freeEpisodes\":10}"));
        run.run(300);
        printDramaPage();
        watchAd();
        printDramaPage();
        run.top(AlnoRiaPangleActivity.class).onBackPressed();

        print("consumeResult(setFavorite)", drama.consumeResult(drama.setFavorite("{\"dramaId\":\"7001002\",\"episode\":3,\"favorite\":true}")));
        print("consumeResult(requestFavorites)", drama.consumeResult(drama.requestFavorites("{\"page\":1,\"count\":10}")));
        // The task id is kept so its answer can be consumed twice: once before the ad dialog is
        // answered, and again after watchAd.
        String taskId = drama.showTaskReward("{\"userId\":\"u1\",\"eventKey\":\"daily-task\"}");
        print("consumeResult(showTaskReward)", drama.consumeResult(taskId));
        run.run(100);
        watchAd();
        print("consumeResult(showTaskReward)", drama.consumeResult(taskId));

        print("isAlnoRiaPangleReadyByJs", IndexKt.isAlnoRiaPangleReadyByJs());
        AlnoRiaPangleListOptionsJSONObject search = new AlnoRiaPangleListOptionsJSONObject();
        search.setKeyword("江湖");
        // The ByJs functions take the option classes filled by setters, and
        // consumeAlnoRiaPangleResultByJs reads the answer.
        print("requestAlnoRiaPangleListByJs", IndexKt.consumeAlnoRiaPangleResultByJs(IndexKt.requestAlnoRiaPangleListByJs(search)));
        // Removes the favourite set earlier for 7001002.
        print("setAlnoRiaPangleFavorite", IndexKt.getConsumeAlnoRiaPangleResult().invoke(
                IndexKt.getSetAlnoRiaPangleFavorite().invoke(new AlnoRiaPangleSetFavoriteOptions("7001002", 3, false))));
        AlnoRiaPangleDetailOptionsJSONObject detail = new AlnoRiaPangleDetailOptionsJSONObject();
        detail.setDramaId("7001006");
        detail.setEpisode(2);
        // Opens the same drama and episode as DramaPagesTest's first test, then runs for 800 ms
        // before printing the page.
        print("openAlnoRiaPangleDetailByJs", IndexKt.openAlnoRiaPangleDetailByJs(detail));
        run.run(800);
        printDramaPage();
        run.top(AlnoRiaPangleActivity.class).onBackPressed();

        AlnoRiaPangleTaskAdOptionsJSONObject task = new AlnoRiaPangleTaskAdOptionsJSONObject();
        task.setUserId("u1");
        // An empty eventKey is passed to see how the task ad request answers it.
        task.setEventKey("");
        print("showAlnoRiaPangleTaskAdByJs with an empty eventKey", IndexKt.consumeAlnoRiaPangleResultByJs(IndexKt.showAlnoRiaPangleTaskAdByJs(task)));
        // The first startup ad id is kept and read after 5 s. The second request is consumed at
        // once to print its answer while the first is still running.
        String splashId = IndexKt.getShowAlnoRiaPangleStartupAd().invoke(new AlnoRiaPangleStartupAdOptions(null));
        print("showAlnoRiaPangleStartupAd again", IndexKt.consumeAlnoRiaPangleResultByJs(IndexKt.getShowAlnoRiaPangleStartupAd().invoke(new AlnoRiaPangleStartupAdOptions(null))));
        run.run(100);
        print("mini program shows", AppRun.texts(page.findViewById(android.R.id.content)));
        run.run(5000);
        print("consumeAlnoRiaPangleResult(showAlnoRiaPangleStartupAd)", IndexKt.getConsumeAlnoRiaPangleResult().invoke(splashId));
        print("getAlnoRiaPangleStatusByJs", IndexKt.getAlnoRiaPangleStatusByJs());
    }
}
