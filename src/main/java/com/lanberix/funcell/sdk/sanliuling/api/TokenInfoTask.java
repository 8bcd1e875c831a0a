/*
 * A token request. ThirdSdk keeps a field of this type; nothing in this build starts one.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

public class TokenInfoTask {
}
