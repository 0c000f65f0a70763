/* Stand-in for QuickBlox's user, of the call-service stand-in (no registry here serves QuickBlox). */
package com.quickblox.users.model;

import java.util.ArrayList;

public class QBUser {
    private Integer id;
    private final String login;
    private final String fullName;
    private final ArrayList<String> tags = new ArrayList<>();

    /**
     * This stub user has no password, unlike the QuickBlox QBUser, which carries one for sign-in.
     */
    public QBUser(String login, String fullName) {
        this.login = login;
        this.fullName = fullName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getFullName() {
        return fullName;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
}
