// Stand-in for the Google Play services location API (not served here): hands out the location clients, backed by the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices
{
    public static SettingsClient getSettingsClient(Context context)
    {
        return new SettingsClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }
}
