/*
 * Builds the share action: an ACTION_SEND text intent wrapped in the system chooser.
 */
package com.mivorio.dev476632.app654257;

import android.app.Activity;
import android.content.Intent;

public final class ShareIntents
{
    private ShareIntents()
    {
    }

    /**
     * A chooser over a plain-text message naming the app.
     */
    public static Intent createShareIntent(Activity activity)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // share_text is a format string whose argument is the app name, which also serves as the
        // subject. The chooser title is the label of the share menu item.
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.app_name)));
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
