/*
 * Tests of LoginActivity's sign-in against the test server and of MainActivity's logout. login()
 * builds a fresh activity, fills both fields and clicks the button. The tests then wait for the
 * activity to finish or for a dialog, and read AppPreferences. Sign-in is expected to store the
 * server's answer there under auth_token, mobile_no, first_name, last_name and userId.
 */
package com.evlefen;

import android.content.Intent;
import android.widget.EditText;

import com.evlefen.activity.LoginActivity;
import com.evlefen.activity.MainActivity;
import com.evlefen.stub.ClinicServer;
import com.evlefen.util.AppPreferences;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /**
     * Each call builds a new activity, so a second call checks a fresh screen with no state left
     * from the first. It returns right after the click, before any server answer.
     */
    private static LoginActivity login(String mobileNo, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtMobileNo)).setText(mobileNo);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheAnswerAndOpensMain() throws Exception {
        LoginActivity activity = login(ClinicServer.MOBILE_NO, ClinicServer.PASSWORD);
        // Finishing is the sign that the login answer was handled and MainActivity started.
        waitFor(activity::isFinishing);
        AppPreferences prefs = new AppPreferences(activity);
        // The token must be one the server actually issued. ClinicServer makes tokens from random
        // UUIDs, so the test looks the stored value up among the keys of its tokens map.
        assertTrue(server.tokens.containsKey(prefs.getString("auth_token")));
        assertEquals(ClinicServer.MOBILE_NO, prefs.getString("mobile_no"));
        // Joins three stored values into one string so one assertion covers them all. The server's
        // user_id field is expected under the key userId.
        assertEquals("Pat Lee 7", prefs.getString("first_name") + " " + prefs.getString("last_name") + " " + prefs.getString("userId"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrEmptySignInStaysOnLogin() throws Exception {
        LoginActivity activity = login(ClinicServer.MOBILE_NO, "wrong");
        // A wrong password must show the server's message as it was sent.
        waitFor(() -> "Invalid mobile no or password".equals(dialogMessage()));
        // An empty mobile number must be caught on the device: the field gets err_mobile_no,
        // nothing is started and this second activity does not finish.
        activity = login("", "secret");
        assertEquals(activity.getString(R.string.err_mobile_no), ((EditText) activity.findViewById(R.id.edtMobileNo)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutClearsPrefsAndCallSignIn() {
        MainActivity main = signedIn();
        // Signs the QuickBlox session in by hand, so logout has a session to end and the
        // isLoggedIn check below means something.
        QBSessionManager.getInstance().signIn(new QBUser(ClinicServer.MOBILE_NO, "Pat Lee"));
        main.findViewById(R.id.tvLogout).performClick();
        assertEquals("", new AppPreferences(main).getString("auth_token"));
        assertFalse(QBSessionManager.getInstance().isLoggedIn());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly these three. NEW_TASK together with CLEAR_TASK replaces the
        // whole task, so Back cannot return to MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(main.isFinishing());
    }
}
