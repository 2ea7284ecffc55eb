/*
 * Stand-in for the drama content SDK, which no registry serves: the home page lists the catalogue a
 * page at a time, with the back button, title, change button and top offset its params ask for.
 */
package com.bytedance.sdk.djx;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

public final class DramaHomeWidget extends Fragment implements IDJXWidget {
    private static final int PAGE_SIZE = 4;
    private final DJXWidgetDramaHomeParams params;
    private LinearLayout list;
    private int page = 1;

    DramaHomeWidget(DJXWidgetDramaHomeParams params) { this.params = params; }

    static TextView text(Context context, String text, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 16, 24, 16);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, params.topOffset, 0, 0);
        if (params.showBack) {
            Button back = new Button(context);
            back.setText("返回");
            back.setOnClickListener(v -> getActivity().onBackPressed());
            root.addView(back);
        }
        if (params.showTitle) root.addView(text(context, "短剧", 22));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        if (params.showChange) {
            Button change = new Button(context);
            change.setText("换一批");
            change.setOnClickListener(v -> {
                page = page * PAGE_SIZE >= DJXSdk.service().catalogue.size() ? 1 : page + 1;
                backRefresh();
            });
            root.addView(change);
        }
        backRefresh();
        return root;
    }

    @Override public Fragment getFragment2() { return this; }

    @Override public boolean canBackPress() { return true; }

    @Override
    public void backRefresh() {
        list.removeAllViews();
        for (DJXDrama drama : IDJXService.page(DJXSdk.service().catalogue, page, PAGE_SIZE)) {
            list.addView(text(list.getContext(), drama.title + " · 共" + drama.total + "集", 16));
        }
    }

    @Override public void destroy() {}
}
