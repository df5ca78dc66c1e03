/*
 * A Volley StringRequest fixed to POST that sends the given text as its body, UTF-8 encoded, with
 * a matching text/plain content type; the answer and any error go to the listeners passed in.
 */
package com.caltanix.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * A POST of a text body, answered with a string.
 */
public class CGStringRequest extends StringRequest {

    private final String body;

    public CGStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // The body passed to the constructor must not be null, as it is only encoded here when
        // Volley asks for it.
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
