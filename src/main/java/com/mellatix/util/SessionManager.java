/*
 * Process-wide holder shared by CallSignInActivity, which stores an incoming session, and by the
 * call screen and its fragments, which read it. Only the latest session is kept.
 */
package com.mellatix.util;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the call session that the call screen shows.
 */
public class SessionManager {
    private static SessionManager instance;
    private QBRTCSession currentSession;

    /**
     * Synchronized so that two first callers cannot create two holders.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession session) {
        currentSession = session;
    }
}
