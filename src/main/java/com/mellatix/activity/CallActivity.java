/*
 * Hosts the conversation fragment for the session that SessionManager holds, so that session must
 * be set before start. The intent flag decides whether the call is accepted on creation. Listeners
 * added through addCallListener receive the session's state changes on connect, and closing the
 * session finishes the screen. Speaker changes made here also go to every listener, with a flag
 * saying whether the user could change the setting.
 */
package com.mellatix.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evlefen.R;
import com.mellatix.fragment.AudioConversationFragment;
import com.mellatix.util.SessionManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;

/**
 * The call screen for the session in SessionManager. An incoming session is accepted at once. It
 * is also the call controller of its fragment: speaker and hang up.
 */
public class CallActivity extends AppCompatActivity implements QBRTCSession.StateCallback {
    private static final String EXTRA_IS_INCOMING_CALL = "is_incoming_call";

    /**
     * Filled through addCallListener; each event goes to every listener in the order they were
     * added.
     */
    private final ArrayList<CallListener> callListeners = new ArrayList<>();
    private QBRTCSession session;
    private AudioManager audioManager;

    public static void start(Context context, boolean isIncomingCall) {
        context.startActivity(new Intent(context, CallActivity.class).putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        session = SessionManager.getInstance(this).getCurrentSession();
        session.addSessionCallbacksListener(this);
        if (getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false)) {
            // Only incoming calls are accepted here; without the flag the session is left as it
            // is.
            session.acceptCall();
        }
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new AudioConversationFragment()).commit();
        }
    }

    public void addCallListener(CallListener listener) {
        callListeners.add(listener);
    }

    public void removeCallListener(CallListener listener) {
        callListeners.remove(listener);
    }

    public void toggleSpeaker() {
        // Flips the current state. Listeners get forced=false, so the toggle stays usable.
        boolean speakerOn = !audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(speakerOn);
        for (CallListener listener : callListeners) {
            listener.onSpeakerStateChanged(false, speakerOn);
        }
    }

    public void hangUp() {
        session.hangUp();
    }

    /**
     * A video session keeps the speaker on, and the listeners hear that it is forced.
     */
    @Override
    public void onConnected(QBRTCSession session) {
        boolean video = session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        if (video) {
            audioManager.setSpeakerphoneOn(true);
        }
        for (CallListener listener : callListeners) {
            listener.onCallStarted();
            listener.onSpeakerStateChanged(video, audioManager.isSpeakerphoneOn());
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        // Any end of the session, including the local hang-up, closes this screen.
        finish();
    }

    public interface CallListener {
        void onCallStarted();

        void onSpeakerStateChanged(boolean forced, boolean value);
    }
}
