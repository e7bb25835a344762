// Stand-in for the Facebook SDK (not served here): the app only asks it for the application context.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

public class FacebookSdk
{
    public static Context getApplicationContext()
    {
        return ActivityThread.currentApplication();
    }
}
