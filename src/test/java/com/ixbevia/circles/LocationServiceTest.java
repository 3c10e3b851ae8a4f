/*
 * Runs LocationService under Robolectric against an in-memory Firestore-style HTTP server and
 * checks what it publishes by reading the same REST paths back. One port serves the whole class:
 * its base URL goes into the circles.aux system property once. Before each test the server
 * restarts empty on that port and the preferences are reset to circle ABC123 named Home with
 * member m1 called Ann. Results are polled for rather than read at once, and simulated looper time
 * is paired with real sleeps.
 */
package com.ixbevia.circles;

import static com.ixbevia.circles.Launch.fix;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import stubs.Firestore;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    static Firestore fs;
    static String aux;
    Application app;
    SharedPreferences sp;
    LocationManager lm;

    @BeforeClass public static void server() throws Exception {
        // Port 0 lets the OS pick a free port; aux embeds the chosen one, and every restart reuses
        // it.
        fs = new Firestore(0);
        aux = "http://127.0.0.1:" + fs.port() + "/v1/projects/nextgen-aux/databases/(default)/documents";
        System.setProperty("circles.aux", aux);
        // Needed because place() and alert() send PATCH.
        Launch.androidHttp();
    }

    @Before public void sharing() throws Exception {
        fs.stop(); fs = new Firestore(Integer.parseInt(aux.replaceAll(".*:(\\d+)/v1.*", "$1")));   // empty store
        app = RuntimeEnvironment.getApplication();
        lm = app.getSystemService(LocationManager.class);
        sp = app.getSharedPreferences("circles", 0);
        // These values reappear in the assertions: Ann as the published name, Home in alert
        // titles, m1 in member paths.
        sp.edit().putBoolean("sharing", true).putString("circles", "[{\"code\":\"ABC123\",\"name\":\"Home\"}]")
                .putString("memberId", "m1").putString("name", "Ann").commit();
    }

    // The app's start: MainActivity syncs, and the host starts the service with the intent that sync recorded.
    ServiceController<LocationService> start(boolean granted) {
        // Granted before the activity is built, so its onCreate finds location access already
        // given.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the first recorded start is taken; with start(false) a service must still have been
        // started, just without permission.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("MainActivity started no service", started);
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(aux + "/" + path).openConnection();
        h.setRequestMethod(method);
        if (body != null) { h.setDoOutput(true); try (OutputStream os = h.getOutputStream()) { os.write(body.getBytes("UTF-8")); } }
        // Only a 200 answer is read; any other code, such as the server's 404 for a missing
        // document, gives null.
        return h.getResponseCode() == 200 ? new String(h.getInputStream().readAllBytes(), "UTF-8") : null;
    }

    // The member document's fields once its updatedAt differs from `before` (null: once it exists).
    static JSONObject published(String code, String before) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 s, sleeping also after each missing document.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            String doc = http("GET", "mapCircles/" + code + "/members/m1", null);
            if (doc == null) continue;
            JSONObject f = new JSONObject(doc).getJSONObject("fields");
            // With before null, equals(null) is false, so the first existing document is returned;
            // otherwise it waits for a new updatedAt, that is a later publish.
            if (!at(f, "updatedAt").equals(before)) return f;
        }
        fail("nothing published to " + code);
        return null;
    }

    static String at(JSONObject f, String k) throws Exception {
        JSONObject v = f.getJSONObject(k);
        // Doubles go through String.valueOf, so 37.7749 reads "37.7749" and 0 reads "0.0";
        // otherwise stringValue, then timestampValue, then integerValue, else an empty string.
        return v.has("doubleValue") ? String.valueOf(v.getDouble("doubleValue")) : v.optString("stringValue", v.optString("timestampValue", v.optString("integerValue")));
    }

    static void place(String name, double lat, double lon, double radius) throws Exception {
        // With radius 200 around 37.7749,-122.4194, the point 37.7750,-122.4195, about 14 m away,
        // counts as At Home, while 37.80, about 2.8 km north, does not.
        http("PATCH", "mapCircles/ABC123/places/" + name, "{\"fields\":{\"name\":{\"stringValue\":\"" + name + "\"},\"lat\":{\"doubleValue\":" + lat
                + "},\"lon\":{\"doubleValue\":" + lon + "},\"radius\":{\"doubleValue\":" + radius + "}}}");
    }

    static void alert(String id, String kind, String who, String text, String time) throws Exception {
        // The tests below vary kind, name, text and updatedAt to show which alerts get notified.
        http("PATCH", "mapCircles/ABC123/alerts/" + id, "{\"fields\":{\"kind\":{\"stringValue\":\"" + kind + "\"},\"name\":{\"stringValue\":\"" + who
                + "\"},\"text\":{\"stringValue\":\"" + text + "\"},\"updatedAt\":{\"timestampValue\":\"" + time + "\"}}}");
    }

    // A fresh service that takes one fix as it comes from the location manager.
    JSONObject statusOf(String mode, double lat, double lon, double mph) throws Exception {
        sp.edit().putString("mode", mode).commit();
        // The current updatedAt, if any, is kept so published() waits for this fix's document and
        // not the previous call's.
        String before = http("GET", "mapCircles/ABC123/members/m1", null);
        Robolectric.buildService(LocationService.class).create().get().onLocationChanged(fix(lat, lon, mph, 10));
        return published("ABC123", before == null ? null : at(new JSONObject(before).getJSONObject("fields"), "updatedAt"));
    }

    @Test public void syncStartsOnlyWhileSharingWithACircleAndAMember() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        sp.edit().remove("circles").putString("code", "XYZ789").commit();                    // legacy single code
        LocationService.sync(app);
        assertNotNull(shadowOf(app).getNextStartedService());
        // A five-letter code such as ABC12 counts as no circle, unlike the six-letter XYZ789, and
        // an empty memberId counts as no member.
        String[][] off = { { "sharing", "false" }, { "code", "ABC12" }, { "memberId", "" } };
        for (String[] o : off) {
            sp.edit().putBoolean("sharing", true).putString("code", "XYZ789").putString("memberId", "m1").commit();
            if (o[0].equals("sharing")) sp.edit().putBoolean("sharing", false).commit(); else sp.edit().putString(o[0], o[1]).commit();
            LocationService.sync(app);
            // The message names the broken key; sync must stop the service instead of starting it.
            assertNull(o[0], shadowOf(app).getNextStartedService());
            assertNotNull(o[0], shadowOf(app).getNextStoppedService());
        }
    }

    @Test public void serviceStartPostsOngoingNotificationAndRequestsUpdates() throws Exception {
        // Set before start so a last-known fix, accuracy 20, is there to publish before any update
        // arrives.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.7749, -122.4194, 0, 20));
        LocationService s = start(true).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("circles", n.getChannelId());
        assertEquals("NextGen Circles", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(s));
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(s));
        assertEquals("37.7749", at(published("ABC123", null), "lat"));                    // last-known fix, at once
    }

    @Test public void noLocationUpdatesWithoutPermission() {
        start(false);
        // start(false) still asserts a service was started, so only the missing listeners tell
        // this case apart.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test public void fixIsPublishedToEveryCircle() throws Exception {
        // Two circles in the list; one fix must reach both member documents.
        sp.edit().putString("circles", "[{\"code\":\"ABC123\",\"name\":\"Home\"},{\"code\":\"DEF456\",\"name\":\"Work\"}]").commit();
        start(true);
        shadowOf(lm).simulateLocation(fix(37.7749, -122.4194, 0, 10));
        // Runs the location callback that simulateLocation queued on the main looper.
        ShadowLooper.idleMainLooper();
        for (String code : new String[]{ "ABC123", "DEF456" }) {
            JSONObject f = published(code, null);
            assertEquals("Ann", at(f, "name"));
            assertEquals("37.7749", at(f, "lat"));
            assertEquals("-122.4194", at(f, "lon"));
            // Speed 0 comes back as the double 0.0, and with no mode set the mode reads exact.
            assertEquals("0.0", at(f, "speed"));
            assertEquals("Stationary", at(f, "status"));
            assertEquals("exact", at(f, "mode"));
            assertEquals("{\"chg\":0}", at(f, "trip"));
            // These depend on clock, device or places, so only their presence is checked.
            for (String k : new String[]{ "heading", "battery", "place", "updatedAt" }) assertTrue(k, f.has(k));
        }
    }

    @Test public void statusModesAndPlaces() throws Exception {
        // Speeds go in as mph and come back as whole mph in the text: 10 gives Moving, 30 gives
        // Driving.
        assertEquals("Moving · 10 mph", at(statusOf("exact", 37.7749, -122.4194, 10), "status"));
        assertEquals("Driving · 30 mph", at(statusOf("exact", 37.7749, -122.4194, 30), "status"));
        // approx keeps two decimals: 37.77493 becomes 37.77 and -122.41942 becomes -122.42,
        // compared within 1e-9.
        JSONObject f = statusOf("approx", 37.77493, -122.41942, 0);
        assertEquals(37.77, f.getJSONObject("lat").getDouble("doubleValue"), 1e-9);
        assertEquals(-122.42, f.getJSONObject("lon").getDouble("doubleValue"), 1e-9);
        // Added only now, so the cases above ran with no place in the circle.
        place("Home", 37.7749, -122.4194, 200);
        assertEquals("At Home", at(statusOf("exact", 37.7750, -122.4195, 0), "status"));
        // paused hides the position: place empty and lat, lon zero, though the fix lies inside
        // Home.
        f = statusOf("paused", 37.7750, -122.4195, 0);
        assertEquals("Sharing paused", at(f, "status"));
        assertEquals("", at(f, "place"));
        assertEquals("0.0", at(f, "lat"));
        assertEquals("0.0", at(f, "lon"));
        assertEquals("🆘 SOS", at(statusOf("sos", 37.7750, -122.4195, 0), "status"));
        assertEquals("Stationary", at(statusOf("exact", 37.80, -122.4194, 0), "status"));   // outside the radius
    }

    @Test public void antiTeleportThrottleAndStopDrift() throws Exception {
        // lastLoc, lastPublish and pubFailures are package-private fields read directly from this
        // package.
        LocationService s = start(true).get();
        Location good = fix(37.7749, -122.4194, 0, 10);
        s.onLocationChanged(good);
        String t = at(published("ABC123", null), "updatedAt");
        // 0.01° north is about 1.1 km, but with 500 m accuracy, so lastLoc must remain the same
        // object.
        s.onLocationChanged(fix(37.7849, -122.4194, 0, 500));                             // wide fix right after a good one
        assertSame(good, s.lastLoc);
        long last = s.lastPublish;
        s.onLocationChanged(fix(37.77495, -122.4194, 0, 10));                              // 5 m away, within 20 s
        assertEquals(last, s.lastPublish);
        // A short real pause so the next publish cannot land in the same millisecond as the last
        // one.
        Thread.sleep(5);
        // 0.00027° is about 30 m, more than the 5 m case moved yet inside 50 m accuracy: it is
        // published, but at the old coordinates.
        s.onLocationChanged(fix(37.77517, -122.4194, 0, 50));                              // 30 m away but within its accuracy
        JSONObject f = published("ABC123", t);
        assertEquals("37.7749", at(f, "lat"));                                             // snapped to the last point
        Thread.sleep(5);
        // The same 1.1 km jump as before, now with 10 m accuracy, so it is taken and published as
        // is.
        s.onLocationChanged(fix(37.7849, -122.4194, 0, 10));                               // 1.1 km away
        assertEquals("37.7849", at(published("ABC123", at(f, "updatedAt")), "lat"));
    }

    @Test public void failedPublishBacksOffThenRepublishes() throws Exception {
        LocationService s = start(true).get();
        fs.stop();
        s.onLocationChanged(fix(37.7749, -122.4194, 0, 10));
        Thread.sleep(1000);                                                                 // the publish fails
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);                                   // 1st retry after 3 s, fails
        Thread.sleep(1000);
        fs = new Firestore(Integer.parseInt(aux.replaceAll(".*:(\\d+)/v1.*", "$1")));
        // 5.9 s falls just short of the 6 s second delay, so nothing is sent yet, as the null read
        // confirms.
        ShadowLooper.idleMainLooper(5900, TimeUnit.MILLISECONDS);                           // 2nd retry waits 6 s
        Thread.sleep(1000);
        assertNull(http("GET", "mapCircles/ABC123/members/m1", null));
        // The remaining 100 ms reaches 6 s, and the retry reaches the restarted server.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("37.7749", at(published("ABC123", null), "lat"));
        // pubFailures must return to 0 after the success, polled for up to 5 s.
        for (int i = 0; i < 50 && s.pubFailures != 0; i++) Thread.sleep(100);
        assertEquals(0, s.pubFailures);
    }

    @Test public void heartbeatTakesLastKnownThenRepublishesOldFix() throws Exception {
        LocationService s = start(true).get();
        // 500 m accuracy: the heartbeat must not take it, so lastLoc stays null.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.7749, -122.4194, 0, 500));   // inaccurate
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(s.lastLoc);
        Location stale = fix(37.7749, -122.4194, 0, 10);
        stale.setTime(System.currentTimeMillis() - 6 * 60 * 1000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, stale);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(s.lastLoc);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.7749, -122.4194, 0, 10));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        String t = at(published("ABC123", null), "updatedAt");
        // Real time is needed because fix ages come from System.currentTimeMillis; this test alone
        // runs over 20 s.
        Thread.sleep(20500);                                                                // the fix grows older than 20 s
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // The heartbeat republishes the same position with a new updatedAt.
        assertNotEquals(t, at(published("ABC123", t), "updatedAt"));
    }

    @Test public void newerAlertsFromOthersAreNotified() throws Exception {
        sp.edit().putString("prefs", "{\"leave\":false}").commit();
        // a0 exists before the service starts and appears in no expected title below.
        alert("a0", "arrive", "Bob", "Bob arrived", "2026-01-01T00:00:00Z");
        start(true);
        for (int i = 0; i < 100 && sp.getLong("alertsSeen_ABC123", 0) == 0; i++) Thread.sleep(100);   // first poll only remembers
        alert("a1", "sos", "Bob", "Bob needs help", "2026-06-01T00:00:01Z");
        alert("a2", "arrive", "Bob", "Bob arrived at Home", "2026-06-01T00:00:02Z");
        alert("a3", "arrive", "Ann", "Ann arrived", "2026-06-01T00:00:03Z");               // my own
        alert("a4", "arrive", "Bob", "", "2026-06-01T00:00:04Z");                           // no text
        alert("a5", "leave", "Bob", "Bob left Home", "2026-06-01T00:00:05Z");               // turned off in prefs
        // 15 simulated seconds let the service poll again and find the five new alerts.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits up to 10 s for alertsSeen_ABC123 to reach 1780000000000 before reading
        // notifications.
        for (int i = 0; i < 100 && sp.getLong("alertsSeen_ABC123", 0) < 1780000000000L; i++) Thread.sleep(100);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("realtime_alerts_v1".equals(n.getChannelId())) titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Sorted so the check ignores posting order; by UTF-16 unit, 'N' (0x4E) sorts before the
        // emoji's high surrogate 0xD83C.
        titles.sort(null);
        // Titles read kind label · circle name: sos shows 🆘 SOS, arrive shows the app name, and
        // Home comes from the circles preference.
        assertEquals(List.of("NextGen Circles · Home: Bob arrived at Home", "🆘 SOS · Home: Bob needs help"), titles);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("realtime_alerts_v1").getImportance());
    }

    @Test public void firstAlertInACircleThatHadNoneIsNotified() throws Exception {
        start(true);
        // Unlike the test above, the store holds no alerts, yet the poll must still set a non-zero
        // mark.
        for (int i = 0; i < 100 && sp.getLong("alertsSeen_ABC123", 0) == 0; i++) Thread.sleep(100);   // first poll finds none
        alert("a1", "sos", "Bob", "Bob needs help", "2026-06-01T00:00:01Z");
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && sp.getLong("alertsSeen_ABC123", 0) < 1780000000000L; i++) Thread.sleep(100);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream().filter(x -> "realtime_alerts_v1".equals(x.getChannelId())).findFirst().orElseThrow();
        assertEquals("🆘 SOS · Home: Bob needs help", n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test public void destroyRemovesUpdatesAndSetsRestartAlarmWhileSharing() {
        ServiceController<LocationService> c = start(true);
        // Taken before destroy; the alarm is expected 5 s later, give or take 1 s.
        long now = System.currentTimeMillis();
        c.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm a = am.getNextScheduledAlarm();
        assertEquals(5000, a.triggerAtTime - now, 1000);
        assertEquals(LocationService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        c = start(true);
        // With sharing off at destroy time, no restart alarm may be left scheduled.
        sp.edit().putBoolean("sharing", false).commit();
        c.destroy();
        assertNull(am.getNextScheduledAlarm());
    }
}
