/* Stand-in for the drama content SDK, which no registry serves: how unlock ads are chosen. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode { MODE_SPECIFIC }
