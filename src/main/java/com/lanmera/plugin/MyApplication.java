package com.lanmera.plugin;

import android.app.Application;

import com.lanmera.plugin.openad.AppOpenManager;

/**
 * The application the host starts: it creates the app open ad manager.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is not kept here; the tests reach it through AppOpenManager.Instance.
        new AppOpenManager(this);
    }
}
