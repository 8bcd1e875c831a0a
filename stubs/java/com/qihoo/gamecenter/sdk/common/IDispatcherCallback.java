/*
 * Stand-in for the 360 Matrix SDK (a billing and sign-in service, not rebuilt here): the callback
 * through which each SDK flow returns its JSON result.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
