/*
 * Static helper with one entry point that signs the given user out of the call service's session
 * manager.
 */
package com.mellatix.activity;

import android.content.Context;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.model.QBUser;

public class OpponentsActivity {

    /**
     * Logs the user out of the call service.
     */
    public static void logOut(Context context, QBUser user) {
        QBSessionManager.getInstance().signOut(user);
    }
}
