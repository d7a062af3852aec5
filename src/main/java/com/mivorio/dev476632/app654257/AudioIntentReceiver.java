/*
 * A broadcast receiver whose onReceive does nothing, so every delivered intent is ignored.
 */
package com.mivorio.dev476632.app654257;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // stub
    }

}
