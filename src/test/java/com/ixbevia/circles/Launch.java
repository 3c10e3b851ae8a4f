/*
 * Plays the app's start in one JVM and prints what a user would see. Settings are committed before
 * the activity is built, its permission request is granted and replayed, and the last recorded
 * service intent builds LocationService. Fixes and heartbeats then pair simulated looper time with
 * real sleeps, and every print goes through one set so each notification appears once.
 */
package com.ixbevia.circles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The start under Robolectric, the host's part only: settings from -D properties, MainActivity, the permissions it asks
// for, LocationService with the intent sync recorded, GPS fixes (-Dfixes=lat,lon,mph,accuracy;...) and -Dbeats heartbeats.
// Left out of the default test run: mvn -q test -Dtest=Launch -D...
@RunWith(RobolectricTestRunner.class)
public class Launch {
    // HttpURLConnection on a phone speaks PATCH; the JDK's does not, so install Android's own handler, once per JVM.
    static void androidHttp() {
        // setURLStreamHandlerFactory throws an Error once a factory is set, so later calls do
        // nothing; returning null for other protocols keeps the JDK's default handlers for them.
        try { URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null); } catch (Error alreadySet) {}
    }

    static Location fix(double lat, double lon, double mph, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Speed is stored in m/s: 10 mph / 2.23694 ≈ 4.47 m/s.
        l.setLatitude(lat); l.setLongitude(lon); l.setSpeed((float) (mph / 2.23694)); l.setAccuracy(accuracy);
        // Stamped with both current clocks, so each fix is new at the moment it is built.
        l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test public void run() throws Exception {
        androidHttp();
        Application app = RuntimeEnvironment.getApplication();
        // Only -Dsharing=false turns sharing off; an unset property means true.
        SharedPreferences.Editor e = app.getSharedPreferences("circles", 0).edit().putBoolean("sharing", !"false".equals(System.getProperty("sharing")));
        for (String k : new String[]{ "circles", "code", "memberId", "name", "mode", "prefs" }) if (System.getProperty(k) != null) e.putString(k, System.getProperty(k));
        // commit() writes synchronously, so the sync in onCreate already sees these settings.
        e.commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            // A new int array is all zeros, the value of PERMISSION_GRANTED, so every answer reads
            // as granted.
            activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        }
        Intent started = null;
        // Drains the queue and keeps the last intent; when two syncs ran, that is the one after
        // the grant.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started = i;
        if (started == null) { System.out.println("Not sharing: LocationService was not started"); return; }
        LocationService service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
        Set<Notification> shown = new HashSet<>();
        print(shown, shadowOf(service).getLastForegroundNotification());
        // An unset -Dfixes splits into one blank entry, skipped below;
        // -Dfixes=37.7749,-122.4194,10,5 gives one fix.
        for (String f : System.getProperty("fixes", "").split(";")) {
            if (f.isBlank()) continue;
            String[] v = f.split(",");
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Float.parseFloat(v[3])));
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Thread.sleep(1000);
            System.out.println("GPS fix " + f);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Default 6 beats: each waits 3 real seconds, prints new notifications and advances the
        // looper 15 s, 90 simulated seconds in all.
        for (int beat = Integer.getInteger("beats", 6); beat > 0; beat--) {
            Thread.sleep(3000);
            for (Notification n : shadowOf(nm).getAllNotifications()) print(shown, n);
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        }
        Thread.sleep(3000);
        for (Notification n : shadowOf(nm).getAllNotifications()) print(shown, n);
    }

    static void print(Set<Notification> shown, Notification n) {
        // Set.add is false for a notification already printed, so it is not printed again.
        if (n != null && shown.add(n)) System.out.println("Notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
