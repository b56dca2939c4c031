/*
 * requestPermission puts the callback in a static field and starts this screen in a new task, with
 * the permissions and the again flag as extras. onCreate asks the system at once, and
 * onRequestPermissionsResult sorts the answer and hands it on. The static field holds one request
 * at a time: a second request before the first answer replaces the callback. hasRequestPermission
 * lets a caller skip the screen when everything is already granted.
 */
package com.lx.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A see-through screen that asks for permissions on behalf of any context and reports the answer
 * to the callback of the request.
 */
public class PermissionActivity extends Activity {
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_AGAIN = "again";
    private static final int REQUEST_CODE = 1;
    private static PermissionCallback sCallback;

    public static boolean hasRequestPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Context context, String[] permissions, PermissionCallback callback, boolean again) {
        sCallback = callback;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        intent.putExtra(KEY_AGAIN, again);
        // Needed because the context need not be an activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(KEY_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> denied = new ArrayList<>();
        boolean rational = false;
        // The arrays run in parallel: grantResults[i] answers permissions[i].
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // True if any one denied permission may still be explained and asked again.
                rational |= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }
        }
        // Closed first, so the callback's dialogs show over the screen that asked.
        finish();
        // Taken and cleared before calling out, so a new request made from inside the callback
        // keeps its own callback.
        PermissionCallback callback = sCallback;
        sCallback = null;
        String[] deniedArr = denied.toArray(new String[0]);
        // The rationale branch wins whenever any denied permission can still be asked again;
        // rejection is reported only when none can.
        if (denied.isEmpty()) {
            callback.onPermissionGranted();
        } else if (rational) {
            callback.shouldShowRational(deniedArr, getIntent().getBooleanExtra(KEY_AGAIN, false));
        } else {
            callback.onPermissonReject(deniedArr);
        }
    }
}
