/*
 * Static helpers that report the device's SDK level, a display model name and a device ID.
 * loadDeviceId must run first; until then getDeviceId returns "Unknown". On failure the ID stays
 * "Unknown" and the model name is "".
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class DeviceInfo {
    /**
     * Shared across all callers. It stays "Unknown" if loadDeviceId was never called or threw.
     */
    private static String deviceId = "Unknown";

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static void loadDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serialId = android.os.Build.SERIAL;
            // The ID is ANDROID_ID, a dash, then Build.SERIAL. If either part is null it appears
            // as the text "null".
            deviceId = androidId + "-" + serialId;
        } catch (Throwable t) {
        }

    }

    public static String getDeviceModel() {
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // A model that already starts with the manufacturer name is used on its own, so the
            // maker is not repeated. The check is case-sensitive.
            if (model.startsWith(manufacturer)) {
                return capitalizeWords(model);
            }

            // HTC is written in capitals and the model is left exactly as reported.
            if (manufacturer.equalsIgnoreCase("HTC")) {
                return "HTC " + model;
            }

            return capitalizeWords(manufacturer) + " " + model;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character unchanged. For example, "samsung galaxy" becomes "Samsung Galaxy". A leading
     * non-letter keeps the flag set, so "1plus" becomes "1Plus".
     */
    private static String capitalizeWords(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return str;
            }

            char[] buf = str.toCharArray();
            boolean capitalizeNext = true;
            String result = "";
            for (char c : buf) {
                if (capitalizeNext && Character.isLetter(c)) {
                    result += Character.toUpperCase(c);
                    capitalizeNext = false;
                }
                else {
                    if (Character.isWhitespace(c)) {
                        capitalizeNext = true;
                    }
                    result += c;
                }
            }
            return result;
        } catch (Throwable t) {
        }

        return "";
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
