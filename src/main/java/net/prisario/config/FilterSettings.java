/*
 * Holds the filter number and effect flags as static fields shared by the preview renderer, the
 * swipe view and the picture builder. A write takes effect on the next draw or picture, and no
 * value is range-checked.
 */
package net.prisario.config;

import android.content.Context;

/**
 * The shared filter state, read by the preview renderer when it draws and by the picture when it
 * is built.
 */
public class FilterSettings {

    /**
     * Valid filter numbers are 0..FILTER_COUNT - 1, because FilterMath and FilterResources index
     * arrays of this length.
     */
    public static final int FILTER_COUNT = 25;

    private static int filter;
    private static boolean vignette;
    private static boolean lensBlur;
    private static int blurLevel;

    /**
     * A new camera screen starts with filter 0 and every effect off.
     */
    public static void init(Context context) {
        filter = 0;
        vignette = false;
        lensBlur = false;
        blurLevel = 0;
    }

    public static void setFilter(int filterNum) {
        filter = filterNum;
    }

    public static int getFilter() {
        return filter;
    }

    /**
     * Sets the filter and both flags at once, but leaves blurLevel as it was.
     */
    public static void setFilter(Context context, int filterNum, boolean vignetteOn, boolean lensBlurOn) {
        filter = filterNum;
        vignette = vignetteOn;
        lensBlur = lensBlurOn;
    }

    public static boolean isVignette() {
        return vignette;
    }

    public static void setVignette(boolean on) {
        vignette = on;
    }

    public static boolean isLensBlur() {
        return lensBlur;
    }

    public static void setLensBlur(boolean on) {
        lensBlur = on;
    }

    /**
     * 0 low, 1 high.
     */
    public static int getBlurLevel() {
        return blurLevel;
    }

    /**
     * FilterMath.blurRadius treats 0 as low and any other value as high.
     */
    public static void setBlurLevel(int level) {
        blurLevel = level;
    }
}
