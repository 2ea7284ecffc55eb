/* Stand-in for the UTS runtime's base of plain script objects. */
package io.dcloud.uts;

public class UTSJSONObject {
}
