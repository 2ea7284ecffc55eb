/* Stand-in for the drama content SDK, which no registry serves: extra data of an answer. */
package com.bytedance.sdk.djx.model;

public final class DJXOthers {
}
