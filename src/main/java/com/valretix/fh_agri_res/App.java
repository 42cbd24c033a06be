package com.valretix.fh_agri_res;

import android.app.Application;

/**
 * The app's Application; the printer SDK is initialised with it.
 */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
