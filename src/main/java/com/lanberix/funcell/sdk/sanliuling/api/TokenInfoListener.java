/*
 * Callback through which a token request returns its TokenInfo.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

public abstract interface TokenInfoListener
{
    public abstract void onGotTokenInfo(TokenInfo tokeninfo);
}
