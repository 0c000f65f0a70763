/*
 * Runs the patient's main screen, which offers four paths: a direct phone call through the dialer,
 * an in-app voice call, a room-id check for video calls, and sending a medical photo. The voice
 * call fetches an access token from the server with Retrofit and then places the call through the
 * Twilio Voice SDK; callListener drives the screen between the connecting, connected and idle
 * states. The photo path picks an image from the camera or gallery through RxJava, keeps it in
 * imageFile, and then either uploads it with a doctor code or hands it to a mail app. Shared state
 * ties these together: activeCall says whether a voice call exists, imageFile is read by every
 * photo sender, and awaitingPermissionResult decides who receives permission results. Click
 * handlers read the view fields that initViews fills in onCreate, so that setup must run before
 * any click.
 */
package com.evlefen.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.c_2;
import com.d.a.a.a.d_2;
import com.d.a.a.a.f_2;
import com.evlefen.R;
import com.evlefen.mail.SendPhotoEmailTask;
import com.evlefen.model.AccessTokenResponse;
import com.evlefen.model.GenericResponse;
import com.evlefen.util.AppConstants;
import com.evlefen.util.ChatHelper;
import com.evlefen.util.CryptoHelper;
import com.evlefen.util.DebugLog;
import com.evlefen.util.RoomStatusEvent;
import com.evlefen.webservice.ApiClient;
import com.mellatix.activity.CallActivity;
import com.mellatix.activity.OpponentsActivity;
import com.mellatix.util.CallNotifier;
import com.mellatix.util.SessionManager;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.IllegalBlockSizeException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Uses prefs, permissionHelper, userSession, showDialog, showProgressDialog, hideProgressDialog
 * and showToast, which are inherited from CallSignInActivity rather than declared here.
 */
public class MainActivity extends CallSignInActivity implements View.OnClickListener {

    /**
     * Request code for DoctorCodeActivity, which onActivityResult matches. It is kept distinct
     * from request code 1, which also reopens the send-photo dialog.
     */
    private static final int REQUEST_DOCTOR_CODE = 140;

