/*
 * Background task that builds a two-part mail and sends it through the SMTP host and port in
 * AppConstants. The first part is text naming the patient's mobile number; the second attaches the
 * photo. Only the first file passed to execute is used. Any exception, from building the message
 * to delivery, is caught and returned as a result string rather than thrown.
 */
package com.evlefen.mail;

import android.os.AsyncTask;

import com.evlefen.util.AppConstants;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails the given photo to the clinic over SMTP and returns a message that says whether it went.
 */
public class SendPhotoEmailTask extends AsyncTask<File, Void, String> {
    private final String mobileNo;

    public SendPhotoEmailTask(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    @Override
    protected String doInBackground(File... files) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", AppConstants.SMTP_HOST);
        properties.put("mail.smtp.port", String.valueOf(AppConstants.SMTP_PORT));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(AppConstants.MAIL_FROM));
            message.setRecipients(Message.RecipientType.TO, AppConstants.PHOTO_EMAIL);
            message.setSubject("Medical image from " + mobileNo);
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Patient mobile no: " + mobileNo);
            MimeBodyPart photo = new MimeBodyPart();
            photo.attachFile(files[0]);
            message.setContent(new MimeMultipart(text, photo));
            Transport.send(message);
            return "Photo mailed to the clinic";
        } catch (Exception e) {
            // With no file given, files[0] throws, and that exception's message follows the colon
            // here.
            return "Photo could not be mailed: " + e.getMessage();
        }
    }
}
