/*
 * Screen that collects a doctor's code and returns it to the activity that started it for a
 * result.
 */
package com.evlefen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;

import com.evlefen.R;

/**
 * Asks for the doctor's code and returns it as the extra "doctor_code".
 */
public class DoctorCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_code);
        EditText doctorCodeView = (EditText) findViewById(R.id.edtDoctorCode);
        findViewById(R.id.btnSubmit).setOnClickListener(view -> {
            // Trimmed, so an entry of " A12 " comes back as "A12".
            String doctorCode = doctorCodeView.getText().toString().trim();
            // A blank or all-space entry keeps the screen open with an error; leaving with back
            // returns RESULT_CANCELED and no extra.
            if (TextUtils.isEmpty(doctorCode)) {
                doctorCodeView.setError(getString(R.string.err_doctor_code));
            } else {
                setResult(RESULT_OK, new Intent().putExtra("doctor_code", doctorCode));
                finish();
            }
        });
    }
}
