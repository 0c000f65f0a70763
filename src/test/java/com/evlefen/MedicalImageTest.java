/*
 * Tests of the medical-photo flow in MainActivity. A photo is picked from the gallery or taken
 * with the camera, and the app asks whether to send it to the doctor. Yes mails the photo to the
 * clinic, asks DoctorCodeActivity for a code, uploads the photo to the server under that code and
 * ends at an email chooser. No goes straight to the chooser. pickAndSend and assertEmailChooser
 * are shared across tests, and the mail field collects the mail the app sends. Loss of network and
 * DoctorCodeActivity's own validation are covered separately.
 */
package com.evlefen;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.evlefen.activity.DoctorCodeActivity;
import com.evlefen.activity.MainActivity;
import com.evlefen.stub.ClinicServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.OutputStream;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MedicalImageTest extends AppTest {
    /**
     * These exact bytes are written into the gallery entry and later compared byte for byte with
     * the mailed Base64 body and with the upload, so any re-encoding of the picked file fails the
     * tests.
     */
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    /** Picks PHOTO from the gallery through the chooser of the activity's view and answers the send dialog. */
    static void pickAndSend(Activity activity, int viewId, int answer) throws Exception {
        // List position 1 is the second entry of the chooser, the one expected to start
        // ACTION_GET_CONTENT as asserted below.
        activity.findViewById(viewId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Creates a real MediaStore entry and writes PHOTO into it, so the app reads actual bytes
        // through the Uri it gets back.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            out.write(PHOTO);
        }
        // Delivers the result for the exact request intent, so it reaches the request code the app
        // used.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(() -> "Do you want to send picture to doctor?".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // Runs the work the button click posted to the main looper before the caller goes on to
        // inspect started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The email chooser with the photo attached. */
    static void assertEmailChooser(Activity activity) throws Exception {
        // The chooser may be started only after later background work, so the test waits until
        // something has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // must carry the photo.
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void yesMailsThePhotoThenUploadsItForTheDoctorCode() throws Exception {
        MainActivity main = signedIn();
        // Empties all mailboxes so the message counts below start from zero.
        mail.purgeEmailFromAllMailboxes();
        // Every AsyncTask now runs two seconds late on its own thread. Right after Yes,
        // DoctorCodeActivity must already be started while no mail has arrived yet, so Yes must
        // not wait for the mail to be sent.
        ShadowPausedAsyncTask.overrideExecutor(task -> Executors.newSingleThreadScheduledExecutor().schedule(task, 2, TimeUnit.SECONDS));
        pickAndSend(main, R.id.tvMedicalImage, AlertDialog.BUTTON_POSITIVE);
        // pickAndSend already consumed the gallery request, so the next started activity is the
        // doctor-code request.
        Intent codeRequest = shadowOf(main).getNextStartedActivity();
        assertEquals(DoctorCodeActivity.class.getName(), codeRequest.getComponent().getClassName());
        assertEquals("Yes waits for no mail", 0, mail.getReceivedMessages().length);
        // After the delay, the toast and exactly one message must appear. The subject must name
        // the signed-in mobile number and the body must hold PHOTO in Base64.
        waitFor(() -> "Photo mailed to the clinic".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(mail.getReceivedMessages()[0].getSubject().contains(ClinicServer.MOBILE_NO));
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains(Base64.getEncoder().encodeToString(PHOTO)));

        // Returns DOCTOR_ID as the code, the only code ClinicServer's workcompUploadPhoto accepts.
        shadowOf(main).receiveResult(codeRequest, Activity.RESULT_OK, new Intent().putExtra("doctor_code", ClinicServer.DOCTOR_ID));
        waitFor(() -> server.uploads.containsKey(ClinicServer.DOCTOR_ID));
        // Removing the entry leaves uploads as it was before this test while checking the bytes.
        assertArrayEquals(PHOTO, server.uploads.remove(ClinicServer.DOCTOR_ID));
        assertEmailChooser(main);
    }

    @Test
    public void cameraPictureReachesTheSendDialog() throws Exception {
        // CAMERA is granted first so the capture request is expected to start without a permission
        // prompt.
        grant(Manifest.permission.CAMERA);
        MainActivity main = signedIn();
        main.findViewById(R.id.ivTakePicture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // A camera result carries no data Uri, only a small Bitmap in the "data" extra, and it
        // must still reach the same send dialog as a gallery pick.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        waitFor(() -> "Do you want to send picture to doctor?".equals(dialogMessage()));
    }

    @Test
    public void noOpensTheEmailChooser() throws Exception {
        MainActivity main = signedIn();
        // ivTakePicture opens the same chooser as tvMedicalImage, and pickAndSend takes its
        // gallery entry, then answers No.
        pickAndSend(main, R.id.ivTakePicture, AlertDialog.BUTTON_NEGATIVE);
        assertEmailChooser(main);
    }

    @Test
    public void withoutNetworkNothingIsUploaded() throws Exception {
        MainActivity main = signedIn();
        pickAndSend(main, R.id.tvMedicalImage, AlertDialog.BUTTON_POSITIVE);
        // The network is removed after Yes but before the doctor code comes back, so the check
        // must happen when the upload is about to start.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("doctor_code", ClinicServer.DOCTOR_ID));
        // There is no waitFor here: the no-internet dialog must be shown while the result is being
        // delivered, before any request is sent.
        assertEquals(main.getString(R.string.msg_no_internet), dialogMessage());
        assertFalse(server.uploads.containsKey(ClinicServer.DOCTOR_ID));
    }

    @Test
    public void doctorCodeIsRequiredAndReturned() {
        // An empty submit must set err_doctor_code on the field and keep the activity open. A
        // filled-in code must finish it with RESULT_OK and the code in the "doctor_code" extra.
        DoctorCodeActivity activity = Robolectric.buildActivity(DoctorCodeActivity.class).setup().get();
        EditText code = (EditText) activity.findViewById(R.id.edtDoctorCode);
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_doctor_code), code.getError());
        assertFalse(activity.isFinishing());
        code.setText(ClinicServer.DOCTOR_ID);
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ClinicServer.DOCTOR_ID, shadowOf(activity).getResultIntent().getStringExtra("doctor_code"));
    }
}
