/*
 * Tests of MainActivity's room-id dialog for video calls. enterRoomId grants CAMERA and
 * RECORD_AUDIO, signs in, opens the dialog from a given control, types an id and presses OK. The
 * tests then check what follows: the confirm step, joining and waiting, the back button, the local
 * check on the id and the server's refusal of an unknown room.
 */
package com.evlefen;

import android.Manifest;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.evlefen.activity.MainActivity;
import com.evlefen.stub.ClinicServer;
import com.evlefen.util.AppPreferences;
import com.quickblox.auth.session.QBSessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoRoomTest extends AppTest {

    /**
     * Permissions are granted before signedIn(), so the activity already holds them when it is
     * created.
     */
    private static MainActivity enterRoomId(int button, String roomId) {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = signedIn();
        main.findViewById(button).performClick();
        Dialog roomDialog = ShadowDialog.getLatestDialog();
        ((EditText) roomDialog.findViewById(R.id.edtRoomId)).setText(roomId);
        roomDialog.findViewById(R.id.btnOk).performClick();
        return main;
    }

    @Test
    public void videoButtonJoinsTheRoomAfterConfirmAndBackStopsWaiting() throws Exception {
        // The id is padded with spaces, so the stored doctor_id showing DOCTOR_ID exactly means it
        // is trimmed before being saved.
        MainActivity main = enterRoomId(R.id.ivVideoCall, " " + ClinicServer.DOCTOR_ID + " ");
        assertEquals(ClinicServer.DOCTOR_ID, new AppPreferences(main).getString("doctor_id"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View status = main.findViewById(R.id.tvVideoCallStatus), back = main.findViewById(R.id.btnBack);
        // The back button appears once the app is waiting in the room, and the status label must
        // be visible with it.
        waitFor(() -> back.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The QuickBlox user's first tag must be the room id, and its full name must join the
        // first and last names from sign-in.
        assertEquals(ClinicServer.DOCTOR_ID, QBSessionManager.getInstance().getCurrentUser().getTags().get(0));
        assertEquals("Pat Lee", QBSessionManager.getInstance().getCurrentUser().getFullName());

        // Back must leave the waiting state and hide both the status label and itself.
        back.performClick();
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void labelSkipsConfirmAndRoomIdIsChecked() throws Exception {
        // The label opens the same dialog but with no confirm step. A space-only id is rejected
        // with an error and the dialog stays open, so the id is trimmed before the emptiness
        // check.
        MainActivity main = enterRoomId(R.id.tvVideoCall, " ");
        Dialog roomDialog = ShadowDialog.getLatestDialog();
        EditText roomId = (EditText) roomDialog.findViewById(R.id.edtRoomId);
        assertEquals("Please Enter Room Id", roomId.getError());
        assertTrue(roomDialog.isShowing());

        // A non-empty id that ClinicServer's verifyRoomId does not know must show the server's
        // "Room not found", and the app must not enter the waiting state.
        roomId.setText("NOPE");
        roomDialog.findViewById(R.id.btnOk).performClick();
        waitFor(() -> "Room not found".equals(dialogMessage()));
        assertEquals(View.GONE, main.findViewById(R.id.btnBack).getVisibility());
    }
}
