/* Stand-in for the UTS runtime's mark of a field that JSON must not leave out. */
package io.dcloud.uts;

public @interface JsonNotNull {
}
