/*
 * Decides whether a network is available from the device's interfaces alone: any interface that is
 * up and is not loopback counts, and no connection is tried.
 */
package com.MiveNix.myapp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null)
            {
                for (NetworkInterface ni : Collections.list(interfaces))
                {
                    if (ni.isUp() && !ni.isLoopback())
                        return true;
                }
            }
        }
        catch (SocketException e)
        {
            // A failure to list the interfaces is printed and then falls through to false.
            e.printStackTrace();
        }

        return false;
    }
}
