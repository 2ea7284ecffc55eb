/* Stand-in for the uni-app runtime's handle of an opened mini program. */
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
    boolean closeUniMP();
}
