/*
 * Fixed endpoints and names used at run time. AppTest reads BASE_URL's port and the SMTP host and
 * port to start its servers there, so changing these values moves the tests too.
 */
package com.evlefen.util;

/**
 * Settings of the app. The API server and the mail server are reached on this machine.
 */
public class AppConstants {
    public static final String BASE_URL = "http://127.0.0.1:8089/api/";
    public static final String SMTP_HOST = "127.0.0.1";
    public static final int SMTP_PORT = 3025;
    public static final String MAIL_FROM = "patient@clinic.example";
    public static final String PHOTO_EMAIL = "photo@clinic.example";
    public static final String IMAGE_FOLDER = "ClinicImages";
}
