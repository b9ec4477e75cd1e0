// Stand-in for Firebase Realtime Database (not served here): the error passed to onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    /**
     * Only a message; no error code.
     */
    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
