/*
 * Base answer type that Gson fills; a missing status stays 0, which callers treat as failure.
 */
package com.evlefen.model;

/**
 * The status and message that every API answer carries. Status 1 means success.
 */
public class GenericResponse {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
