/*
 * Keeps the running Application as a process-wide static Context and builds every static helper on
 * it: resource strings, the DataManager and ChargingAccountManager instances, and the network
 * check. The context is null until onCreate has run, so these helpers must not be called earlier.
 * Crashlytics is started after the context is set. isRunningTest probes for a test class once and
 * caches the answer under the same lock the context setter uses.
 */
package com.torvatec.chargenow;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;

import com.torvatec.chargenow.data.ChargingAccountManager;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application class holding the static Application Context and giving access to the
 * data and charging account managers.
 */
public class ChargeNowApp extends Application {
    /**
     * String tag for debug purposes.
     */
    public static final String TAG = ChargeNowApp.class.getName();

    private static final Object objectLock = new Object();

    @SuppressLint("StaticFieldLeak")
    private static Context context = null;
    private static AtomicBoolean isRunningTest;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded by everything that runs later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* Set the static Application Context */
        this.setContext();

        /* Initialize Fabric */
        Fabric.with(this, new Crashlytics());
    }

    private void setContext() {
        synchronized (objectLock) {
            ChargeNowApp.context = this;
        }
    }

    public static Context getContext() {
        return ChargeNowApp.context;
    }

    public static String getResourceString(int id) {
        return ChargeNowApp.getContext().getResources().getString(id);
    }

    public static DataManager getDataManager() {
        return DataManager.getInstance(getContext());
    }

    public static ChargingAccountManager getChargingAccountManager() {
        return ChargingAccountManager.getInstance(getContext());
    }

    public static boolean getNetworkStatus() {
        ConnectivityManager networkManager = (ConnectivityManager) ChargeNowApp.getContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = networkManager.getActiveNetworkInfo();

        // Only an active Wi-Fi or mobile network counts as online; a null active network or any
        // other network type returns false.
        return activeNetwork != null
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isRunningTest() {
        synchronized (objectLock) {
            // The class lookup runs only on the first call; later calls return the cached flag. If
            // the class is missing, the result is false and the exception is logged at INFO level.
            if (isRunningTest == null) {
                boolean istest;
                try {
                    Class.forName("com.torvatec.chargenow.UITest");
                    istest = true;
                } catch (ClassNotFoundException e) {
                    istest = false;
                    Logger.getAnonymousLogger().log(Level.INFO, "Not running UI tests", e);
                }
                isRunningTest = new AtomicBoolean(istest);
            }
            return isRunningTest.get();
        }
    }
}
