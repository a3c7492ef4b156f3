package com.jalnobex.zance;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, through the process's Application.
 */
public final class ConnectivityChecker
{

    private ConnectivityChecker ()
    {
    }

    /**
     * True when there is an active network and it is connected. False when the process has no
     * application yet or the connectivity service is not available.
     */
    public static final boolean isConnected ()
    {
        boolean retval = false;

        Application application = ActivityThread.currentApplication();
        if (application != null) {
            ConnectivityManager manager
                    = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                retval = (info != null) && (info.isConnected());
            }
        }

        return retval;

    }

}
