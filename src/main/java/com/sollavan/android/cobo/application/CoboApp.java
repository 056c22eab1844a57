/*
 * Runs once per process before any activity. onCreate records the instance for getInstance, reads
 * the server addresses into static fields, hands DeviceID the context and starts Fresco,
 * Calligraphy and Universal Image Loader. Every static getter here relies on onCreate having run;
 * before that, sInstance and both URLs are null. The version getters query the package manager
 * anew on each call.
 */
package com.sollavan.android.cobo.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.util.DeviceID;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: holds the server addresses (from the settings in res/values/settings.xml),
 * the app's preferences, and starts the libraries that need the Application.
 */
public class CoboApp extends Application {

    /**
     * Static and filled only in onCreate, so the value does not change while the process lives.
     */
    public static String SERVER_URL;
    public static String WORDPRESS_SERVER_URL;

    private static CoboApp sInstance;

    // true until the first home screen of this process has checked the beacon prompt
    public boolean isAppLaunch = true;

    public static CoboApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything the libraries below call back into can already reach getInstance.
        sInstance = this;
        SERVER_URL = getString(R.string.server_url);
        WORDPRESS_SERVER_URL = getString(R.string.wordpress_server_url);
        // DeviceID gets the application context before any caller can ask getDeviceID for an id.
        DeviceID.context = this;

        Fresco.initialize(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AvenirNext-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public SharedPreferences getCoboPrefs() {
        // The same private file, named after the package, is opened on each call, so all callers
        // share one set of preferences.
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public String getEnvironment() {
        return getString(R.string.environment);
    }

    public String getDeviceID() {
        return DeviceID.getID();
    }

    /**
     * Looking up the app's own package should always succeed, so the checked exception is turned
     * into an unchecked one.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }
}
