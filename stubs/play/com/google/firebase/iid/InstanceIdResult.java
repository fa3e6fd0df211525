// Stand-in for the Firebase instance ID API (not served here): holds the token handed out.
package com.google.firebase.iid;

public class InstanceIdResult
{
    private final String mToken;

    InstanceIdResult(String token)
    {
        mToken = token;
    }

    public String getToken()
    {
        return mToken;
    }
}
