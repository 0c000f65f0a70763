/*
 * One static call that sends a push through the call service to the listed users, with text such
 * as "Dr Ada is calling you".
 */
package com.mellatix.util;

import com.quickblox.messages.QBPushNotifications;

import java.util.ArrayList;

public class CallNotifier {

    /**
     * Tells the opponents through the call service's push that the caller is calling them.
     */
    public static void notifyOpponents(ArrayList<Integer> opponentsIds, String callerName) {
        QBPushNotifications.send(opponentsIds, callerName + " is calling you");
    }
}
