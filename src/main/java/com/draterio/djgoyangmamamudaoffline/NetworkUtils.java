/*
 * Reports whether an active network is connected, using a static context that must be set before
 * isAvailable runs. With no active network at all, getActiveNetworkInfo gives null and the answer
 * is false.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtils() {}

    public static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
