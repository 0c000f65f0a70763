/*
 * Base activity that ties each screen to shared preferences, the permission helper, the call
 * service's session manager and the call client. Its lifetime holds two registrations:
 * call-session callbacks from onCreate to onDestroy, and EventBus from onStart to onStop. A
 * RoomStatusEvent signs the patient in. A new incoming session is stored in SessionManager before
 * CallActivity opens, because that screen reads it back in its own onCreate.
 */
package com.evlefen.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.evlefen.util.AppPreferences;
import com.evlefen.util.ChatHelper;
import com.evlefen.util.RoomStatusEvent;
import com.mellatix.activity.CallActivity;
import com.mellatix.util.SessionManager;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the patient's screens: preferences, permissions, dialogs, and the call service. A
 * verified room signs the patient in to the call service, and the doctor's calls to the signed-in
 * patient open the call screen.
 */
public class CallSignInActivity extends AppCompatActivity implements QBRTCClient.SessionCallback {
    protected AppPreferences prefs;
    protected ChatHelper permissionHelper;
    protected QBSessionManager userSession;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        permissionHelper = new ChatHelper(this);
        userSession = QBSessionManager.getInstance();
        // Kept until onDestroy, so a doctor's call still opens the call screen while this activity
        // is stopped.
        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Room events are handled only while the screen is started; a plain post made while it is
        // stopped reaches no handler here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        QBRTCClient.getInstance(this).removeSessionCallbacksListener(this);
        super.onDestroy();
    }

    /**
     * The patient joins the call service under the mobile number, with the room id as tag.
     */
    @Subscribe
    public void onRoomStatusEvent(RoomStatusEvent event) {
        // The display name is first and last name joined by a space. With empty prefs it is a
        // single space, since missing keys read as an empty string.
        QBUser user = new QBUser(prefs.getString("mobile_no"), prefs.getString("first_name") + " " + prefs.getString("last_name"));
        user.getTags().add(event.getRoomId());
        // Short-circuit: signIn runs only for status 1. Status 0 answers false without touching
        // the session, while status 1 answers whatever signIn returns.
        event.onRoomStatus(event.getStatus() == 1 && userSession.signIn(user));
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        // Must come before start, because CallActivity.onCreate takes its session from
        // SessionManager; a later call replaces the stored one.
        SessionManager.getInstance(this).setCurrentSession(session);
        CallActivity.start(this, true);
    }

    protected void showProgressDialog(int messageId) {
        // Dismisses an earlier dialog first; otherwise it would stay on screen with no reference
        // left to close it.
        hideProgressDialog();
        // Indeterminate and not cancelable, so the user cannot dismiss it; only hideProgressDialog
        // closes it.
        progressDialog = ProgressDialog.show(this, null, getString(messageId), true, false);
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void showDialog(String title, String message, String positiveText, String negativeText,
                              DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
