/*
 * Runs the audio-call screen: it fills the caller name, avatar and other participants from the
 * shared opponents list, follows the speaker state reported by the call controller, and lets the
 * user pick a photo by camera or gallery and send it. A picked photo goes through a confirm dialog
 * to either a multipart upload tied to the stored doctor id or an email share, and a successful
 * upload opens the email share as well. The call listener is added in onStart and removed in
 * onStop. bindViews must run before the listener and speaker methods, since they use the views,
 * picker and config it creates.
 */
package com.mellatix.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evlefen.R;
import com.evlefen.model.GenericResponse;
import com.evlefen.util.AppPreferences;
import com.evlefen.webservice.ApiClient;
import com.mellatix.activity.CallActivity;
import com.quickblox.a.a.e.n;
import com.quickblox.users.model.QBUser;
import com.mellatix.util.UserListFormatter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudioConversationFragment extends CallFragment implements CallActivity.CallListener {

    private static final String TAG = AudioConversationFragment.class.getSimpleName();

    private ToggleButton speakerToggle;
    private TextView alsoOnCallText;
    private TextView callerNameText;
    private TextView otherUsersText;

    /**
     * Set by onSpeakerStateChanged; while true, setControlsEnabled leaves the speaker toggle's
     * enabled state alone.
     */
    private boolean speakerForced;
    private ImageView sendImageView;
    private com.c.c_2 imagePicker;
    private AppPreferences userPrefs;

    /**
     * Built in bindViews with the theme colours and null until then; both pick methods pass it to
     * the picker.
     */
    private com.d.a.a.a.d_2 pickerConfig = null;
    /**
     * Last picked photo, set in onPhotoPicked and read later by uploadPhoto and sendByEmail, so a
     * new pick replaces the file of any send still pending.
     */
    private File photoFile;

    private void updateAlsoOnCallVisibility() {
        // Hides the label only when there are fewer than two opponents; otherwise its visibility
        // is left as the layout set it.
        if (opponents.size() < 2) {
            alsoOnCallText.setVisibility(View.INVISIBLE);
        }
    }

    private String getOtherUserNames() {
        // Copies into a new list so that removing the first user leaves the shared opponents list
        // intact; for opponents A, B, C the text is built from B and C. Needs at least one
        // opponent, as remove(0) on an empty list throws.
        ArrayList<QBUser> users = new ArrayList<>();
        users.addAll(opponents);
        users.remove(0);
        return UserListFormatter.formatUserNames(users);
    }

    /**
     * Results reach handleGalleryResult, which, like handleCameraResult, acts only on RESULT_OK.
     */
    private void pickFromGallery() {
        // Picking runs on the io scheduler and the result arrives on the main thread, where the
        // dialog can be shown; errors are only printed.
        com.d.a.a.a_2.a(this).a(pickerConfig)
                .h()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handleGalleryResult,
                        throwable -> throwable.printStackTrace());
    }

    private void pickFromCamera() {
        // Same chain as pickFromGallery but through i() instead of h(); results go to
        // handleCameraResult.
        com.d.a.a.a_2.a(this).a(pickerConfig)
                .i()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handleCameraResult,
                        throwable -> throwable.printStackTrace());
    }

    private void showSendConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("Do you want to send picture to doctor?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // An empty or missing doctor id sends straight by email; otherwise the photo is
                // uploaded first, and the upload's success path then opens the email share too.
                String doctorId = userPrefs.getString("doctor_id");
                if (TextUtils.isEmpty(doctorId)) {
                    sendByEmail();
                } else {
                    uploadPhoto(doctorId);
                }
            }
        });
        // Declining the upload still shares the photo by email.
        builder.setNegativeButton("No", this::onDeclineSend);
        builder.show();
    }

    private void onDeclineSend(DialogInterface dialog, int which) {
        dialog.dismiss();
        sendByEmail();
    }

    private void sendByEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"photo@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "CareConnect");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "PFA");
        // Attaches the photo through its MediaStore URI; getMediaUri returns null when the file is
        // neither indexed nor present, and the extra is then null.
        emailIntent.putExtra(Intent.EXTRA_STREAM, getMediaUri(getContext(), photoFile));
        // The chooser lets the user pick the mail app on each send.
        startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }

    private void handleCameraResult(com.d.a.a.a.f_2 pickResult) throws Exception {
        // Any other result code, such as a cancel, is ignored and no dialog appears.
        if (pickResult.c() == Activity.RESULT_OK) {
            onPhotoPicked(pickResult.b());
        }
    }

    private void handleGalleryResult(com.d.a.a.a.f_2 pickResult) throws Exception {
        if (pickResult.c() == Activity.RESULT_OK) {
            onPhotoPicked(pickResult.b());
        }
    }

    private void onPhotoPicked(com.d.a.a.a.b_2 picked) {
        // Stored before the dialog because every send path reads photoFile rather than taking the
        // file as an argument.
        photoFile = picked.b();
        showSendConfirmDialog();
    }

    // Finds the MediaStore content URI of the file, inserting an entry when it is not indexed yet.
    private static Uri getMediaUri(Context context, File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();
        // Looks up the image row whose DATA path equals the file's absolute path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        // A match builds the URI from its row id, e.g. id 42 gives EXTERNAL_CONTENT_URI with "42"
        // appended; the cursor is closed in both branches.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // Without a row, a new entry holding only the path is inserted, and only when the file
            // exists; otherwise the method returns null.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        return uri;
    }

    private void uploadPhoto(String doctorId) {
        // Without a connected network only a toast is shown; nothing is uploaded or emailed.
        if (isNetworkAvailable()) {
            HashMap<String, RequestBody> partMap = new HashMap<>();

            // Each form field is a text/plain part keyed by its server name; mobile number and
            // token come from stored preferences, the doctor id from the dialog.
            RequestBody mobileNoPart = RequestBody.create(
                    MediaType.parse("text/plain"), userPrefs.getString("mobile_no")
            );
            partMap.put("mobile_no", mobileNoPart);

            RequestBody authTokenPart = RequestBody.create(
                    MediaType.parse("text/plain"), userPrefs.getString("auth_token")
            );
            partMap.put("auth_token", authTokenPart);

            RequestBody doctorCodePart = RequestBody.create(
                    MediaType.parse("text/plain"), doctorId
            );
            partMap.put("doctor_code", doctorCodePart);

            RequestBody fileBody = RequestBody.create(
                    MediaType.parse("multipart/form-data"), photoFile
            );
            // The photo is sent in the image part under its own file name.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", photoFile.getName(), fileBody);

            Call<GenericResponse> call = ApiClient.getApiService().workcompUploadPhoto(partMap, filePart);
            // The callbacks run later, so each one first checks that the fragment is still attached
            // and its activity is not finishing before it shows anything.
            call.enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                    if (isAdded() && !getActivity().isFinishing()) {
                        if ((response != null) && response.isSuccessful()) {
                            // Success needs both an HTTP success and status 1 in the body; only
                            // then is the server message shown and the email share opened.
                            // Otherwise the body's message, or the generic server error when there
                            // is no body, is shown.
                            if ((response.body() != null) && response.body().getStatus() == 1) {
                                Toast.makeText(getContext(), response.body().getMessage(), Toast.LENGTH_LONG).show();

                                sendByEmail();
                                return;
                            } else {
                                Toast.makeText(getContext(), response.body() != null ? response.body().getMessage() : getString(R.string.msg_server_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_server_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<GenericResponse> call, Throwable t) {
                    if (isAdded() && !getActivity().isFinishing()) {
                        t.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.msg_server_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), getString(R.string.msg_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as online only when active network info exists and is both available and
        // connected; null info means offline.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        // callTimer is a shared field, filled here with this layout's chronometer.
        callTimer = (Chronometer) view.findViewById(R.id.chronometer_timer_audio_call);

        ImageView callerAvatar = (ImageView) view.findViewById(R.id.image_caller_avatar);
        // Avatar and caller name come from the first opponent, so opponents must be non-empty when
        // the view is bound.
        callerAvatar.setBackgroundDrawable(n.a(opponents.get(0).getId()));

        alsoOnCallText = (TextView) view.findViewById(R.id.text_also_on_call);
        updateAlsoOnCallVisibility();

        callerNameText = (TextView) view.findViewById(R.id.text_caller_name);
        callerNameText.setText(opponents.get(0).getFullName());

        otherUsersText = (TextView) view.findViewById(R.id.text_other_inc_users);
        otherUsersText.setText(getOtherUserNames());

        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        speakerToggle.setVisibility(View.VISIBLE);

        userPrefs = new AppPreferences(getContext());
        // The picker is built once per bind; setupListeners opens it from sendImageView.
        imagePicker = new com.c.c_2.b_2(getContext()).b(false).l();

        // One config with the primary and dark primary colours serves both camera and gallery
        // picks.
        pickerConfig = new com.d.a.a.a.d_2();
        pickerConfig.k(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        pickerConfig.l(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        pickerConfig.m(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

        // sendImageView is looked up in the activity's layout, not in this fragment's view.
        sendImageView = (ImageView) getActivity().findViewById(R.id.ivSendImage);

        // Controls start disabled; this must follow the binding of speakerToggle because the
        // override touches it.
        setControlsEnabled(false);
    }

    @Override
    public void updateUsers(ArrayList<QBUser> newUsers) {
        super.updateUsers(newUsers);

        // Re-reads the first opponent and the rest after super.updateUsers has changed the shared
        // list.
        callerNameText.setText(opponents.get(0).getFullName());
        otherUsersText.setText(getOtherUserNames());
    }

    @Override
    protected void setControlsEnabled(boolean value) {
        super.setControlsEnabled(value);

        // While the speaker is forced, the enabled state set by onSpeakerStateChanged stays;
        // activated always follows value.
        if (!speakerForced) {
            speakerToggle.setEnabled(value);
        }
        speakerToggle.setActivated(value);
    }

    @Override
    public void onSpeakerStateChanged(boolean forced, boolean value) {
        // The forced flag is saved even before the call starts, so a later setControlsEnabled
        // respects it, but the toggle changes only once callStarted is true. Forced disables the
        // toggle and checks it; otherwise it is enabled and checked to match value.
        speakerForced = forced;
        if (callStarted) {
            speakerToggle.setEnabled(!forced);
            if (forced) {
                speakerToggle.setChecked(true);
            } else {
                if (value) {
                    speakerToggle.setChecked(true);
                } else {
                    speakerToggle.setChecked(false);
                }
            }
        }
    }

    @Override
    protected void applyCallColors() {
        outgoingCallLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        outgoingOpponentsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_outgoing_opponents_names_audio_call));
        callTypeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_call_type));
    }

    @Override
    protected void applyToolbarColors() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.toolbar_title_color));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(getActivity(), R.color.toolbar_subtitle_color));
    }

    @Override
    protected void updateToolbarTitle() {
        // Takes the first tag of the current user as the title, which assumes at least one tag.
        actionBar.setTitle(currentUser.getTags().get(0));
        actionBar.setSubtitle(String.format(getString(R.string.subtitle_text_logged_in_as), currentUser.getFullName()));
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        speakerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speaker changes go through the call controller rather than being applied here.
                callController.toggleSpeaker();
            }
        });
        // The picker callback maps a() to the camera, b() to the gallery, and leaves c() empty.
        sendImageView.setOnClickListener(v -> imagePicker.b(new com.c.c_2.a_2() {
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
        }));
    }

    @Override
    int getLayoutRes() {
        return R.layout.fragment_audio_conversation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the base onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallListener in onStop, so the fragment is registered only between
        // start and stop.
        callController.addCallListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        callController.removeCallListener(this);
    }
}
