/*
 * Puts a view supplied by the subclass into a system overlay window, a third of the screen wide
 * and a quarter tall, placed from the top-left corner. onCreate builds the layout params, asks for
 * the view and wires a touch listener that tells a tap from a drag by the touch slop. It then adds
 * the window and calls onInitView and then initialize, so both see the view already attached. move
 * is the one place that writes a new position back through the window manager. removeFloatView
 * takes the window down, and binding is handed to onIBinder.
 */
package com.renvovik.plugin.ali.rtc.base;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Shows the view of onWindowView in a small overlay window, then calls onInitView and
 * initialize. Dragging moves the window, and snaps it to the nearer side where autoSuctionSide
 * says so; a tap is onWindowClickEvent.
 */
public abstract class BaseFloatWindowService extends Service {
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View floatView;

    protected abstract View onWindowView(LayoutInflater inflater);

    protected abstract void onInitView(View view);

    protected abstract void initialize();

    protected abstract void onWindowClickEvent();

    protected abstract boolean autoSuctionSide();

    protected abstract IBinder onIBinder(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The size is fixed from the screen at creation: a 1080×2400 screen gives a 360×600
        // window. FLAG_NOT_FOCUSABLE leaves key input to whatever is below.
        params = new WindowManager.LayoutParams(metrics.widthPixels / 3, metrics.heightPixels / 4,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, params.x and params.y are offsets from the top-left corner,
        // which the drag and snap arithmetic below relies on.
        params.gravity = Gravity.TOP | Gravity.START;
        floatView = onWindowView(LayoutInflater.from(this));
        floatView.setOnTouchListener(new View.OnTouchListener() {
            private final int slop = ViewConfiguration.get(BaseFloatWindowService.this).getScaledTouchSlop();
            private float downX, downY;
            private int startX, startY;
            private boolean dragged;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are measured on the screen, so the finger's offset stays
                        // right while the window moves under it.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // Each move is computed from this starting position plus the finger's
                        // total offset since touch-down, not by adding up small steps.
                        startX = params.x;
                        startY = params.y;
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - downX);
                        int dy = (int) (event.getRawY() - downY);
                        // Once either axis passes the slop, the gesture stays a drag even if the
                        // finger comes back; with slop 16, dx 20 makes it a drag.
                        dragged |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                        if (dragged) move(startX + dx, startY + dy);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) onWindowClickEvent();
                        else if (autoSuctionSide()) move(params.x + view.getWidth() / 2 < metrics.widthPixels / 2 ? 0 : metrics.widthPixels - view.getWidth(), params.y);
                        return true;
                    default:
                        // Other actions, such as a cancel, are not consumed and bring neither a
                        // click nor a snap.
                        return false;
                }
            }
        });
        // The overlay window type needs the draw-over-other-apps permission to be held before this
        // call.
        windowManager.addView(floatView, params);
        onInitView(floatView);
        initialize();
    }

    private void move(int x, int y) {
        params.x = x;
        params.y = y;
        // Valid only while the view is attached, between addView and removeFloatView.
        windowManager.updateViewLayout(floatView, params);
    }

    protected void removeFloatView() {
        windowManager.removeView(floatView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onIBinder(intent);
    }
}
