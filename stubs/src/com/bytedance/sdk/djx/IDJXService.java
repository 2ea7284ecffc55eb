/*
 * Stand-in for the drama content SDK, which no registry serves: the catalogue (catalogue.json beside
 * this class) paged and searched, and favourites kept in memory. Answers arrive at once.
 */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class IDJXService {
    final List<DJXDrama> catalogue = new ArrayList<>();
    final List<int[]> videoSizes = new ArrayList<>();
    private final List<DJXDrama> favorites = new ArrayList<>();

    public interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);

        void onError(DJXError error);
    }

    IDJXService() {
        try (InputStream input = IDJXService.class.getResourceAsStream("catalogue.json")) {
            JSONArray rows = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                DJXDrama drama = new DJXDrama();
                drama.id = row.getLong("id");
                drama.title = row.getString("title");
                drama.coverImage = row.optString("cover");
                drama.total = row.getInt("total");
                drama.type = row.optString("type");
                drama.scriptName = row.optString("genre");
                drama.desc = row.optString("desc");
                drama.freeSet = row.getInt("freeSet");
                drama.lockSet = drama.total - drama.freeSet;
                drama.icpNumber = row.optString("icp");
                catalogue.add(drama);
                videoSizes.add(new int[]{row.getInt("videoWidth"), row.getInt("videoHeight")});
            }
        } catch (Exception error) {
            throw new IllegalStateException("catalogue.json unreadable", error);
        }
    }

    DJXDrama find(long id) {
        for (DJXDrama drama : catalogue) if (drama.id == id) return drama;
        return null;
    }

    /** Rows of the 1-based page. */
    static List<DJXDrama> page(List<DJXDrama> rows, int page, int count) {
        int from = Math.min(rows.size(), (page - 1) * count);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + count)));
    }

    public void requestAllDrama(int page, int count, boolean ascending, IDJXCallback<List<DJXDrama>> callback) {
        callback.onSuccess(page(catalogue, page, count), new DJXOthers());
    }

    public void searchDrama(String keyword, boolean fuzzy, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        List<DJXDrama> found = new ArrayList<>();
        for (DJXDrama drama : catalogue) {
            if (fuzzy ? drama.title.contains(keyword) || drama.desc.contains(keyword) : drama.title.equals(keyword)) found.add(drama);
        }
        callback.onSuccess(page(found, page, count), new DJXOthers());
    }

    public synchronized void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        callback.onSuccess(page(favorites, page, count), new DJXOthers());
    }

    public synchronized void favorDrama(long id, int episode, boolean favor, IDJXCallback<Object> callback) {
        DJXDrama drama = find(id);
        if (drama == null) { callback.onError(new DJXError(404, "短剧不存在：" + id)); return; }
        drama.isFavor = favor;
        drama.index = episode - 1;
        favorites.remove(drama);
        if (favor) favorites.add(0, drama);
        callback.onSuccess(favor, new DJXOthers());
    }
}
