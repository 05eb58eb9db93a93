/*
 * Single-method callback through which NotchUtil.isHasCutout reports whether a display cutout
 * exists.
 */
package com.dorteria.jyb.notch.i;

public interface OnCutoutListener {
    void isHasCutout(boolean result);
}
