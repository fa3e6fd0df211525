// Stand-in for the Google Play services location API (not served here): the request a location settings check is made for.
package com.google.android.gms.location;

public class LocationSettingsRequest
{
    public static class Builder
    {
        public Builder addLocationRequest(LocationRequest request)
        {
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow)
        {
            return this;
        }

        public LocationSettingsRequest build()
        {
            return new LocationSettingsRequest();
        }
    }
}
