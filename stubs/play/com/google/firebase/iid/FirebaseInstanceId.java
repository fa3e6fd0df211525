// Stand-in for the Firebase instance ID API (not served here): hands out a random UUID-based token of its own, kept per install in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseInstanceId
{
    private static final String PREFS_NAME = "firebase_iid_stand_in";
    private static final String KEY_TOKEN = "token";

    public static FirebaseInstanceId getInstance()
    {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        return new Task<>(new Callable<InstanceIdResult>()
        {
            @Override
            public InstanceIdResult call()
            {
                // Callers pass no context; the running application's preferences are used.
                SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String token = prefs.getString(KEY_TOKEN, null);
                if (token == null)
                {
                    token = "iid-" + UUID.randomUUID();
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
                return new InstanceIdResult(token);
            }
        });
    }
}
