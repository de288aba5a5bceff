package com.oblatix.yurikanan.common;

/**
 * The signature formats; toString() is the value kept in Config.strTypeSign.
 */
public enum TypeSign {
    /**
     * The names are stored as text in the settings, so renaming a constant breaks saved values.
     */
    PAdES,
    CAdES,
    XAdES
}
