/*
 * Stores the application context in a static field when the process's Application is created.
 * getContext returns null until that onCreate has run.
 */
package com.mivorio.dev476632.app654257;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have no context of their own.
 */
public class MivorioApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext()
    {
        return context;
    }
}
