// Stand-in for the Google Play services location API (not served here): the settings check passes when the GPS or network provider is on, else asks to open the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class SettingsClient
{
    private final Context mContext;

    SettingsClient(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request)
    {
        return new Task<>(new Callable<LocationSettingsResponse>()
        {
            @Override
            public LocationSettingsResponse call() throws Exception
            {
                LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    return new LocationSettingsResponse();
                PendingIntent settings = PendingIntent.getActivity(mContext, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                throw new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, settings);
            }
        });
    }
}
