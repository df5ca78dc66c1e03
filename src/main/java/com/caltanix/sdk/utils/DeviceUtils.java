/*
 * Makes random UUIDs in their 36-character text form.
 */
package com.caltanix.sdk.utils;

import java.util.UUID;

public class DeviceUtils {

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }
}
