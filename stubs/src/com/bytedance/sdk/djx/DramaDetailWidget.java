/*
 * Stand-in for the drama content SDK, which no registry serves: the detail page shows one episode in
 * a DJXPlayerView. An episode past the config's free episodes stays locked until the config's
 * unlock listener has had a reward ad verified for it.
 */
package com.bytedance.sdk.djx;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.djx.core.vod.DJXPlayerView;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;

import java.util.HashMap;
import java.util.Map;

public final class DramaDetailWidget extends Fragment implements IDJXWidget {
    /** Per drama, the first episode index that is still locked beyond the free ones. */
    private static final Map<Long, Integer> UNLOCKED_UNTIL = new HashMap<>();
    private final DJXWidgetDramaDetailParams params;
    private TextView status;

    DramaDetailWidget(DJXWidgetDramaDetailParams params) { this.params = params; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IDJXService service = DJXSdk.service();
        DJXDrama drama = service.find(params.id);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        String episode = "第" + (params.index + 1) + "集";
        root.addView(DramaHomeWidget.text(root.getContext(), drama == null ? "短剧不存在" : drama.title + " " + episode, 18));
        status = DramaHomeWidget.text(root.getContext(), "", 14);
        root.addView(status);
        if (drama == null) return root;
        root.addView(new DJXPlayerView(root.getContext(), service.videoSizes.get(service.catalogue.indexOf(drama))), new LinearLayout.LayoutParams(-1, 0, 1f));
        if (params.index < Math.max(params.config.getFreeSet(), UNLOCKED_UNTIL.getOrDefault(drama.id, 0))) {
            status.setText(episode + " 播放中");
            return root;
        }
        status.setText(episode + " 待解锁");
        IDJXDramaUnlockListener listener = params.config.getListener();
        listener.unlockFlowStart(drama, info -> {
            if (info.getMethod() != DJXDramaUnlockMethod.METHOD_AD) return;
            listener.showCustomAd(drama, new IDJXDramaUnlockListener.CustomAdCallback() {
                @Override public void onShow(String codeId) {}

                @Override public void onShowSuccess(Map<String, Object> extras) {}

                @Override public void onError() { end(drama, IDJXDramaUnlockListener.UnlockErrorStatus.AD_ERROR); }

                @Override
                public void onRewardVerify(DJXRewardAdResult result) {
                    if (!result.verified) { end(drama, IDJXDramaUnlockListener.UnlockErrorStatus.REWARD_NOT_VERIFIED); return; }
                    UNLOCKED_UNTIL.put(drama.id, params.index + info.getCount());
                    status.setText(episode + " 已解锁，播放中");
                    end(drama, null);
                }
            });
        }, new HashMap<>());
        return root;
    }

    private void end(DJXDrama drama, IDJXDramaUnlockListener.UnlockErrorStatus error) {
        if (error != null) status.setText("第" + (params.index + 1) + "集 解锁失败");
        params.config.getListener().unlockFlowEnd(drama, error, new HashMap<>());
    }

    @Override public Fragment getFragment2() { return this; }

    @Override public boolean canBackPress() { return true; }

    @Override public void backRefresh() {}

    @Override public void destroy() {}
}
