/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here
 * serves: only the members that the SDK calls, with plain behaviour computed from the arguments.
 * No consent server is asked and no form is drawn.
 */
package com.google.android.ump;

public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("FormError(%d, %s)", errorCode, message);
    }
}
