/*
 * Static helpers that a grid layout reads: a boolean resource switches adaptive sizing on, and the
 * target width comes from the display metrics of the given context.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Settings and sizes that grids adapt to.
 */
public final class ScreenMetrics
{
    private ScreenMetrics()
    {
    }

    public static boolean isAdaptiveGrid(Context context)
    {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * The width a grid is laid out for: the screen's smaller side in pixels, so it is the same in
     * portrait and landscape.
     */
    public static int getTargetGridWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
