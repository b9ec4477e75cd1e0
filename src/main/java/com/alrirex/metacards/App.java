/*
 * Sets up process-wide libraries once at startup: vector drawables loaded from resources, the
 * Firebase app with analytics collection on, Crashlytics through Fabric in non-debuggable mode,
 * and on-disk persistence for the Firebase realtime database. Multidex support is installed in
 * attachBaseContext, which runs before onCreate.
 */
package com.alrirex.metacards;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class App extends Application {
    private FirebaseApp firebaseApp;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        firebaseApp = FirebaseApp.initializeApp(this);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        Fabric.with(new Fabric.Builder(this).kits(new Kit[]{new Crashlytics()}).debuggable(false).build());
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * before any startup code needs them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
