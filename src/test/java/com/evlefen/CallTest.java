/*
 * Robolectric tests of MainActivity's call controls: dialing the clinic by phone, the voice call's
 * connect and hang-up round trip with the test server, how a refused token or a server error is
 * shown, and the speakerphone toggle. Each test starts from signedIn() and grants any permission
 * it needs first. It then clicks views and reads back visibility, labels, started intents or the
 * server's recorded state. waitFor is used wherever the outcome depends on an answer from the
 * server.
 */
package com.evlefen;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlefen.activity.MainActivity;
import com.evlefen.util.AppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends AppTest {

    /**
     * Reads a TextView's current text as a String; the cast throws ClassCastException if the id
     * belongs to a view that is not a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneCallsTheClinicOnlyWithPermission() {
        MainActivity main = signedIn();
        main.findViewById(R.id.ivCall).performClick();
        // Discards whatever the click started, so the assertNull below sees only activities
        // started after the refusal.
        shadowOf(main).getNextStartedActivity();
        // Answers with the request code MainActivity itself used, so the result reaches the same
        // handler; -1 is not PERMISSION_GRANTED, so a refusal must not dial.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        assertNull(shadowOf(main).getNextStartedActivity());

        // With CALL_PHONE granted there is no request step. A second control, ivReportInjury, is
        // expected to place the same ACTION_CALL to the same tel: URI.
        grant(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.ivReportInjury).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:+1 555-555-0100", intent.getData().toString());
    }

    @Test
    public void voiceCallConnectsAndEndsWithTheServer() throws Exception {
        // Granted before the click so the click is expected to connect without a permission
        // prompt.
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity main = signedIn();
        main.findViewById(R.id.ivAudioCall).performClick();
        // The status label becomes visible only once the call is set up, so waiting on it covers
        // the whole server round trip.
        waitFor(() -> main.findViewById(R.id.tvCallStatus).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.lbl_call_established), text(main, R.id.tvCallStatus));
        assertEquals(main.getString(R.string.lbl_end_call), text(main, R.id.tvCall));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivSpeaker).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llReportClaims).getVisibility());

        // A second click on the same icon acts as hang-up while a call is up.
        main.findViewById(R.id.ivAudioCall).performClick();
        // "7" is the user_id that ClinicServer's login answers, so the hang-up must send the user
        // id stored at sign-in to the dissconnect endpoint.
        waitFor(() -> server.disconnected.contains("7"));
        assertEquals(View.GONE, main.findViewById(R.id.tvCallStatus).getVisibility());
        assertEquals(main.getString(R.string.lbl_connect), text(main, R.id.tvCall));
    }

    @Test
    public void refusedTokenOrServerErrorHidesTheProgress() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity main = signedIn();
        // Overwrites the token after sign-in with one the server never issued, so its signed-in
        // check fails and getTwillioAccessToken answers status 0 with "Please login again".
        new AppPreferences(main).putString("auth_token", "expired");
        main.findViewById(R.id.ivAudioCall).performClick();
        waitFor(() -> "Please login again".equals(dialogMessage()));
        // get(0) is the earliest dialog shown in this test; it must be dismissed once the refusal
        // is shown, and the claims panel must stay visible.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llReportClaims).getVisibility());

        answerEveryCallWith(500);
        main.findViewById(R.id.ivAudioCall).performClick();
        waitFor(() -> main.getString(R.string.msg_server_error).equals(dialogMessage()));
        // Checks every ProgressDialog rather than the first, since both clicks in this test may
        // have shown one.
        assertTrue(ShadowDialog.getShownDialogs().stream().filter(ProgressDialog.class::isInstance).noneMatch(Dialog::isShowing));
    }

    @Test
    public void speakerFlipsWithIconAndLabel() {
        MainActivity main = signedIn();
        AudioManager audioManager = main.getSystemService(AudioManager.class);
        ImageView speaker = (ImageView) main.findViewById(R.id.ivSpeaker);
        // No waiting is needed here: the toggle must update AudioManager, the icon's resource and
        // the label synchronously on the click, and a second click must revert all three.
        speaker.performClick();
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.lbl_speaker_on), text(main, R.id.tvSpeaker));
        speaker.performClick();
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(main.getString(R.string.lbl_speaker_off), text(main, R.id.tvSpeaker));
    }
}
