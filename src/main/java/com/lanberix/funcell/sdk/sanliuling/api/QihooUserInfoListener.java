/*
 * Callback through which a user-info request returns its QihooUserInfo.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

public interface QihooUserInfoListener {
    void onGotUserInfo(QihooUserInfo userInfo);
}
