/*
 * Lists the operations a channel SDK implements. PlatformInterface calls doLogin, doCancelLogin,
 * doPay, doLogout, doBBS, doAntiAddictionQuery and doDestroy, each on the UI thread. doPay
 * receives the order as a Bundle keyed as in PlatformInterface.doPay.
 */
package com.lanberix.funcell.common.sdk.api;

import android.os.Bundle;

/**
 * A channel SDK as PlatformInterface drives it.
 */
public interface IThirdPlatform {
    void doInit();
    void doLogin();
    void doPay(Bundle bundle);
    void doCenter(int nIndex, String sMsg);
    void doDestroy();
    void doLogout();
    void doRegister();
    void doCancelLogin();
    void doBBS();
    void doFeedback();
    String getPlatFormName();
    int getPlatFormId();
    String getDownloadUrl();
    void TotalUI(String statue);
    void showLogo();
    void startCopyFiles();
    void doSdkStatistics();
    void doSdkNotifyZone();
    void doLevelChange();
    void doActivateStaticstics();
    void doIntoGameStaticstics();
    void doSdkOther(int nIndex, String sMsg);
    void doAntiAddictionQuery(String qihooUserId, String accessToken);
}
