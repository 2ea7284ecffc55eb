/* Stand-in for the drama content SDK, which no registry serves: the kind of unlock. */
package com.bytedance.sdk.djx.model;

public enum DJXUnlockModeType { UNLOCKTYPE_DEFAULT }
