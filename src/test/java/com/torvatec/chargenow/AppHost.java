package com.torvatec.chargenow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.otto.Bus;
import com.torvatec.backend.BackendServer;
import com.torvatec.chargenow.client.GoogleAPIConnection;
import com.torvatec.chargenow.data.ChargingAccountManager;
import com.torvatec.chargenow.datalayer.db.ChargeNowDataSource;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.torvatec.sma.manager.data.DataVaultManager;
import com.torvatec.sma.manager.token.TokenManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host here (Robolectric) against the backend stand-in: starts the server on
 * the port of the app's own setting, sets a device location, starts the launcher activity the
 * manifest names, and runs the main looper while the app's background calls come back.
 */
public final class AppHost {

    /** A place in the city of the stand-in's stations. */
    public static final double LATITUDE = 48.1372, LONGITUDE = 11.5756;

    private static BackendServer server;

    private AppHost() {
    }

    /**
     * Starts the backend stand-in once per JVM, and the app's singletons anew for each test: they
     * keep the context (and its databases) of the test that made them, and the bus keeps the
     * screens other tests left open, so each test starts as a new process would.
     */
    public static synchronized void startBackend() throws Exception {
        Object[][] statics = {
                {DataManager.class, "sInstance", null},
                {TokenManager.class, "instance", null},
                {DataVaultManager.class, "instance", null},
                {DataVaultManager.class, "isInitialized", false},
                {ChargeNowDataSource.class, "mChargeNowDataSource", null},
                {ChargingAccountManager.class, "sInstance", null},
                {GoogleAPIConnection.class, "sGoogleLocationConnection", null},
                {GoogleAPIConnection.class, "sGooglePlacesConnection", null}};
        for (Object[] entry : statics) {
            Field field = ((Class<?>) entry[0]).getDeclaredField((String) entry[1]);
            field.setAccessible(true);
            field.set(null, entry[2]);
        }
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(EventBus.getInstance())).clear();
        if (server == null) {
            Context context = RuntimeEnvironment.getApplication();
            URI url = URI.create(context.getResources().getStringArray(R.array.settings_environment_urls)[0]);
            try {
                server = BackendServer.start(url.getPort());
            } catch (java.net.BindException alreadyRunning) {
                // The stand-in was started alone (README) on the same port: use that one.
            }
        }
    }

    public static void setDeviceLocation(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper (and its clock) until the condition holds or the time is up. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
    /** Taps the map's view where the marker stands, as a finger would. */
    public static void tapMarker(Activity activity, Marker marker) throws Exception {
        GoogleMap map = StartApp.map(activity);
        Field field = GoogleMap.class.getDeclaredField("mView");
        field.setAccessible(true);
        View view = (View) field.get(map);
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 10, 0));
    }
}