    private TextView callStatusView, callButtonLabel, videoCallStatusView, speakerLabel, videoCallLabel, medicalImageLabel;
    private ImageView reportInjuryButton, callButton, takePictureButton, videoCallButton, audioCallButton, speakerButton, backButton;
    private String storageDir;
    private LinearLayout videoLayout, reportClaimsLayout;
    /**
     * Non-null from the moment a voice call is placed until endCall or onConnectFailure clears it.
     * The audio-call button reads it to decide between starting a call and hanging up.
     */
    private Call activeCall;
    private Uri photoUri;
    private AudioManager audioManager;
    private TextView logoutView;
    /**
     * Colour settings filled in initViews and passed to every camera or gallery pick.
     */
    private d_2 pickerOptions = null;
    private c_2 imagePicker;
    /**
     * Provides the network-availability check, the upload progress indicator and the image storage
     * directory, so it must be created before storageDir and before any upload.
     */
    private CryptoHelper networkHelper;
    /**
     * Last image picked. handlePickedImage sets it, and uploadPhoto, sendPhotoByEmail and
     * emailImageToDoctor all read it; it stays null until the first successful pick.
     */
    private File imageFile;

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path. If a row exists,
     * it returns the images content URI with that id appended; for example, id 42 gives the base
     * URI plus "/42". Otherwise it inserts a new row when the file exists, and returns null when
     * it does not.
     */
    public static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        Uri uri;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            // The cursor is closed on both branches before any further resolver call, so no cursor
            // stays open.
            cursor.close();

            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no row and no file on disk, the method returns null, and the mail intent then
            // carries a null stream.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                uri = null;
            }
        }

        return uri;
    }

    /**
     * Handler for the "No" button of the send-photo dialog. It skips the doctor code and goes
     * straight to the mail chooser.
     */
    private void dismissAndSendEmail(DialogInterface dialog, int which) {
        dialog.dismiss();
        sendPhotoByEmail();
    }

    /**
     * Built when the activity object is constructed. Its callbacks read view fields only when they
     * fire, and that happens after initViews.
     */
    private Call.Listener callListener = createCallListener();
    /**
     * Handler for the "Yes" button. It opens DoctorCodeActivity for a result and at the same time
     * starts the background mail of imageFile. The doctor code arrives later in onActivityResult,
     * which uploads the photo.
     */
    private void dismissAndOpenDoctorCode(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivityForResult(new Intent(this, DoctorCodeActivity.class), REQUEST_DOCTOR_CODE);
        emailImageToDoctor();
    }

    /**
     * The server's message, or the server error when a successful answer came without a body.
     */
    private String serverMessage(GenericResponse body) {
        // Used wherever a successful HTTP answer may carry a null body, so getMessage is never
        // called on null.
        return body != null ? body.getMessage() : getString(R.string.msg_server_error);
    }

    /**
     * Parameters for the voice call. The same map is reused, and each new call overwrites both
     * keys.
     */
    private HashMap<String, String> callParams = new HashMap<>();

    /**
     * Sends the room id with the role "patient" and the stored auth token. On any successful HTTP
     * answer it first ends a live voice call and dismisses the confirm dialog, whatever the
     * status. Status 1 posts a RoomStatusEvent; any other status shows the server's message.
     */
    private void verifyRoomId(DialogInterface dialog, String roomId) {
        retrofit2.Call<GenericResponse> call = ApiClient.getApiService().verifyRoomId(roomId, "patient", prefs.getString("auth_token"));
        showProgressDialog(R.string.dlg_verfy_roomid);
        call.enqueue(new retrofit2.Callback<GenericResponse>() {
            @Override
            public void onResponse(retrofit2.Call<GenericResponse> call, Response<GenericResponse> response) {
                hideProgressDialog();
                if (response != null && response.isSuccessful()) {
                    endCall();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (response.body() != null && response.body().getStatus() == 1) {
                        DebugLog.log("Response Status:" + response.body().getStatus());
                        DebugLog.log("Response BOdy:" + response.body().toString());
                        // onRoomStatus is where the room answer turns into UI. An available room
                        // shows the blinking status text and the back button, and an unavailable
                        // room hides both.
                        EventBus.getDefault().post(new RoomStatusEvent(1, roomId) {
                            @Override
                            public void onRoomStatus(boolean isRoomAvaialble) {
                                if (isRoomAvaialble) {
                                    videoCallStatusView.setVisibility(View.VISIBLE);
                                    Animation animationBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
                                    videoCallStatusView.startAnimation(animationBlink);
                                } else {
                                    videoCallStatusView.setVisibility(View.GONE);
                                }
                                backButton.setVisibility(isRoomAvaialble ? View.VISIBLE : View.GONE);
                            }
                        });

                    } else {
                        showDialog(null, serverMessage(response.body()), getString(R.string.msg_ok), null, null, null);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<GenericResponse> call, Throwable t) {
                // Skips all UI work once the activity is finishing, because showing a dialog on a
                // closing window would fail.
                if (!isFinishing()) {
                    t.printStackTrace();
                    endCall();
                    hideProgressDialog();
                    showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                }
            }
        });
    }

    /**
     * Click handler for the room dialog's cancel button; the clicked view is not used.
     */
    private static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Validates the trimmed text; for example, "  123 " becomes "123". Empty input sets an error
     * on the field and leaves the dialog open. Valid input is saved in prefs under "doctor_id"
     * before the dialog closes and the room is verified.
     */
    private void submitRoomId(EditText edtRoomId, AlertDialog alertDialog, Boolean isVideoCall, View view) {
        if (TextUtils.isEmpty(edtRoomId.getText().toString().trim())) {
            edtRoomId.setError("Please Enter Room Id");
        } else {
            final String roomId = edtRoomId.getText().toString().trim();
            prefs.putString("doctor_id", roomId);
            alertDialog.dismiss();
            // For a video call the user must first confirm the disconnect message. The confirm
            // dialog is passed on so verifyRoomId can dismiss it on success; the other path
            // passes null.
            if (isVideoCall) {
                showDialog(null, getString(R.string.lbl_disconnect_msg), "Ok", "no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        verifyRoomId(dialogInterface, roomId);
                    }
                }, null);
            } else {
                verifyRoomId(null, roomId);
            }
        }
    }

    /**
     * Stores the picked file and asks whether to send it to a doctor. The caller passes 1 for the
     * camera and 2 for the gallery.
     */
    private void handlePickedImage(com.d.a.a.a.b_2 pickResult, int source) {
        imageFile = pickResult.b();
        showSendPhotoDialog();
    }

    /**
     * Static so it can serve as the Rx result handler; it reaches the activity by casting what the
     * result carries.
     */
    private static void handleCameraResult(f_2 imagePickerResult) throws Exception {
        // Only Activity.RESULT_OK goes on to handlePickedImage. Any other value goes to
        // onImagePickCancelled, which does nothing.
        if (imagePickerResult.c() != Activity.RESULT_OK) {
            ((MainActivity) imagePickerResult.a()).onImagePickCancelled();
            return;
        }

        ((MainActivity) imagePickerResult.a()).handlePickedImage(imagePickerResult.b(), 1);
    }

    /**
     * Makes the same result check as handleCameraResult, but passes source 2 on.
     */
    private static void handleGalleryResult(f_2 imagePickerResult) throws Exception {
        if (imagePickerResult.c() != Activity.RESULT_OK) {
            ((MainActivity) imagePickerResult.a()).onImagePickCancelled();
            return;
        }

        ((MainActivity) imagePickerResult.a()).handlePickedImage(imagePickerResult.b(), 2);
    }

    private void onImagePickCancelled() {
    }

    public Uri createImageUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider",
                    createImageFile());
        } else {
            return Uri.fromFile(createImageFile());
        }
    }


    // When true, permission results are left to the image picker instead of the permission helper.
    boolean awaitingPermissionResult=false;
    /**
     * Asks for CAMERA and RECORD_AUDIO through permissionHelper; the flag is cleared so the result
     * reaches that helper. On a grant it opens the room-id dialog. isVideoCall is true from the
     * video button and false from the video label.
     */
    private void startVideoCallFlow(Boolean isVideoCall) {
        awaitingPermissionResult=false;
        permissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new ChatHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                DebugLog.log("==>Video calling permissionGranted");
                // isVideoCall decides later whether a confirm-disconnect dialog comes before the
                // room check.
                showVideoCallDialog(isVideoCall);
            }

            @Override
            public void onPermissionDenied() {
                DebugLog.log("==>Video Calling permissionDenied");
            }
        });
    }

    private void startConference(int userId) {
        DebugLog.log("==>startCall()");
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        opponentsIds.add(userId);
        final QBRTCSession newVideoCall = QBRTCClient
                .getInstance(getApplicationContext()).createNewSessionWithOpponents(opponentsIds, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);

        SessionManager.getInstance(this).setCurrentSession(newVideoCall);
        CallNotifier.notifyOpponents(opponentsIds, String.valueOf(prefs.getString("mobile_no")));
        CallActivity.start(this, false);
        System.out.println("==>call start");
    }

    /**
     * Builds the room-id dialog from a custom layout. Cancel closes it. Submit goes through
     * submitRoomId, which closes it only when the field is not empty.
     */
    private void showVideoCallDialog(Boolean isVideoCall) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.alert_videocall_dialog, null);
        EditText edtRoomId = (EditText) view.findViewById(R.id.edtRoomId);
        Button btnSubmit = (Button) view.findViewById(R.id.btnOk);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(view1 -> dismissDialog(alertDialog, view1));
        btnSubmit.setOnClickListener(view1 -> submitRoomId(edtRoomId, alertDialog, isVideoCall, view1));
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Checks the network first and shows a no-internet dialog if there is none. The multipart
     * request carries the text parts mobile_no, auth_token and doctor_code, plus imageFile as the
     * "image" part under its own file name. Status 1 shows the server message as a toast and then
     * also opens the mail chooser.
     */
    private void uploadPhoto(String doctorCode) {
        if (networkHelper.isNetworkAvailable()) {
            networkHelper.showProgress();
            HashMap<String, RequestBody> mapData = new HashMap<String, RequestBody>();
            mapData.put("mobile_no", RequestBody.create(MediaType.parse("text/plain"), prefs.getString("mobile_no")));
            mapData.put("auth_token", RequestBody.create(MediaType.parse("text/plain"), prefs.getString("auth_token")));
            mapData.put("doctor_code", RequestBody.create(MediaType.parse("text/plain"), doctorCode));
            // imageFile must be non-null here; it is set by the pick that led to this upload.
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            MultipartBody.Part mfileTobeUploaded = MultipartBody.Part.createFormData("image", imageFile.getName(), requestBody);
            ApiClient.getApiService().workcompUploadPhoto(mapData, mfileTobeUploaded).enqueue(new retrofit2.Callback<GenericResponse>() {
                @Override
                public void onResponse(retrofit2.Call<GenericResponse> call, Response<GenericResponse> response) {
                    // The same finishing guard as the other callbacks: progress and dialogs are
                    // touched only on a live activity.
                    if (!isFinishing()) {
                        networkHelper.hideProgress();
                        if (response != null && response.isSuccessful()) {
                            System.out.println("==>" + (response.body() != null ? response.body().getMessage() : null));
                            if (response.body() != null && response.body().getStatus() == 1) {
                                showToast(response.body().getMessage());
                                sendPhotoByEmail();
                            } else {
                                showDialog(null, serverMessage(response.body()), getString(R.string.msg_ok), null, null, null);
                            }
                        } else {
                            showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<GenericResponse> call, Throwable t) {
                    if (!isFinishing()) {
                        t.printStackTrace();
                        networkHelper.hideProgress();
                        showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                    }
                }
            });
        } else {
            showDialog(null, getString(R.string.msg_no_internet), getString(R.string.msg_ok), null, null, null);
        }
    }

    /**
     * A cancelled result ends handling for every request code. Request 1 reopens the send-photo
     * dialog. A doctor-code result uploads only with RESULT_OK, a "doctor_code" extra and a
     * non-empty value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == 1) {
            showSendPhotoDialog();
        } else if (requestCode == REQUEST_DOCTOR_CODE && resultCode == Activity.RESULT_OK && data.hasExtra("doctor_code")) {

            String doctorCode = data.getStringExtra("doctor_code");
            if (!TextUtils.isEmpty(doctorCode))
                uploadPhoto(doctorCode);
        }
    }

    /**
     * Dispatches on the clicked view's id. Each permission request clears awaitingPermissionResult
     * first, so its result is forwarded to permissionHelper.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivCall || view.getId() == R.id.ivReportInjury) {
            awaitingPermissionResult=false;
            // ACTION_CALL dials without user confirmation and needs CALL_PHONE granted at runtime,
            // hence the request. The call and report-injury buttons dial the same fixed number.
            permissionHelper.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, new ChatHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + "+1 555-555-0100"));
                    startActivity(intent);
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        } else if (view.getId() == R.id.ivTakePicture) {
            // Set before picking so that permission results raised by the image picker are not
            // forwarded to permissionHelper.
            awaitingPermissionResult=true;
            showImageSourceChooser();
        } else if (view.getId() == R.id.tvLogout) {
            logout();
        } else if (view.getId() == R.id.ivVideoCall) {
            startVideoCallFlow(true);
        } else if (view.getId() == R.id.ivAudioCall) {
            awaitingPermissionResult=false;
            // RECORD_AUDIO is needed before any voice call. The same button starts a call when
            // activeCall is null and hangs up otherwise.
            permissionHelper.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, new ChatHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    if (activeCall == null) {
                        retrofit2.Call<AccessTokenResponse> call
                                = ApiClient.getApiService().getTwillioAccessToken("patient", prefs.getString("auth_token"));
                        // The progress dialog stays up across two async steps: fetching the token
                        // and connecting the call.
                        showProgressDialog(R.string.dlg_call_initializing);
                        call.enqueue(new retrofit2.Callback<AccessTokenResponse>() {
                            @Override
                            public void onResponse(retrofit2.Call<AccessTokenResponse> call, Response<AccessTokenResponse> response) {
                                if (response != null && response.isSuccessful()) {
                                    if (response.body() != null && response.body().getStatus() == 1) {
                                        DebugLog.log("Response Status:" + response.body().getStatus());
                                        callParams.put("To", "+15555550100");
                                        // Builds the caller name as "first last - mobile"; for
                                        // example, first "A", last "B" and mobile "123" give "A B
                                        // - 123".
                                        callParams.put("callerName", prefs.getString("first_name")+" "+prefs.getString("last_name")+" - "+prefs.getString("mobile_no"));
                                        // Once the call is placed, the progress dialog shown above
                                        // is hidden by callListener in onConnected or
                                        // onConnectFailure; a refused token or an HTTP error hides
                                        // it below.
                                        activeCall = Voice.call(MainActivity.this, response.body().getAccessToken(), callParams, callListener);
                                    } else {
                                        hideProgressDialog();
                                        showDialog(null, serverMessage(response.body()), getString(R.string.msg_ok), null, null, null);
                                    }
                                } else {
                                    hideProgressDialog();
                                    showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                                }
                            }

                            @Override
                            public void onFailure(retrofit2.Call<AccessTokenResponse> call, Throwable t) {
                                if (!isFinishing()) {
                                    t.printStackTrace();
                                    hideProgressDialog();
                                    showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                                }
                            }
                        });
                    } else {
                        endCall();
                    }
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        } else if (view.getId() == R.id.ivSpeaker) {
            // Reads the current speaker state from AudioManager rather than from a field, so the
            // toggle always flips the real state and updates the icon and label to match.
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
                speakerLabel.setText(getString(R.string.lbl_speaker_off));
            } else {
                audioManager.setSpeakerphoneOn(true);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_on));
                speakerLabel.setText(getString(R.string.lbl_speaker_on));
            }
        } else if (view.getId() == R.id.tvVideoCall) {
            startVideoCallFlow(false);
        } else if (view.getId() == R.id.tvMedicalImage) {
            showImageSourceChooser();
        } else if (view.getId() == R.id.btnBack) {
            videoCallStatusView.setVisibility(View.GONE);
            videoCallStatusView.clearAnimation();
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * networkHelper must exist before storageDir is computed and before initViews, because later
     * clicks use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        networkHelper = new CryptoHelper(this);
        storageDir = networkHelper.getDirectoryPath(this, AppConstants.IMAGE_FOLDER);
        initViews();
        try {
            CryptoHelper.decrypt("n47CqDrCPiWZMgybcjkKyg==3d5b2ec3d43005be");
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks permission results as the picker's, then shows the source chooser. In this listener
     * a() starts the camera pick, b() starts the gallery pick, and c() does nothing.
     */
    private void showImageSourceChooser() {
        awaitingPermissionResult=true;
        imagePicker.b(new c_2.a_2() {
            @Override
            public void a() {
                pickFromCamera();
            }

            @Override
            public void b() {
                pickFromGallery();
            }

            @Override
            public void c() {
            }
        });
    }

    /**
     * Turns the speakerphone off and makes the volume keys adjust the voice-call stream, so the
     * speaker toggle starts in a known state. It then finds every view and registers this activity
     * as their click listener.
     */
    private void initViews() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        videoCallStatusView = (TextView) findViewById(R.id.tvVideoCallStatus);
        videoLayout = (LinearLayout) findViewById(R.id.llVideo);
        callStatusView = (TextView) findViewById(R.id.tvCallStatus);
        callButtonLabel = (TextView) findViewById(R.id.tvCall);
        audioCallButton = (ImageView) findViewById(R.id.ivAudioCall);

        reportInjuryButton = (ImageView) findViewById(R.id.ivReportInjury);
        callButton = (ImageView) findViewById(R.id.ivCall);
        takePictureButton = (ImageView) findViewById(R.id.ivTakePicture);
        videoCallButton = (ImageView) findViewById(R.id.ivVideoCall);
        speakerButton = (ImageView) findViewById(R.id.ivSpeaker);
        speakerLabel = (TextView) findViewById(R.id.tvSpeaker);
        reportClaimsLayout = (LinearLayout) findViewById(R.id.llReportClaims);
        videoCallLabel = (TextView) findViewById(R.id.tvVideoCall);
        medicalImageLabel = (TextView) findViewById(R.id.tvMedicalImage);
        backButton = (ImageView) findViewById(R.id.btnBack);

        callButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        reportInjuryButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
        audioCallButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        videoCallLabel.setOnClickListener(this);
        medicalImageLabel.setOnClickListener(this);
        backButton.setOnClickListener(this);
        logoutView = (TextView) findViewById(R.id.tvLogout);
        logoutView.setOnClickListener(this);
        // Builds the picker used by showImageSourceChooser and the colour options passed to each
        // pick.
        imagePicker = new c_2.b_2(this).b(false).l();
        pickerOptions = new d_2();
        pickerOptions.k(ContextCompat.getColor(this, R.color.colorPrimary));
        pickerOptions.l(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        pickerOptions.m(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // Underlines the two text labels by adding UNDERLINE_TEXT_FLAG to their existing paint
        // flags.
        videoCallLabel.setPaintFlags(videoCallLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        medicalImageLabel.setPaintFlags(medicalImageLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Logs the chat user out only if a session exists, then clears all prefs. The login screen
     * opens with CLEAR_TASK and NEW_TASK, so the back stack is emptied and Back cannot return
     * here.
     */
    private void logout() {
        if (userSession.isLoggedIn()) {
            DebugLog.log("QBUserID: " + userSession.getCurrentUser().getId());
            OpponentsActivity.logOut(this, userSession.getCurrentUser());
        }
        prefs.clear();
        startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * The pick runs on the io scheduler, and its result is observed on the main thread because the
     * handler shows a dialog. Errors are only printed.
     */
    private void pickFromGallery() {
        com.d.a.a.a_2.a(this).a(pickerOptions)
                .h()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> handleGalleryResult(result), Throwable::printStackTrace);
    }

    /**
     * Same threading as pickFromGallery; the result goes to handleCameraResult.
     */
    private void pickFromCamera() {
        com.d.a.a.a_2.a(this)
                .a(pickerOptions)
                .i()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            handleCameraResult(result);
                        },
                        new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
    }

    private void launchCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = createImageUri();
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        i.putExtra("return-data", true);
        startActivityForResult(i, 1);
    }

    /**
     * Creates the storage directory if needed, then names the file "IMG_" plus a second-resolution
     * timestamp and ".jpg". Two calls within the same second therefore return the same, already
     * existing file. A failed createNewFile is only printed, and the File is still returned.
     */
    private File createImageFile() {
        File dir = new File(storageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File photoFile = new File(dir.getPath() + File.separator + "IMG_" + timestamp + ".jpg");
        if (!photoFile.exists()) {
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return photoFile;
    }

    /**
     * Both buttons end in a send. "Yes" goes through the doctor code and the background mail; "No"
     * goes through the mail chooser.
     */
    private void showSendPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("Do you want to send picture to doctor?");

        builder.setPositiveButton("Yes", this::dismissAndOpenDoctorCode);
        builder.setNegativeButton("No", this::dismissAndSendEmail);

        builder.show();
    }

    /**
     * Fills a send intent with a fixed recipient, subject and body, and attaches imageFile through
     * its MediaStore URI so mail apps can read it. The chooser lets the user pick the mail app.
     */
    private void sendPhotoByEmail() {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"photo@clinic.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ClinicApp");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "PFA");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, getMediaStoreUri(MainActivity.this, imageFile));

        startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }

    /**
     * The task is built with the user's mobile number and run on imageFile. Any exception from
     * building or starting it is logged rather than shown.
     */
    private void emailImageToDoctor() {
        try {
            SendPhotoEmailTask email = new SendPhotoEmailTask(prefs.getString("mobile_no")) {
                @Override
                protected void onPostExecute(String result) {
                    // The toast shows the task's result once the mail is sent, so the main thread
                    // never waits for it.
                    Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            };

            email.execute(imageFile);
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
        }
    }

    /**
     * Callbacks for the placed voice call. Connecting and failing both hide the progress dialog
     * shown before the token request.
     */
    private Call.Listener createCallListener() {
        return new Call.Listener() {
            @Override
            public void onConnected(Call call) {
                hideProgressDialog();
                Log.d("ClinicApp", "Connected");
                reportClaimsLayout.setVisibility(View.GONE);
                audioCallButton.setImageDrawable(getResources().getDrawable(R.drawable.call_end));
                videoCallLabel.setVisibility(View.GONE);
                medicalImageLabel.setVisibility(View.GONE);
                // Slides the call button up 250 px over 500 ms. The 510 ms delay runs
                // showCallEstablished just after the slide ends.
                Animation animation = new TranslateAnimation(0, 0, 0, -250);
                animation.setDuration(500);
                audioCallButton.startAnimation(animation);
                new Handler().postDelayed(this::showCallEstablished, 510);
            }

            @Override
            public void onConnectFailure(Call call, CallException error) {
                hideProgressDialog();
                Log.d("ClinicApp", "Connect failure");
                videoCallLabel.setVisibility(View.VISIBLE);
                medicalImageLabel.setVisibility(View.VISIBLE);
                showDialog(null, "Connect failure", getString(R.string.msg_ok), null, null, null);
                activeCall = null;
                Log.e("ClinicApp", String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage()));
            }

            // endCall resets the UI when the remote side hangs up. If this side hung up, endCall
            // has already cleared activeCall, so this call does nothing.
            @Override
            public void onDisconnected(Call call, CallException error) {
                hideProgressDialog();
                endCall();
                Log.d("ClinicApp", "Disconnected");
                if (error != null) {
                    Log.e("ClinicApp", String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage()));
                    System.out.println("==>" + error.getMessage());
                }
            }

            // Shows the in-call controls and status once the slide animation has finished; both
            // buttons share one zoom animation.
            private void showCallEstablished() {
                videoLayout.setVisibility(View.VISIBLE);
                speakerButton.setVisibility(View.VISIBLE);
                speakerLabel.setVisibility(View.VISIBLE);
                Animation animationZoominZoomin = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
                takePictureButton.startAnimation(animationZoominZoomin);
                videoCallButton.startAnimation(animationZoominZoomin);
                callStatusView.setVisibility(View.VISIBLE);
                callStatusView.setText(getResources().getText(R.string.lbl_call_established));
                callButtonLabel.setText(getString(R.string.lbl_end_call));
            }
        };

    }

    /**
     * Does nothing when there is no call. Otherwise it reports the disconnect to the server,
     * resets every in-call view, turns the speaker off, and disconnects. activeCall is cleared
     * last, so a later onDisconnected sees null and does not repeat the work.
     */
    private void endCall() {
        if (activeCall != null) {
            disconnectFromServer();
            reportClaimsLayout.setVisibility(View.VISIBLE);
            callStatusView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            speakerButton.setVisibility(View.GONE);
            speakerLabel.setVisibility(View.GONE);
            videoCallLabel.setVisibility(View.VISIBLE);
            medicalImageLabel.setVisibility(View.VISIBLE);
            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
            speakerLabel.setText(getString(R.string.lbl_speaker_off));
            audioManager.setSpeakerphoneOn(false);
            audioCallButton.setImageDrawable(getResources().getDrawable(R.drawable.big_call1));
            callButtonLabel.setText(getString(R.string.lbl_connect));
            activeCall.disconnect();
            activeCall = null;
        }
    }

    /**
     * Reports the stored userId with the state "DISCONNECTED". A status-1 answer needs no further
     * action; other answers and failures show a dialog. Without a network it hides any progress
     * dialog and shows the no-internet message.
     */
    private void disconnectFromServer() {
        if (networkHelper.isNetworkAvailable()) {
            showProgressDialog(R.string.lbl_disconnecting);
            ApiClient.getApiService().dissconnect(prefs.getString("userId"), "DISCONNECTED").enqueue(new retrofit2.Callback<GenericResponse>() {
                @Override
                public void onResponse(retrofit2.Call<GenericResponse> call, Response<GenericResponse> response) {
                    if (!isFinishing()) {
                        hideProgressDialog();
                        if (response != null && response.isSuccessful()) {
                            if (response.body() != null && response.body().getStatus() == 1) {
                                GenericResponse genericResponse = response.body();
                            } else {
                                showDialog(null, serverMessage(response.body()), getString(R.string.msg_ok), null, null, null);
                            }
                        } else {
                            showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<GenericResponse> call, Throwable t) {
                    if (!isFinishing()) {
                        t.printStackTrace();
                        hideProgressDialog();
                        showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                    }
                }
            });
        } else {
            hideProgressDialog();
            showDialog(null, getString(R.string.msg_no_internet), getString(R.string.msg_ok), null, null, null);
        }
    }
   /**
    * Forwards permission results to permissionHelper only when awaitingPermissionResult is false.
    * While the image picker is active, the results are left to it.
    */
   @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       if (!awaitingPermissionResult) {
           Log.e("permissionCrash","crash");
           permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
           Log.e("permissionCrash","crash1");
       }
    }
}
