/*
 * Base conversation fragment that reads the shared call session and the signed-in user when its
 * view is created. It builds the opponent list and fills the common views, then hands colors and
 * title to subclasses. It must be hosted by a CallActivity, which it uses to hang up and which
 * calls onCallStarted once the session connects.
 */
package com.mellatix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.evlefen.R;
import com.mellatix.activity.CallActivity;
import com.mellatix.util.SessionManager;
import com.mellatix.util.UserListFormatter;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;

/**
 * Base of the conversation screens. opponents holds the other users of the session, the caller
 * first. The timer starts and the controls are enabled when the call connects.
 */
public abstract class CallFragment extends BaseCallFragment implements CallActivity.CallListener {
    protected ArrayList<QBUser> opponents;
    protected QBUser currentUser;
    protected CallActivity callController;
    protected Chronometer callTimer;
    protected boolean callStarted;
    protected View outgoingCallLayout;
    protected TextView outgoingOpponentsText;
    protected TextView callTypeText;
    private QBRTCSession session;
    private View hangUpButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a CallActivity.
        callController = (CallActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        session = SessionManager.getInstance(getActivity()).getCurrentSession();
        currentUser = QBSessionManager.getInstance().getCurrentUser();
        // Copied first, so the insert below does not change the list the session returned.
        ArrayList<Integer> userIds = new ArrayList<>(session.getOpponents());
        // The caller goes first, then the called users, and the signed-in user is dropped. For
        // example, caller 5 with opponents [9, 12] and current user 9 gives userIds [5, 9, 12],
        // and opponents become users 5 and 12.
        userIds.add(0, session.getCallerID());
        opponents = new ArrayList<>();
        for (Integer userId : userIds) {
            if (!userId.equals(currentUser.getId())) {
                opponents.add(QBSessionManager.getInstance().getUser(userId));
            }
        }
        // Order matters: bindViews reads opponents and session, so both are set before it, and the
        // abstract color and title steps run on the bound views.
        bindViews(view);
        setupListeners();
        applyCallColors();
        applyToolbarColors();
        updateToolbarTitle();
        return view;
    }

    protected void bindViews(View view) {
        outgoingCallLayout = view.findViewById(R.id.layout_background_outgoing_screen);
        outgoingOpponentsText = (TextView) view.findViewById(R.id.text_outgoing_opponents_names);
        outgoingOpponentsText.setText(UserListFormatter.formatUserNames(opponents));
        hangUpButton = view.findViewById(R.id.button_hangup_call);
        callTypeText = (TextView) view.findViewById(R.id.text_call_type);
        // Any type other than video is labelled as audio.
        callTypeText.setText(session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                ? R.string.text_video_call : R.string.text_audio_call);
    }

    protected void setupListeners() {
        hangUpButton.setOnClickListener(v -> callController.hangUp());
    }

    public void updateUsers(ArrayList<QBUser> newUsers) {
        // Stores the given list itself rather than a copy, then relabels the outgoing text.
        opponents = newUsers;
        outgoingOpponentsText.setText(UserListFormatter.formatUserNames(opponents));
    }

    /**
     * Hang up stays enabled before the call connects, so the base has nothing to switch.
     */
    protected void setControlsEnabled(boolean value) {
    }

    @Override
    public void onCallStarted() {
        callStarted = true;
        // The base is set to now, so the timer counts from zero at connect rather than from screen
        // creation. A subclass must have set callTimer by then.
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
        setControlsEnabled(true);
    }

    protected abstract void applyCallColors();

    protected abstract void applyToolbarColors();

    protected abstract void updateToolbarTitle();
}
