package com.mivorio.dev628627.app653478;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context to the helpers that are called without one.
 */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
