/* Stand-in for the uni-app runtime's instance that hosts native modules. */
package io.dcloud.feature.uniapp;

import android.content.Context;

public interface UniSDKInstance {
    Context getContext();
}
