/*
 * Reads the connection state through the application context's ConnectivityManager.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil
{
    private ConnectivityUtil()
    {
    }

    /**
     * Whether the device has a network connection now.
     */
    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager)MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as not connected.
        return network != null && network.isConnected();
    }
}
