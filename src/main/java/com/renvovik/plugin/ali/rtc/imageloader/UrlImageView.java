/*
 * Each loadUrl call fetches and decodes on a new thread named after the user, then posts the
 * bitmap back to the view's thread. When two loads overlap, whichever finishes last sets the
 * image.
 */
package com.renvovik.plugin.ali.rtc.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows a picture from a URL, read off the main thread.
 */
public class UrlImageView extends ImageView {
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadUrl(String userId, String url) {
        new Thread(() -> {
            try (InputStream input = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                post(() -> setImageBitmap(bitmap));
            } catch (Exception error) {
                Log.w("UrlImageView", "avatar of " + userId + " not loaded from " + url, error);
            }
        }, "avatar-" + userId).start();
    }
}
