// Stand-in for the Google Play services location API (not served here): status codes of the location settings check.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes
{
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int INTERNAL_ERROR = 8;
}
