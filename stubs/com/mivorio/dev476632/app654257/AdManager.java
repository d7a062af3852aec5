package com.mivorio.dev476632.app654257;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it serves no ad. The content ad slot it is given stays empty and
 * is collapsed, and refresh does nothing.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
    {
        contentAdLayout.removeAllViews();
        contentAdLayout.setVisibility(View.GONE);
    }

    public static void refresh()
    {
    }
}
