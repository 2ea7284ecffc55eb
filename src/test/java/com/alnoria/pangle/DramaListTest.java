/*
 * Tests the drama module's list, keyword search and favourite requests under Robolectric. Each
 * request call returns an id, and its JSON answer is read with consumeResult. Requests go either
 * through the native module's JSON-string methods or through IndexKt's function values with option
 * objects, and an id from either side can be consumed through the module. Every test starts from a
 * newly launched app and an initialised module.
 */
package com.alnoria.pangle;

import static org.junit.Assert.assertEquals;

import com.alnoria.nativebridge.AlnoRiaNativeModule;
import com.mimemex.wxyanxuan.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleListOptions;
import uts.sdk.modules.alnoriaPangle.AlnoRiaPangleSetFavoriteOptions;
import uts.sdk.modules.alnoriaPangle.IndexKt;

@RunWith(RobolectricTestRunner.class)
public class DramaListTest {
    private final AppRun run = new AppRun();
    private AlnoRiaNativeModule module;

    @Before
    public void initialise() throws Exception {
        // createModule is called on the mini program activity that launch waits for; initialize
        // gets empty options, and the main looper then runs for 200 ms before any test request.
        module = run.launch().createModule(AlnoRiaNativeModule.class);
        module.initialize("{}");
        run.run(200);
    }

    private JSONObject result(String requestId) throws Exception {
        // An id whose answer was already taken gives "" (see the second consume in the first
        // test), and new JSONObject("") throws, so this helper suits only a first read.
        return new JSONObject(module.consumeResult(requestId));
    }

    private static String ids(JSONObject result) throws Exception {
        JSONArray rows = result.getJSONArray("data");
        StringBuilder ids = new StringBuilder();
        // The comma is added only once the builder holds text, so there is no leading comma, and
        // an empty data array gives "".
        for (int i = 0; i < rows.length(); i++) ids.append(ids.length() == 0 ? "" : ",").append(rows.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    @Test
    public void dramasArePagedAndClampedAndTheFinalResultIsGivenOnce() throws Exception {
        // With 4 per page, page 2 starts at the fifth drama, 7001005, and only two rows come back,
        // so the list ends at 7001006.
        String id = module.requestDramas("{\"page\":2,\"count\":4}");
        JSONObject page = result(id);
        assertEquals("SUCCESS", page.getString("state"));
        assertEquals("7001005,7001006", ids(page));
        assertEquals(2, page.getInt("page"));
        // The answer is handed out once: a second consume of the same id gives "".
        assertEquals("", module.consumeResult(id));

        // Page 0 and count 0 are both raised to 1, so this returns only the first drama, on page
        // 1, at episode 1.
        JSONObject clamped = result(module.requestDramas("{\"page\":0,\"count\":0}"));
        assertEquals("7001001", ids(clamped));
        assertEquals(1, clamped.getInt("page"));
        assertEquals(1, clamped.getJSONArray("data").getJSONObject(0).getInt("episode"));
    }

    @Test
    public void aKeywordSearches() throws Exception {
        // The keyword has spaces around it and still finds only 7001006, so the outer spaces do
        // not stop the match.
        String id = IndexKt.getRequestAlnoRiaPangleList().invoke(new AlnoRiaPangleListOptions(null, null, " 江湖 "));
        assertEquals("7001006", ids(new JSONObject(IndexKt.getConsumeAlnoRiaPangleResult().invoke(id))));
    }

    @Test
    public void favouritesAreSetListedAndUnset() throws Exception {
        // The favourite keeps its episode (3), which the favourites list reports back.
        JSONObject set = result(IndexKt.getSetAlnoRiaPangleFavorite().invoke(new AlnoRiaPangleSetFavoriteOptions("7001002", 3, true)));
        assertEquals("已收藏", set.getString("message"));
        JSONObject favourite = result(module.requestFavorites("{}")).getJSONArray("data").getJSONObject(0);
        assertEquals("7001002", favourite.getString("id"));
        assertEquals(3, favourite.getInt("episode"));
        assertEquals(true, favourite.getBoolean("favorite"));

        // Here dramaId is a JSON number rather than a string, and favorite false removes the
        // entry, so the next list is empty.
        assertEquals("已取消收藏", result(module.setFavorite("{\"dramaId\":7001002,\"favorite\":false}")).getString("message"));
        assertEquals("", ids(result(module.requestFavorites("{\"page\":1}"))));
        // A non-numeric id gives an invalid-id message, while the numeric but unknown 9999 gives
        // state ERROR.
        assertEquals("短剧ID无效", result(module.setFavorite("{\"dramaId\":\"abc\"}")).getString("message"));
        assertEquals("ERROR", result(module.setFavorite("{\"dramaId\":\"9999\"}")).getString("state"));
    }
}
