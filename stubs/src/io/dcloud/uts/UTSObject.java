/* Stand-in for the UTS runtime's base of typed option objects. */
package io.dcloud.uts;

public class UTSObject {
}
