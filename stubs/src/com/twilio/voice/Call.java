/* Stand-in for Twilio Voice's Call: no registry here serves the Voice SDK, and no voice network is
   reached. A call reports to its listener later on the main thread, never from inside disconnect(). */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    Call(boolean connectable, Listener listener) {
        this.listener = listener;
        handler.post(() -> {
            if (connectable) {
                connected = true;
                listener.onConnected(this);
            } else {
                listener.onConnectFailure(this, new CallException(31100, "A call needs an access token and a To number"));
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            handler.post(() -> listener.onDisconnected(this, null));
        }
    }

    public interface Listener {
        void onConnected(Call call);

        void onConnectFailure(Call call, CallException error);

        void onDisconnected(Call call, CallException error);
    }
}
