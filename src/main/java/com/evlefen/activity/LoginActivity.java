/*
 * Login screen that checks the two fields, posts them to the login endpoint and, on status 1,
 * saves the returned user values. CallSignInActivity later reads those values to join the call
 * service. A progress dialog covers the request and is hidden in both callbacks before any result
 * dialog appears. Success replaces this screen with MainActivity; every other outcome leaves the
 * patient here with a dialog.
 */
package com.evlefen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.evlefen.R;
import com.evlefen.model.LoginResponse;
import com.evlefen.webservice.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the patient in with mobile number and password, stores the answer in prefs and opens
 * MainActivity.
 */
public class LoginActivity extends CallSignInActivity {
    private EditText mobileNoView, passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileNoView = (EditText) findViewById(R.id.edtMobileNo);
        passwordView = (EditText) findViewById(R.id.edtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(view -> login());
    }

    private void login() {
        String mobileNo = mobileNoView.getText().toString().trim();
        // The mobile number is trimmed but the password is sent as typed, so spaces in it count.
        String password = passwordView.getText().toString();
        // Only the first empty field gets an error, and nothing is sent until both are filled.
        if (TextUtils.isEmpty(mobileNo)) {
            mobileNoView.setError(getString(R.string.err_mobile_no));
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.err_password));
        } else {
            showProgressDialog(R.string.dlg_login);
            ApiClient.getApiService().login(mobileNo, password).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    hideProgressDialog();
                    LoginResponse body = response.body();
                    // Retrofit leaves the body null for an error code and for an empty answer such
                    // as 204; both are shown as a server error.
                    if (body == null) {
                        showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                    } else if (body.getStatus() == 1) {
                        prefs.putString("auth_token", body.getAuthToken());
                        // mobile_no, first_name and last_name are the keys onRoomStatusEvent reads
                        // to build the call-service user.
                        prefs.putString("mobile_no", body.getMobileNo());
                        prefs.putString("first_name", body.getFirstName());
                        prefs.putString("last_name", body.getLastName());
                        prefs.putString("userId", body.getUserId());
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing keeps the back button from returning to the login form.
                        finish();
                    } else {
                        showDialog(null, body.getMessage(), getString(R.string.msg_ok), null, null, null);
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    hideProgressDialog();
                    showDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
                }
            });
        }
    }
}
