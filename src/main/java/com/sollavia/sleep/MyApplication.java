/*
 * Application class that publishes itself as a static singleton, sets up a main-thread Handler
 * behind the scheduling Looper and runOnMainThread, reads the app version code, hands
 * configurations to the web UI and HTTP client libraries, and on Android O and later creates two
 * notification channels.
 */
package com.sollavia.sleep;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.pm.PackageInfoCompat;

import com.sollavia.httpclient.HttpClientConfig;
import com.sollavia.scheduling.Looper;
import com.sollavia.webui.WUIConfig;

import java.util.Arrays;

public class MyApplication extends Application
{
    /**
     * The system property "sleep.baseUrl" overrides the default when it is set.
     */
    public static final String BASE_URL = System.getProperty("sleep.baseUrl", "https://api.vendor.example/api/sleep/");

    public static final boolean BYPASS_BATTERY_CHECK = false;
    public static final boolean BYPASS_EXAM_TIME = false;

    public static final String NOTIFICATION_CHANNEL_ID = "notify";
    public static final String NOTIFICATION_SERVICE_CHANNEL_ID = "serviceNotify";

    private static MyApplication mInstance;
    private Handler mHandler;
    private int mAppVersion;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before anything else so the rest of onCreate, and later callers such as ExamManager,
        // can use getInstance().
        mInstance = this;

        mHandler = new Handler();

        // invoke posts every runnable to mHandler, built on the main thread in onCreate, so
        // scheduled work runs there.
        new Looper()
        {
            @Override
            protected void invoke(Runnable runnable)
            {
                mHandler.post(runnable);
            }
        };

        try
        {
            PackageInfo info = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
            // The long version code is narrowed to int; a failed lookup leaves 0.
            mAppVersion = (int)PackageInfoCompat.getLongVersionCode(info);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            mAppVersion = 0;
        }


        // Has to follow the version lookup, because the web UI configuration receives mAppVersion.
        WUIConfig.set(new MyWUIConfig(mAppVersion));
        HttpClientConfig.set(new MyHttpClientConfig());


        // Notification channels exist only from API 26; the service channel gets low importance
        // and the general one default importance.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notifyChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.msg_notifications), NotificationManager.IMPORTANCE_DEFAULT);
            notifyChannel.setDescription(getString(R.string.msg_general_notifications));
            NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_SERVICE_CHANNEL_ID, getString(R.string.msg_status), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setDescription(getString(R.string.msg_test_status));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(Arrays.asList(notifyChannel, serviceChannel));
        }
    }

    public int getAppVersion()
    {
        return mAppVersion;
    }

    public static MyApplication getInstance()
    {
        return mInstance;
    }

    public void runOnMainThread(Runnable r)
    {
        mHandler.post(r);
    }
}
