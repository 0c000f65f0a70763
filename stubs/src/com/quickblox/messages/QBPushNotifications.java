/* Stand-in for QuickBlox's push messages (no registry here serves QuickBlox, and no device is
   reached): each message is logged for its user. */
package com.quickblox.messages;

import android.util.Log;

import java.util.List;

public class QBPushNotifications {

    public static void send(List<Integer> userIds, String message) {
        for (Integer userId : userIds) {
            Log.i("QBPushNotifications", "to " + userId + ": " + message);
        }
    }
}
