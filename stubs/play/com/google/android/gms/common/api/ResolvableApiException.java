// Stand-in for the Google Play services API (not served here): a failure the user can resolve on the screen its PendingIntent opens.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException
{
    private final PendingIntent mResolution;

    public ResolvableApiException(int statusCode, PendingIntent resolution)
    {
        super(statusCode);
        mResolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
