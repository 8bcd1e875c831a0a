/*
 * The access token that the game server hands over as JSON.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {
    private final String accessToken;

    private TokenInfo(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Null for empty or non-JSON text.
     */
    public static TokenInfo parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new TokenInfo(new JSONObject(json).optString("access_token"));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }
}
