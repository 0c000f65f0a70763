/* Stand-in for the QuickBlox call service's users and sign-in session (no registry here serves
   QuickBlox): it keeps the users of this device's service and the one signed in. */
package com.quickblox.auth.session;

import android.text.TextUtils;

import com.quickblox.users.model.QBUser;

import java.util.LinkedHashMap;

public class QBSessionManager {
    private static final QBSessionManager instance = new QBSessionManager();
    private final LinkedHashMap<Integer, QBUser> users = new LinkedHashMap<>();
    private QBUser currentUser;

    public static QBSessionManager getInstance() {
        return instance;
    }

    /**
     * Stores the user under the id of a known login, or a new id.
     */
    public synchronized QBUser signUp(QBUser user) {
        user.setId(users.size() + 1);
        for (QBUser known : users.values()) {
            if (known.getLogin().equals(user.getLogin())) {
                user.setId(known.getId());
            }
        }
        users.put(user.getId(), user);
        return user;
    }

    /**
     * Here a non-empty login alone signs in, with no password or server request, unlike QuickBlox,
     * whose server checks sign-in.
     */
    public synchronized boolean signIn(QBUser user) {
        if (TextUtils.isEmpty(user.getLogin())) {
            return false;
        }
        currentUser = signUp(user);
        return true;
    }

    public synchronized void signOut(QBUser user) {
        if (user == currentUser) {
            currentUser = null;
        }
    }

    public synchronized boolean isLoggedIn() {
        return currentUser != null;
    }

    public synchronized QBUser getCurrentUser() {
        return currentUser;
    }

    public synchronized QBUser getUser(int id) {
        return users.get(id);
    }
}
