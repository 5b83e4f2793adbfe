/*
 * Maps a filter number to its string and drawable resource ids through two parallel arrays indexed
 * by that number. Their order follows FilterMath's looks, so a name and icon describe the filter
 * that is actually drawn.
 */
package net.prisario.camera.filter.resource;

import hd.sweet.selfie.beauty.candy.camera.R;

/**
 * Name and icon of each of the 25 filters, by filter number (0 original, 1 beauty).
 */
public class FilterResources {

    /**
     * Holds 25 entries, one for each of FilterSettings.FILTER_COUNT. Index 0 is the original look
     * and 1 is beauty, the same order as in FilterMath.
     */
    private static final int[] NAMES = {
            R.string.filter_original, R.string.filter_beauty, R.string.filter_candy, R.string.filter_sweet,
            R.string.filter_mono, R.string.filter_sepia, R.string.filter_warm, R.string.filter_cool,
            R.string.filter_vivid, R.string.filter_fade, R.string.filter_rose, R.string.filter_mint,
            R.string.filter_lemon, R.string.filter_lavender, R.string.filter_peach, R.string.filter_noir,
            R.string.filter_dream, R.string.filter_sunset, R.string.filter_ocean, R.string.filter_forest,
            R.string.filter_retro, R.string.filter_bright, R.string.filter_moody, R.string.filter_cocoa,
            R.string.filter_berry};

    /**
     * Same length and order as NAMES. A new filter needs an entry here, in NAMES and in
     * FilterMath's looks.
     */
    private static final int[] ICONS = {
            R.drawable.filter_icon_0, R.drawable.filter_icon_1, R.drawable.filter_icon_2, R.drawable.filter_icon_3,
            R.drawable.filter_icon_4, R.drawable.filter_icon_5, R.drawable.filter_icon_6, R.drawable.filter_icon_7,
            R.drawable.filter_icon_8, R.drawable.filter_icon_9, R.drawable.filter_icon_10, R.drawable.filter_icon_11,
            R.drawable.filter_icon_12, R.drawable.filter_icon_13, R.drawable.filter_icon_14, R.drawable.filter_icon_15,
            R.drawable.filter_icon_16, R.drawable.filter_icon_17, R.drawable.filter_icon_18, R.drawable.filter_icon_19,
            R.drawable.filter_icon_20, R.drawable.filter_icon_21, R.drawable.filter_icon_22, R.drawable.filter_icon_23,
            R.drawable.filter_icon_24};

    /**
     * There is no range check: a number outside 0..24 throws ArrayIndexOutOfBoundsException.
     */
    public static int getNameRes(int filterNum) {
        return NAMES[filterNum];
    }

    /**
     * Same indexing and range rule as getNameRes.
     */
    public static int getIconRes(int filterNum) {
        return ICONS[filterNum];
    }
}
