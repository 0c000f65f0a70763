/*
 * Answer of the access-token request: the common status and message plus one token string.
 */
package com.evlefen.model;

public class AccessTokenResponse extends GenericResponse {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
