/*
 * Permission helper for one activity. requestPermissions checks each permission and, at the first
 * one not held, asks the system for the whole list under request code 200. The hosting activity
 * must pass its onRequestPermissionsResult here for the answer to reach the stored callback.
 */
package com.evlefen.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions. The callback runs at once when all are granted; otherwise it
 * waits for the activity to forward onRequestPermissionsResult.
 */
public class ChatHelper {
    private static final int REQUEST_PERMISSIONS = 200;

    private final Activity activity;
    /**
     * Only the latest callback is kept; a second request before the first is answered replaces it.
     */
    private PermissionCallback callback;

    public ChatHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        this.callback = callback;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, not just the missing permission, so the answer
                // covers every permission.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        callback.onPermissionGranted();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive before any request, are ignored.
        if (requestCode != REQUEST_PERMISSIONS || callback == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied();
                return;
            }
        }
        callback.onPermissionGranted();
    }

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
