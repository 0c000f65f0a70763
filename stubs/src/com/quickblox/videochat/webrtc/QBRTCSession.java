/* Stand-in for a QuickBlox call session (no registry here serves QuickBlox, and no media flows):
   accepting connects it and hanging up closes it, each told to its listeners later on the main thread. */
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class QBRTCSession {
    private final int callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final ArrayList<StateCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    QBRTCSession(int callerId, List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        this.callerId = callerId;
        this.opponents = opponents;
        this.conferenceType = conferenceType;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    public void addSessionCallbacksListener(StateCallback callback) {
        callbacks.add(callback);
    }

    public void acceptCall() {
        handler.post(() -> {
            for (StateCallback callback : new ArrayList<>(callbacks)) {
                callback.onConnected(this);
            }
        });
    }

    public void hangUp() {
        handler.post(() -> {
            for (StateCallback callback : new ArrayList<>(callbacks)) {
                callback.onSessionClosed(this);
            }
        });
    }

    public interface StateCallback {
        void onConnected(QBRTCSession session);

        void onSessionClosed(QBRTCSession session);
    }
}
