/*
 * Asks Play services whether the device's location settings meet a high-accuracy request with a 10
 * s interval, and reports the outcome once through OnResultListener. A failure carries its status
 * code and, when the user can fix it, a ResolutionStarter. The caller decides whether to show the
 * system dialog and from which Activity by calling start with its own request code, and receives
 * the answer in that Activity's onActivityResult.
 */
package com.sollavia.sleep;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationUtil
{
    public static void displayLocationSettingsRequest(Context context, final OnResultListener listener)
    {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(context);
        client.checkLocationSettings(builder.build()).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                // An exception that is not an ApiException is reported as INTERNAL_ERROR.
                int statusCode = e instanceof ApiException ? ((ApiException) e).getStatusCode() : LocationSettingsStatusCodes.INTERNAL_ERROR;
                ResolutionStarter resolution = null;
                // Resolution stays null unless the failure is resolvable, so the listener must
                // handle a null starter.
                if (e instanceof ResolvableApiException)
                {
                    resolution = new ResolutionStarter()
                    {
                        @Override
                        public boolean start(Activity activity, int requestCode)
                        {
                            try
                            {
                                ((ResolvableApiException)e).startResolutionForResult(activity, requestCode);
                                // True means the dialog was launched; false means the resolution
                                // intent could not be sent.
                                return true;
                            }
                            catch (IntentSender.SendIntentException e1)
                            {
                                return false;
                            }
                        }
                    };
                }
                // With a null listener the outcome is dropped without error.
                if(listener != null)
                    listener.onResult(statusCode, resolution);
            }
        }).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                // Success always passes a null resolution.
                if(listener != null)
                    listener.onResult(LocationSettingsStatusCodes.SUCCESS, null);
            }
        });
    }

    public interface OnResultListener
    {
        void onResult(int statusCode, ResolutionStarter resolution);
    }

    public interface ResolutionStarter
    {
        boolean start(Activity activity, int requestCode);
    }
}
