/*
 * Launches the app in Robolectric against the local backend and waits for the splash to go and
 * markers to appear. It then lets the app run 1.5 s more, prints the visible texts, the map and
 * each marker, and writes a PNG of the whole window. The static map and markers helpers read
 * private map fields by reflection and are shared with the other tests.
 */
package com.torvatec.chargenow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The start command (see README): runs the app in its host here until the splash is gone and the
 * map shows the stations around the device's place, then prints what the screen shows and writes
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startBackend();
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        final Activity activity = AppHost.launch().get();
        final View splash = activity.findViewById(R.id.launch);
        // The result is not asserted, so output and screenshot are produced even if the wait runs
        // out.
        AppHost.runUntil(() -> splash.getVisibility() == View.GONE && markers(activity) != null && !markers(activity).isEmpty(), 30000);
        // A condition that never holds, so the call only gives the screen 1.5 s to settle before
        // capture.
        AppHost.runUntil(() -> false, 1500);

        System.out.println("== screen: " + activity.getClass().getSimpleName() + ", splash "
                + (splash.getVisibility() == View.GONE ? "gone" : "shown"));
        printTexts(activity.getWindow().getDecorView());
        System.out.println("== map: " + map(activity));
        List<?> markers = markers(activity);
        if (markers != null) {
            for (Object marker : markers) {
                System.out.println("   " + marker);
            }
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; native graphics mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots under the working directory if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static GoogleMap map(Activity activity) throws Exception {
        // Only the first fragment is read: a first fragment without localGoogleMap makes
        // getDeclaredField throw. Null when there are no fragments or the field is not yet set.
        for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            Field field = fragment.getClass().getDeclaredField("localGoogleMap");
            field.setAccessible(true);
            return (GoogleMap) field.get(fragment);
        }
        return null;
    }

    static List<?> markers(Activity activity) throws Exception {
        GoogleMap map = map(activity);
        // Null, not an empty list, before the map exists, so callers check for both.
        if (map == null) {
            return null;
        }
        Field field = GoogleMap.class.getDeclaredField("mMarkers");
        field.setAccessible(true);
        return (List<?>) field.get(map);
    }
}
