/* Stand-in for the drama content SDK, which no registry serves: a drama page. */
package com.bytedance.sdk.djx;

import android.app.Fragment;

public interface IDJXWidget {
    Fragment getFragment2();

    boolean canBackPress();

    void backRefresh();

    void destroy();
}
