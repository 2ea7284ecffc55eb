/* Stand-in for the drama content SDK, which no registry serves: one drama of the catalogue. */
package com.bytedance.sdk.djx.model;

public final class DJXDrama {
    public long id;
    public String title;
    public String coverImage;
    public int total;
    public int index;
    public String type;
    public String scriptName;
    public String desc;
    public int freeSet;
    public int lockSet;
    public String icpNumber;
    public boolean isFavor;
}
