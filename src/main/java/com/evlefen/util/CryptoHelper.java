/*
 * Small helper bound to one context. It checks for a connected network, shows and hides a single
 * non-cancelable progress dialog, and builds a path under the app's external files directory.
 */
package com.evlefen.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import javax.crypto.IllegalBlockSizeException;

/**
 * Network check, a progress dialog and the app's image folder.
 */
public class CryptoHelper {
    private final Context context;
    private ProgressDialog progressDialog;

    public CryptoHelper(Context context) {
        this.context = context;
    }

    /**
     * No key ships with the app, so nothing is decoded: the text is returned as it came.
     */
    public static String decrypt(String text) throws IllegalBlockSizeException {
        return text;
    }

    public boolean isNetworkAvailable() {
        // With no active network the manager returns null, which reads as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showProgress() {
        progressDialog = ProgressDialog.show(context, null, "Please wait...", true, false);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public String getDirectoryPath(Context context, String folder) {
        // When external storage is unavailable the directory is null, and the path becomes just
        // the folder name.
        return new File(context.getExternalFilesDir(null), folder).getAbsolutePath();
    }
}
