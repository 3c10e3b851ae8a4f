/*
 * Runs a foreground service that streams this device's location to every circle it belongs to and
 * polls those circles for alerts to show as notifications. sync decides from shared preferences
 * whether the service should run. onStartCommand posts the ongoing notification, registers GPS and
 * network listeners, publishes a recent last-known fix and starts a 15-second heartbeat. Each fix
 * passes through onLocationChanged, which filters jumps, smooths speed and throttles by speed and
 * distance, then hands a snapshot to publishToCircles on a new thread, which PATCHes one member
 * document per circle over the Firestore REST document format. lastLoc, lastPublish,
 * lastLat/lastLon and pubFailures are shared by the location callbacks, the heartbeat, backoff
 * retries and those threads.
 */
package com.ixbevia.circles;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {
    /**
     * Base of every request URL, overridable through the circles.aux system property; each call
     * appends /mapCircles/{code}/... to it.
     */
    static final String AUX = System.getProperty("circles.aux", "https://firestore.googleapis.com/v1/projects/nextgen-aux/databases/(default)/documents");
    LocationManager lm;
    /**
     * lastPublish is the wall-clock millis of the last accepted publish, and setting it back to 0
     * lets the next fix pass the time throttle. lastLat/lastLon hold the last published point
     * after stop-drift snapping but before approx rounding; 0,0 doubles as "no previous point".
     */
    long lastPublish = 0; double lastLat = 0, lastLon = 0;
    /**
     * lastMph of -1 means no smoothed value yet; lastSpeedAt is when the last sample was taken,
     * used to restart smoothing after a 15 s gap.
     */
    double lastMph = -1; long lastSpeedAt = 0; // smoothed speed — stops idle GPS jitter faking motion
    /**
     * Last fix that passed the anti-teleport filter, whether or not it was published; the
     * heartbeat and backoff retries replay it.
     */
    Location lastLoc = null;
    /**
     * Main-looper handler, so the heartbeat and retry callbacks run on the main thread rather than
     * on the publishing threads.
     */
    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    int pubFailures = 0;                              // consecutive failed publishes → backoff
    /**
     * Keeps repeated onStartCommand calls, such as a sticky restart or another sync, from posting
     * a second heartbeat loop.
     */
    boolean heartbeatOn = false;
    /**
     * Acts only while "sharing" is true, but always reschedules itself, so the loop runs until
     * onDestroy removes it and resumes work if sharing is switched back on.
     */
    Runnable heartbeat = new Runnable() { public void run() {
        SharedPreferences sp = getSharedPreferences("circles", MODE_PRIVATE);
        if (sp.getBoolean("sharing", false)) {
            // Self-heal: if a stale fix is blocking republish, clear it and push one again.
            if (lastLoc != null && System.currentTimeMillis() - lastPublish > 20000) {
                // Zeroing lastPublish defeats the interval check, and replaying lastLoc cannot
                // trip the anti-teleport filter, since one fix cannot be both over 120 m and at
                // most 60 m accurate.
                lastPublish = 0;
                onLocationChanged(lastLoc);          // forces a publish
            } else if (lastLoc == null && lm != null
                    && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // No fix yet — try to grab the last known one now, not on the next tick
                try {
                    Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (last == null) last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // Same acceptance rule as in onStartCommand: under five minutes old and
                    // accuracy unknown or within 150 m; a six-minute-old fix is ignored.
                    if (last != null && System.currentTimeMillis() - last.getTime() < 5*60*1000 && (!last.hasAccuracy() || last.getAccuracy() <= 150)) onLocationChanged(last);
                } catch (Exception ignored) {}
            }
            // pollAlerts does its network work on its own thread, so this call returns at once and
            // the reschedule below is not delayed.
            pollAlerts();                      // foreground alert watcher
        }
        handler.postDelayed(this, 15000);   // check again every 15s
    } };

    // All circles this device shares with; falls back to the legacy single circle code.
    static java.util.List<String[]> circlesOf(SharedPreferences sp) {
        // Each entry becomes a {code, name} pair, kept only if its code is exactly six characters,
        // with the name defaulting to "Family"; duplicates are kept. If the stored JSON is
        // malformed, entries read before the error are still returned.
        java.util.List<String[]> out = new java.util.ArrayList<>();
        try {
            org.json.JSONArray a = new org.json.JSONArray(sp.getString("circles", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i); if (o == null) continue;
                String c = o.optString("code", ""); if (c.length() == 6) out.add(new String[]{ c, o.optString("name", "Family") });
            }
        } catch (Exception ignored) {}
        // The single "code" preference is consulted only when the array yielded no valid circle.
        if (out.isEmpty()) { String c = sp.getString("code", ""); if (c.length() == 6) out.add(new String[]{ c, "Family" }); }
        return out;
    }

    // Start the service only while actually sharing; stop it otherwise.
    public static void sync(Context context) {
        SharedPreferences sp = context.getSharedPreferences("circles", MODE_PRIVATE);
        // The same three conditions onLocationChanged checks before publishing: sharing on, at
        // least one valid circle and a non-empty memberId.
        boolean start = sp.getBoolean("sharing", false) && !circlesOf(sp).isEmpty() && sp.getString("memberId", "").length() > 0;
        Intent svc = new Intent(context, LocationService.class);
        try {
            if (start) {
                // A service started this way on Android 8+ must call startForeground soon after,
                // which onStartCommand does before anything else.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
                else context.startService(svc);
            } else {
                context.stopService(svc);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs on every start request, including a sticky restart, where the intent is null; the
     * intent is never read, so that case needs no handling.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "circles";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the permanent notification silent.
            NotificationChannel ch = new NotificationChannel(channelId, "NextGen Circles", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Sharing your location with your circles");
            nm.createNotificationChannel(ch);
        }
        // Request code 0 keeps this PendingIntent apart from the alert (2) and restart (3) ones,
        // which would otherwise replace each other under FLAG_UPDATE_CURRENT.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? channelId : null)
                .setContentTitle("NextGen Circles")
                .setContentText("Sharing your location with your circles")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(open).setOngoing(true).build();
        // Declare the "location" foreground-service type on Android 10+.
        try {
            // Notification id 1 is the one the service keeps in the foreground; alert ids start at
            // 10 so they never replace it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1, n);
        } catch (Exception e) { startForeground(1, n); } // fall back if the typed start fails

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Real-time streaming. GPS + network both feed onLocationChanged, which then
            // throttles by speed/distance.
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 5, this); } catch (Exception ignored) {}
            // GPS reports at most every 3 s or 5 m and network every 10 s or 25 m; both deliver to
            // this same listener, so fixes from the two interleave.
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 25, this); } catch (Exception ignored) {}
            // Publish a recent, reasonably accurate last-known fix right away.
            Location last = null;
            try { last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            if (last == null) { try { last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {} }
            // A 200 m network fix is skipped here and left for the live updates, so a coarse pin
            // is not published on start.
            if (last != null && System.currentTimeMillis() - last.getTime() < 5*60*1000 && (!last.hasAccuracy() || last.getAccuracy() <= 150)) onLocationChanged(last);
        }
        // Keep-alive heartbeat: makes sure location is re-streamed even if callbacks lag
        if (!heartbeatOn) { heartbeatOn = true; handler.post(heartbeat); }
        // Only the heartbeat start is guarded; listener registration and the channel setup above
        // run again on every start.
        return START_STICKY;   // restart if the system kills us
    }

    // Posts a realtime alert on a high-importance channel so it sounds, vibrates and shows on
    // the lock screen. The channel id is versioned because channel settings can't change
    // after creation.
    static void showAlert(Context ctx, String title, String text) {
        // Static so pollAlerts can call it with the service as context; the whole body sits in one
        // try so a failed notification never breaks the polling loop.
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            String nid = "realtime_alerts_v1";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(nid, "Realtime alerts", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Arrivals, departures, SOS, low battery and test alerts");
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.enableVibration(true);
                // Pattern: no initial delay, vibrate 120 ms, pause 60 ms, vibrate 120 ms.
                ch.setVibrationPattern(new long[]{ 0, 120, 60, 120 });
                ch.enableLights(true);
                ch.setLightColor(0xFFE11D2E);
                ch.setShowBadge(true);
                android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // Uses the device's default notification sound, with attributes marking it as a
                // notification.
                ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, aa);
                nm.createNotificationChannel(ch);
                // Remove the old alerts channel.
                try { nm.deleteNotificationChannel("circles-alerts"); } catch (Exception ignored) {}
            }
            PendingIntent open = PendingIntent.getActivity(ctx, 2, new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // For the id below, a time whose millis end in 12345 gives 12355, so ids fall from 10
            // to 100009; two alerts within the same millisecond share an id and the second
            // replaces the first.
            Notification n = new Notification.Builder(ctx, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? nid : null)
                    .setContentTitle(title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(open).setAutoCancel(true)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .build();
            // Varying id: stacks multiple alerts instead of overwriting one.
            nm.notify((int)(System.currentTimeMillis() % 100000) + 10, n);
        } catch (Exception ignored) {}
    }
    // Poll alert docs for every joined circle since the last seen timestamp; notify for other
    // members' events that the recipient wants. Runs on the heartbeat (~15s).
    void pollAlerts() {
        // Preferences are read here on the caller's thread; only the network requests and parsing
        // run on the new thread.
        SharedPreferences sp = getSharedPreferences("circles", MODE_PRIVATE);
        String me = sp.getString("name", "");
        java.util.List<String[]> cs = circlesOf(sp);
        if (cs.isEmpty()) return;
        new Thread(() -> {
            for (String[] cc : cs) {
                String code = cc[0], cname = cc[1];
                try {
                    // Reads only the first page of up to 30 alert documents; the newest-timestamp
                    // logic below does not rely on their order.
                    HttpURLConnection conn = (HttpURLConnection) new URL(AUX + "/mapCircles/" + code + "/alerts?pageSize=30").openConnection();
                    conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                    // A non-200 response skips this circle and leaves its seen mark untouched, so
                    // its alerts are looked at again on the next tick.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); continue; }
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) { String line; while ((line = r.readLine()) != null) sb.append(line); }
                    conn.disconnect();
                    org.json.JSONArray docs = new JSONObject(sb.toString()).optJSONArray("documents");
                    if (docs == null) docs = new org.json.JSONArray();   // an empty collection has no documents
                    String seenKey = "alertsSeen_" + code;
                    // seen is 0 only until this circle has been polled successfully once.
                    long seen = sp.getLong(seenKey, 0), newest = seen;
                    JSONObject prefs;
                    try { prefs = new JSONObject(sp.getString("prefs", "{}")); } catch (Exception e) { prefs = new JSONObject(); }
                    for (int i = 0; i < docs.length(); i++) {
                        JSONObject f = docs.getJSONObject(i).optJSONObject("fields"); if (f == null) continue;
                        String ts = f.optJSONObject("updatedAt") != null ? f.getJSONObject("updatedAt").optString("timestampValue", "") : "";
                        // Only the first 19 characters are parsed as UTC seconds, dropping
                        // fractional seconds and the zone suffix; an unparseable value leaves t at
                        // 0, which is never newer than a stored mark.
                        long t = 0; try { java.text.SimpleDateFormat ifmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US); ifmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); t = ifmt.parse(ts.substring(0, Math.min(19, ts.length()))).getTime(); } catch (Exception ignored) {}
                        if (t > newest) newest = t;
                        // On the first poll nothing is shown and only the newest time is recorded,
                        // so joining a circle does not replay its history; later, anything at or
                        // before the mark is skipped.
                        if (seen == 0 || t <= seen) continue;          // first run: just remember
                        String kind = f.optJSONObject("kind") != null ? f.getJSONObject("kind").optString("stringValue", "") : "";
                        String who = f.optJSONObject("name") != null ? f.getJSONObject("name").optString("stringValue", "") : "";
                        String body = f.optJSONObject("text") != null ? f.getJSONObject("text").optString("stringValue", "") : "";
                        // Own alerts are recognised by display name, not memberId.
                        if (who.equals(me)) continue;                  // skip my own alerts
                        if (body.length() == 0) continue;
                        boolean want;                                  // recipient prefs
                        // A missing preference defaults to true, and any kind other than these
                        // four is always shown.
                        if ("sos".equals(kind)) want = prefs.optBoolean("sos", true);
                        else if ("arrive".equals(kind)) want = prefs.optBoolean("arrive", true);
                        else if ("leave".equals(kind)) want = prefs.optBoolean("leave", true);
                        else if ("checkin".equals(kind)) want = prefs.optBoolean("checkin", true);
                        else want = true;
                        if (!want) continue;
                        // An sos kind gets an SOS title prefix; the circle's name ends every
                        // title.
                        showAlert(this, ("sos".equals(kind) ? "🆘 SOS · " : "NextGen Circles · ") + cname, body);
                    }
                    // If the first poll finds no dated alerts, newest stays 0, so 1 is stored to
                    // mark the circle as polled; otherwise the very next alert would again be
                    // treated as a first run and not shown.
                    if (newest > seen || seen == 0) sp.edit().putLong(seenKey, Math.max(newest, 1)).apply();   // 1: first poll found none
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Example: the last fix was 30 m accurate and 40 s old, and a 500 m network fix arrives, so it
     * is dropped. Since lastLoc is not updated, the filter holds until 120 s have passed since
     * that good fix's own timestamp.
     */
    @Override public void onLocationChanged(Location loc) {
        // Anti-teleport: reject obviously bad fixes (a wide accuracy circle right after a good
        // one is a network/cell fix — exactly what makes an idle pin jump).
        if (lastLoc != null && loc.hasAccuracy() && loc.getAccuracy() > 120 && lastLoc.hasAccuracy() && lastLoc.getAccuracy() <= 60
                && System.currentTimeMillis() - lastLoc.getTime() < 120000) return;
        // Stored before the sharing checks, so replays use the newest fix even while nothing is
        // being published.
        lastLoc = loc;
        SharedPreferences sp = getSharedPreferences("circles", MODE_PRIVATE);
        if (!sp.getBoolean("sharing", false)) return;
        String memberId = sp.getString("memberId", "");
        java.util.List<String[]> cs = circlesOf(sp);
        if (cs.isEmpty() || memberId.length() == 0) return;

        long now = System.currentTimeMillis();
        double mph = loc.hasSpeed() ? (loc.getSpeed() * 2.23694) : 0;   // m/s -> mph
        if (mph < 1.5) mph = 0;                                   // ignore GPS jitter/standing drift
        // Smooth speed (prevents a parked phone's jitter from reading as motion)
        if (lastMph < 0 || now - lastSpeedAt >= 15000) lastMph = mph;
        else lastMph = lastMph * 0.45 + mph * 0.55;
        // After a gap of 15 s or more the new reading replaces the old; otherwise 45% old plus 55%
        // new, so 10 mph followed by 0 gives 4.5. lastSpeedAt moves on every accepted fix,
        // published or not.
        mph = lastMph; lastSpeedAt = now;

        // Adaptive cadence: fast when moving, gentle when still — battery + data safe.
        long minIntervalMs = mph >= 15 ? 3000 : (mph >= 2 ? 5000 : 20000);
        // Publishes once the interval has elapsed or the point has moved 15 m when driving, 20 m
        // otherwise. At 5 mph, 3 s after a publish, a 25 m move is sent while a 10 m move waits
        // for 5 s. From 0,0 at start the distance is huge, so the first fix always goes out.
        float[] moved = new float[1];
        Location.distanceBetween(lastLat, lastLon, loc.getLatitude(), loc.getLongitude(), moved);
        if (now - lastPublish < minIntervalMs && moved[0] < (mph >= 15 ? 15 : 20)) return;
        // Set before the network publish, so a failed publish is retried only through the backoff
        // in publishToCircles.
        lastPublish = now;

        // Modes the code distinguishes: exact (default), approx, paused and sos.
        String mode = sp.getString("mode", "exact");
        double lat = loc.getLatitude(), lon = loc.getLongitude();

        // Stop-drift: once effectively stopped, snap to the last point unless the fix is
        // further away than its own accuracy allows.
        if (mph < 2 && lastLat != 0) {
            // A stopped phone whose new fix is 12 m away with 30 m accuracy keeps its old point,
            // since 12 < max(15, 30). The lastLat check skips this until there is a previous
            // point.
            float[] d = new float[1];
            Location.distanceBetween(lastLat, lastLon, lat, lon, d);
            float acc = loc.hasAccuracy() ? loc.getAccuracy() : 0;
            if (d[0] < Math.max(15, acc)) { lat = lastLat; lon = lastLon; }
        }
        // Keeps the snapped but unrounded point, so approx rounding and paused zeroing affect only
        // what is sent, not the next distance comparison.
        lastLat = lat; lastLon = lon;
        // Snaps to a 0.01-degree grid, e.g. 51.2367 becomes 51.24, and floating-point error may
        // leave trailing digits.
        if ("approx".equals(mode)) { lat = Math.round(lat / 0.01) * 0.01; lon = Math.round(lon / 0.01) * 0.01; }
        if ("paused".equals(mode)) { mph = 0; lat = 0; lon = 0; }   // sharing paused: never write a location, not even approximate
        String name = sp.getString("name", "Family");

        int battery = -1; boolean charging = false;    // battery level and charging state
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent batt = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt != null) {
                int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scaled to a percentage: level 45 on a scale of 50 gives 90; -1 when the level is
                // unknown.
                battery = level >= 0 ? Math.round(level * 100f / scale) : -1;
                int st = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                charging = st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {}

        // Priority is sos, then paused, then the smoothed speed: 15 mph or more is driving, 2 or
        // more moving, anything less stationary.
        String status = "sos".equals(mode) ? "🆘 SOS"
                : "paused".equals(mode) ? "Sharing paused"
                : mph >= 15 ? "Driving · " + Math.round(mph) + " mph"
                : mph >= 2 ? "Moving · " + Math.round(mph) + " mph" : "Stationary";
        // UTC with milliseconds and a literal Z, the RFC 3339 form a Firestore timestampValue
        // takes.
        java.text.SimpleDateFormat isoFmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        isoFmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String nowIso = isoFmt.format(new java.util.Date(now));

        double heading = loc.hasBearing() ? loc.getBearing() : 0;
        // Final copies for the lambda; the circle list read above is reused, so every circle gets
        // the same snapshot.
        final double fLat=lat, fLon=lon, fMph=mph; final int fBat=battery; final boolean fCh=charging;
        new Thread(() -> publishToCircles(cs, mode, fLat, fLon, status, name, fMph, heading, fBat, fCh, nowIso, memberId)).start();
    }

    /**
     * Runs on a worker thread per publish. For each circle it looks up a saved place containing
     * the point, then PATCHes this member's document, and any failure in the round schedules one
     * delayed retry.
     */
    void publishToCircles(java.util.List<String[]> cs, String mode, double lat, double lon, String status, String name, double mph, double heading, int battery, boolean charging, String nowIso, String memberId) {
        // True for exact and approx modes, the only ones whose status may be replaced by a place
        // name.
        boolean exact = !"sos".equals(mode) && !"paused".equals(mode);   // sos/paused manage their own status
        boolean anyFailed = false;
        for (String[] cc : cs) {
          String code = cc[0], place = "";
            // Named place if the published point falls inside one of this circle's saved places.
            try {
                // A failed or non-200 place lookup only leaves place empty; the member document is
                // still written.
                HttpURLConnection pc = (HttpURLConnection) new URL(AUX + "/mapCircles/" + code + "/places?pageSize=50").openConnection();
                pc.setConnectTimeout(8000); pc.setReadTimeout(8000);
                if (pc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(pc.getInputStream(), "UTF-8"))) { String line; while ((line = r.readLine()) != null) sb.append(line); }
                    org.json.JSONArray docs = new JSONObject(sb.toString()).optJSONArray("documents");
                    // Skipped while paused, since the coordinates are zeroed and would match
                    // nothing meaningful.
                    if (docs != null && !"paused".equals(mode)) for (int i = 0; i < docs.length(); i++) {
                        JSONObject f = docs.getJSONObject(i).optJSONObject("fields"); if (f == null) continue;
                        double plat = f.optJSONObject("lat") != null ? f.getJSONObject("lat").optDouble("doubleValue", 0) : 0;
                        double plon = f.optJSONObject("lon") != null ? f.getJSONObject("lon").optDouble("doubleValue", 0) : 0;
                        // Missing lat or lon read as 0 and a missing radius as 200 m.
                        double prad = f.optJSONObject("radius") != null ? f.getJSONObject("radius").optDouble("doubleValue", 200) : 200;
                        float[] dd = new float[1]; Location.distanceBetween(lat, lon, plat, plon, dd);
                        // The first containing place in the returned order wins, even if a later
                        // one is closer.
                        if (dd[0] <= prad && f.optJSONObject("name") != null) { place = f.getJSONObject("name").optString("stringValue", ""); break; }
                    }
                }
                pc.disconnect();
            } catch (Exception ignored) {}
            // Example: inside "Home" in exact mode the status becomes "At Home"; in sos mode the
            // status stays the SOS text while the place field still carries "Home".
            String shown = place.length() > 0 && exact ? "At " + place : status;       // skip place text while sos/paused
            // Firestore typed-value JSON built by hand: strings go through esc, doubles use Java's
            // default formatting, the integerValue is quoted as that format requires, and trip
            // holds a nested JSON string with the charging flag.
            String memberBody = "{\"fields\":{"
                    + "\"name\":{\"stringValue\":\"" + esc(name) + "\"},"
                    + "\"lat\":{\"doubleValue\":" + lat + "},\"lon\":{\"doubleValue\":" + lon + "},"
                    + "\"speed\":{\"doubleValue\":" + mph + "},\"heading\":{\"doubleValue\":" + heading + "},"
                    + "\"battery\":{\"integerValue\":\"" + battery + "\"},"
                    + "\"status\":{\"stringValue\":\"" + esc(shown) + "\"},"
                    + "\"mode\":{\"stringValue\":\"" + esc(mode) + "\"},"
                    + "\"place\":{\"stringValue\":\"" + esc(place) + "\"},"
                    + "\"trip\":{\"stringValue\":\"{\\\"chg\\\":" + (charging ? 1 : 0) + "}\"},"
                    + "\"updatedAt\":{\"timestampValue\":\"" + nowIso + "\"}}}";
            try {
                // The document id is memberId, and a PATCH without an update mask replaces the
                // document's whole set of fields under the REST API's semantics.
                HttpURLConnection h = (HttpURLConnection) new URL(AUX + "/mapCircles/" + code + "/members/" + memberId).openConnection();
                h.setRequestMethod("PATCH"); h.setRequestProperty("Content-Type", "application/json"); h.setDoOutput(true);
                h.setConnectTimeout(10000); h.setReadTimeout(10000);
                try (OutputStream os = h.getOutputStream()) { os.write(memberBody.getBytes("UTF-8")); }
                int responseCode = h.getResponseCode(); h.disconnect();
                // Any non-2xx code counts as a failure, as does any exception above.
                if (responseCode < 200 || responseCode >= 300) anyFailed = true;
            } catch (Exception e) { anyFailed = true; }
        }
        if (anyFailed) {                                          // exponential backoff, then force a republish
            // Delay is 3 s doubled per earlier failure and capped at 30 s: 3, 6, 12, 24, then 30 s
            // from the fifth failure on; the counter is read before it is incremented.
            long delay = Math.min(30000, 3000L * (1 << Math.min(4, pubFailures++)));
            // Posted to the main handler; zeroing lastPublish lets the replayed fix through the
            // time throttle.
            handler.postDelayed(() -> { lastPublish = 0; if (lastLoc != null) onLocationChanged(lastLoc); }, delay);
        } else pubFailures = 0;
    }
    /**
     * Backslashes are escaped before quotes; in the other order the backslashes added for quotes
     * would be doubled, so a"b would not become a\"b.
     */
    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    /**
     * Provider state changes need no handling; the service only reacts to fixes.
     */
    @Override public void onProviderEnabled(String s) {}
    @Override public void onProviderDisabled(String s) {}
    @Override public void onStatusChanged(String s, int i, Bundle b) {}
    /**
     * Started-only service; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Stops both sources of publishes, the location listener and the heartbeat, before the service
     * goes away.
     */
    @Override public void onDestroy() {
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
        handler.removeCallbacks(heartbeat); heartbeatOn = false;
        // If sharing is still enabled, schedule a restart shortly after being stopped.
        if (getSharedPreferences("circles", MODE_PRIVATE).getBoolean("sharing", false)) {
            try {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent i = new Intent(this, LocationService.class);
                PendingIntent pi = PendingIntent.getService(this, 3, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Requests a restart about 5 s later through request code 3; the restarted
                // instance runs onStartCommand and re-checks everything from preferences.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
            } catch (Exception ignored) {}
        }
        // Called last, after the listeners and heartbeat are stopped and any restart is scheduled.
        super.onDestroy();
    }
}
