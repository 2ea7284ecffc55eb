/* Stand-in for the drama content SDK, which no registry serves: how an episode is unlocked. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod { METHOD_AD }
