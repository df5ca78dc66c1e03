/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members that the SDK
 * calls, with plain behaviour computed from the arguments. No ad is requested from a network.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("{ \"Code\": %d, \"Message\": \"%s\" }", code, message);
    }
}
