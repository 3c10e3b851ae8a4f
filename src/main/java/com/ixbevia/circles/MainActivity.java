/*
 * Asks in one dialog for fine and coarse location, plus notification posting on Android 13 (API
 * 33) and later, and calls LocationService.sync both at once and again after the user answers.
 */
package com.ixbevia.circles;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

// The launcher: asks for the permissions the service needs, then starts or stops sharing.
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS }
                : new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
        // The full list is requested if any one permission is missing, and break keeps it to a
        // single request.
        for (String p : perms) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) { requestPermissions(perms, 1); break; }
        LocationService.sync(this);
    }

    /**
     * Request code and results are ignored: sync runs again whether access was granted or refused.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) { LocationService.sync(this); }
}
