package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors that the SDK hands to a game's delegate. Each carries a fixed code and message; the extra
 * text is set by the reporter just before the error is passed on.
 */
public enum CGError {
    AdShowDialogNotRequired(3001, "consent dialog is not required"),
    AdShowDialogNotInit(3002, "consent information is not initialized"),
    AdShowDialogLoadError(3003, "consent dialog failed to load"),
    AdmobLoadingAdFail(3101, "admob ad failed to load"),
    AdmobShowAdFail(3102, "admob ad failed to show");

    private final int errCode;
    private final String errMsg;
    private String extra;

    CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", errMsg);
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
