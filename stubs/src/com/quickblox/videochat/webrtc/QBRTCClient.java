/* Stand-in for QuickBlox's call client (no registry here serves QuickBlox): a session that another
   user starts reaches the signed-in user's listeners later on the main thread. */
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class QBRTCClient {
    private static final QBRTCClient instance = new QBRTCClient();
    private final LinkedHashSet<SessionCallback> callbacks = new LinkedHashSet<>();

    /**
     * The context is ignored here and one shared client is always returned, while the QuickBlox
     * client uses the context to set up calls.
     */
    public static QBRTCClient getInstance(Context context) {
        return instance;
    }

    public void addSessionCallbacksListener(SessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeSessionCallbacksListener(SessionCallback callback) {
        callbacks.remove(callback);
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponentsIds, QBRTCTypes.QBConferenceType type) {
        return startSession(QBSessionManager.getInstance().getCurrentUser().getId(), opponentsIds, type);
    }

    public QBRTCSession startSession(int callerId, List<Integer> opponentsIds, QBRTCTypes.QBConferenceType type) {
        QBRTCSession session = new QBRTCSession(callerId, opponentsIds, type);
        QBUser user = QBSessionManager.getInstance().getCurrentUser();
        if (user != null && opponentsIds.contains(user.getId())) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (SessionCallback callback : new ArrayList<>(callbacks)) {
                    callback.onReceiveNewSession(session);
                }
            });
        }
        return session;
    }

    public interface SessionCallback {
        void onReceiveNewSession(QBRTCSession session);
    }
}
