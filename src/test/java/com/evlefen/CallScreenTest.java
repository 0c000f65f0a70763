/*
 * End-to-end call tests. A signed-in patient joins the doctor's room through a RoomStatusEvent,
 * the doctor calls the patient and a nurse, and the resulting CallActivity start intent is built
 * into a live activity. The tests check the labels, speaker and timer after connect, and the
 * forced speaker of a video call. They also cover photo sending with and without a stored doctor,
 * and an upload that gets no body or is answered after the screen is gone.
 */
package com.evlefen;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evlefen.activity.MainActivity;
import com.evlefen.stub.ClinicServer;
import com.evlefen.util.AppPreferences;
import com.evlefen.util.RoomStatusEvent;
import com.mellatix.activity.CallActivity;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallScreenTest extends AppTest {

    /** The patient joins the room; then the doctor calls the patient and a nurse. */
    private static ActivityController<CallActivity> doctorCalls(QBRTCTypes.QBConferenceType type) throws Exception {
        MainActivity main = signedIn();
        boolean[] joined = {false};
        // EventBus delivers on the posting thread by default, so joined[0] is set by the time post
        // returns.
        EventBus.getDefault().post(new RoomStatusEvent(1, ClinicServer.DOCTOR_ID) {
            @Override
            public void onRoomStatus(boolean isRoomAvaialble) {
                joined[0] = isRoomAvaialble;
            }
        });
        assertTrue(joined[0]);
        QBUser doctor = QBSessionManager.getInstance().signUp(new QBUser("doctor", "Dr Ada"));
        QBUser nurse = QBSessionManager.getInstance().signUp(new QBUser("nurse", "Nurse Bo"));
        // The doctor is the caller, and the patient and nurse are called; CallFragment turns this
        // into caller Dr Ada and other user Nurse Bo.
        QBRTCClient.getInstance(main).startSession(doctor.getId(),
                Arrays.asList(QBSessionManager.getInstance().getCurrentUser().getId(), nurse.getId()), type);
        // Peek waits without taking the intent; the next line takes it, so it is not seen again.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }

    private static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void doctorsCallShowsTheCallersAndConnects() throws Exception {
        CallActivity call = doctorCalls(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO).get();
        assertEquals("Dr Ada", text(call, R.id.text_caller_name));
        assertEquals("Nurse Bo", text(call, R.id.text_other_inc_users));
        assertEquals(View.VISIBLE, call.findViewById(R.id.text_also_on_call).getVisibility());
        assertEquals(call.getString(R.string.text_audio_call), text(call, R.id.text_call_type));
        // The title equals the id used as the room id, and the subtitle uses the first and last
        // name seeded by signedIn.
        assertEquals(ClinicServer.DOCTOR_ID, call.getSupportActionBar().getTitle());
        assertEquals("Logged in as Pat Lee", call.getSupportActionBar().getSubtitle());

        ToggleButton speaker = (ToggleButton) call.findViewById(R.id.toggle_speaker);
        // Controls are enabled only after connect, so waiting for the toggle also waits for
        // onCallStarted, which starts the chronometer.
        waitFor(speaker::isEnabled);
        assertTrue(ReflectionHelpers.<Boolean>getField(call.findViewById(R.id.chronometer_timer_audio_call), "mStarted"));
        // The speaker starts off, so one click must leave it on and the toggle checked.
        speaker.performClick();
        assertTrue(call.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertTrue(speaker.isChecked());

        call.findViewById(R.id.button_hangup_call).performClick();
        // Hang-up closes the session, and the closed-session callback finishes the activity.
        waitFor(call::isFinishing);
    }

    @Test
    public void videoCallForcesTheSpeaker() throws Exception {
        CallActivity call = doctorCalls(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO).get();
        ToggleButton speaker = (ToggleButton) call.findViewById(R.id.toggle_speaker);
        // onConnected forces the speaker for video, so the toggle ends checked yet disabled.
        waitFor(speaker::isChecked);
        assertFalse(speaker.isEnabled());
        assertTrue(call.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    @Test
    public void photoDuringTheCallGoesToTheStoredDoctor() throws Exception {
        CallActivity call = doctorCalls(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO).get();
        // No doctor_id is stored yet, so only the email chooser is expected.
        MedicalImageTest.pickAndSend(call, R.id.ivSendImage, AlertDialog.BUTTON_POSITIVE);
        MedicalImageTest.assertEmailChooser(call);

        new AppPreferences(call).putString("doctor_id", ClinicServer.DOCTOR_ID);
        MedicalImageTest.pickAndSend(call, R.id.ivSendImage, AlertDialog.BUTTON_POSITIVE);
        // With doctor_id stored, the upload reaches the server under that id, and the email
        // chooser still follows.
        waitFor(() -> server.uploads.containsKey(ClinicServer.DOCTOR_ID));
        MedicalImageTest.assertEmailChooser(call);
    }

    @Test
    public void uploadWithoutBodyOrAfterLeavingDoesNotCrash() throws Exception {
        ActivityController<CallActivity> call = doctorCalls(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
        new AppPreferences(call.get()).putString("doctor_id", ClinicServer.DOCTOR_ID);
        // Every API call now gets 204 with no body, which the upload handling must show as a
        // server-error toast.
        answerEveryCallWith(HttpURLConnection.HTTP_NO_CONTENT);
        MedicalImageTest.pickAndSend(call.get(), R.id.ivSendImage, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> call.get().getString(R.string.msg_server_error).equals(ShadowToast.getTextOfLatestToast()));

        restoreServer();
        // The new server does not know the token seeded by signedIn, so it is added again.
        server.tokens.put("token-1", ClinicServer.MOBILE_NO);
        MedicalImageTest.pickAndSend(call.get(), R.id.ivSendImage, AlertDialog.BUTTON_POSITIVE);
        // The screen is destroyed while the upload is in flight, so its answer arrives after the
        // activity is gone.
        call.pause().stop().destroy();
        waitFor(() -> server.uploads.containsKey(ClinicServer.DOCTOR_ID));
        // Gives the response time to come back, then runs its callback; the test passes if that
        // throws nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
