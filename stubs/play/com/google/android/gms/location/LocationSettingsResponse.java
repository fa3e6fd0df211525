// Stand-in for the Google Play services location API (not served here): the answer of a location settings check that passed.
package com.google.android.gms.location;

public class LocationSettingsResponse
{
}
