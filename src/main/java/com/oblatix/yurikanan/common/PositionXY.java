package com.oblatix.yurikanan.common;

/**
 * Position of the visible PAdES signature on the page, chosen in the position grid.
 */
public class PositionXY {

    /**
     * Static: one position for the whole program, shared by every signing until it is set again.
     */
    private static float x;
    private static float y;

    public static void setX(float _x) {
        x = _x;
    }

    public static float getX() {
        return x;
    }

    public static void setY(float _y) {
        y = _y;
    }

    public static float getY() {
        return y;
    }
}
