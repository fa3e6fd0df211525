// Stand-in for the Google Play services fused location API (not served here): the last location is the newest the platform LocationManager knows over its enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class FusedLocationProviderClient
{
    private final Context mContext;

    FusedLocationProviderClient(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /** The result is null when no enabled provider knows a location. */
    public Task<Location> getLastLocation()
    {
        return new Task<>(new Callable<Location>()
        {
            @Override
            public Location call()
            {
                LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                Location newest = null;
                for (String provider : manager.getProviders(true))
                {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime()))
                        newest = location;
                }
                return newest;
            }
        });
    }
}
