/*
 * Joins the users' full names with a comma and a space. For example, Dr Ada and Nurse Bo become
 * "Dr Ada, Nurse Bo", and an empty list gives an empty string.
 */
package com.mellatix.util;

import android.text.TextUtils;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

public class UserListFormatter {

    public static String formatUserNames(ArrayList<QBUser> users) {
        ArrayList<String> names = new ArrayList<>();
        for (QBUser user : users) {
            names.add(user.getFullName());
        }
        return TextUtils.join(", ", names);
    }
}
