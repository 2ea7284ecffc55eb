package com.alnoria.nativebridge;

import com.alnoria.pangle.AlnoRiaPangleActivity;

/**
 * Adds nothing to AlnoRiaPangleActivity. It differs from its siblings only by class name.
 */
public final class AlnoRiaPangleActivity1 extends AlnoRiaPangleActivity {
}
