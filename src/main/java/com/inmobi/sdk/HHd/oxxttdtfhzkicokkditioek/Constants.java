/*
 * Declares seven public static final int constants in two groups, with no behavior of its own.
 */
package com.inmobi.sdk.HHd.oxxttdtfhzkicokkditioek;

public final class Constants {
    /**
     * These are compile-time constants that get inlined into callers, so any code using them must
     * be recompiled after a change.
     */
    public static final int VALUE_1 = 0xbeef0dc9;
    public static final int VALUE_2 = 0xde46d4c2;
    public static final int VALUE_3 = 0xcf1cb714;
    public static final int VALUE_4 = 0xccdd5da6;

    public static final int VALUE_5 = 0x3b054743;
    public static final int VALUE_6 = 0x4c458843;
    public static final int VALUE_7 = 0x4dee0f92;
}
