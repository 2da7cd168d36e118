package com.z9.jur.armenianradiostations.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /**
     * Tells whether a service of the given class is among the running services that the
     * ActivityManager reports.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
