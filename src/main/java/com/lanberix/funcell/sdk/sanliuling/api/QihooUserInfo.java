/*
 * The signed-in user's account, as the user-info request returns it.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

import android.text.TextUtils;

import org.json.JSONObject;

public class QihooUserInfo {
    private final String id;

    private QihooUserInfo(String id) {
        this.id = id;
    }

    static QihooUserInfo parseJson(String json) {
        try {
            // optString gives an empty string when the id key is missing, so such replies parse to
            // an object that isValid rejects. Text that is not a JSON object gives null.
            return new QihooUserInfo(new JSONObject(json).optString("id"));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }
}
