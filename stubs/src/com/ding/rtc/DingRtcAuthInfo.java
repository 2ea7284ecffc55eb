/* Stand-in for the RTC SDK, which no registry serves: what joining a channel takes. */
package com.ding.rtc;

public class DingRtcAuthInfo {
    public String channelId;
    public String appId;
    public String token;
    public String userId;
    public String gslbServer;
}
