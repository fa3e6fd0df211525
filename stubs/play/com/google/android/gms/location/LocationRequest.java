// Stand-in for the Google Play services location API (not served here): the accuracy and interval a caller asks for.
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority;
    private long mIntervalMillis;

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        mIntervalMillis = millis;
        return this;
    }
}
