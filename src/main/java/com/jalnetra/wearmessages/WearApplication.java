/*
 * Sets up app-wide services in the main process only: notification channels, crash reporting,
 * analytics, the wear connection and messages API, then rating and shop prompts, timing the
 * messages setup.
 */
package com.jalnetra.wearmessages;

import android.app.Application;
import android.util.Log;

import com.jalnetra.util.ApplicationHelper;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.marketing.WearInAppShop;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.util.WearCrashReporting;

@SuppressWarnings("unused")
public class WearApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs once in each process of the app, so any extra process returns
        // here and none of the services below are started there.
        if (ApplicationHelper.isRunningOnSubProcess(this)) {
            return;
        }

        NotificationChannels.init(this);

        WearCrashReporting.init(this);

        GoogleAnalyticsService.init(this, "UA-00000000-0");

        Connection.addApi(this);
        // Application.onCreate runs on the main thread, so the wall-clock time spent in
        // MessagesApi.init is sent to analytics and also written to the debug log.
        long startTimeMs = System.currentTimeMillis();
        MessagesApi.init(this);
        long endTimeMs = System.currentTimeMillis();
        long initElapsed =  endTimeMs - startTimeMs;
        Analytics.logUserTiming(this, "Wear Timings", "MessagesApi.init", "UI Blockers", endTimeMs - startTimeMs);
        Log.d("Timing", "Init elapsed " + initElapsed + "ms.");

        RateNotification.init(this, 54738, R.mipmap.ic_launcher, R.string.app_name);
        WearInAppShop.init(this, R.mipmap.ic_launcher, R.string.app_name);
    }
}
