package com.alnoria.nativebridge;

import com.alnoria.pangle.AlnoRiaPangleActivity;

/**
 * Adds nothing to AlnoRiaPangleActivity. Only its distinct class name sets it apart.
 */
public final class AlnoRiaPangleActivity0 extends AlnoRiaPangleActivity {
}
