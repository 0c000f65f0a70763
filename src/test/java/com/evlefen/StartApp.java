/*
 * Builds LoginActivity and walks its content view tree without asserting anything.
 */
package com.evlefen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlefen.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: with the API stand-in and the mail server up, launches LoginActivity under
 * Robolectric and prints what its screen shows. Run it as the README says.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // getTitle() is printed first as a header line.
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first walk that prints one line per TextView, which includes EditText and Button. An
     * empty text is shown as the hint in brackets. Views that are neither a TextView nor a
     * ViewGroup print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
