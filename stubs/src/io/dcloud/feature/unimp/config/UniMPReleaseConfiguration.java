/* Stand-in for the uni-app runtime's options of releaseWgtToRunPath. */
package io.dcloud.feature.unimp.config;

public class UniMPReleaseConfiguration {
    public String wgtPath;
}
