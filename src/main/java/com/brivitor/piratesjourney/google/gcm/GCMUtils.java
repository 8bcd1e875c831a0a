package com.brivitor.piratesjourney.google.gcm;

/**
 * Keeps the push registration id that the GCM service handed over.
 */
public class GCMUtils {
    public static String RegId = "";

    public static void onRegistered(String regId) {
        RegId = regId;
    }
}
