/*
 * Login answer: the shared status and message plus the user values that LoginActivity saves. Gson
 * fills each field from its snake_case key, so auth_token becomes authToken.
 */
package com.evlefen.model;

public class LoginResponse extends GenericResponse {
    private String authToken;
    private String mobileNo;
    private String firstName;
    private String lastName;
    private String userId;

    public String getAuthToken() {
        return authToken;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserId() {
        return userId;
    }
}
