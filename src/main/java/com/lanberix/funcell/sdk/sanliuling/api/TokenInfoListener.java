/*
 * Callback through which a token request returns its TokenInfo.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

public interface TokenInfoListener
{
    void onGotTokenInfo(TokenInfo tokenInfo);
}
