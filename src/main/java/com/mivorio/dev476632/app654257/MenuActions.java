/*
 * A static helper with a private constructor. Only the action bar's Home item is handled, by
 * finishing the activity so the screen below it shows again.
 */
package com.mivorio.dev476632.app654257;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Acts on the items of the app's own menus; the screens pass every item they do not handle here.
 */
public final class MenuActions
{
    private MenuActions()
    {
    }

    /**
     * Returns false for an item that is not the app's, so the caller can pass it on.
     */
    public static boolean onItemSelected(Activity activity, MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            activity.finish();
            return true;
        }
        return false;
    }
}
