/*
 * Stand-in for a class of the 360 Matrix SDK (a billing and sign-in service, not rebuilt here)
 * that RequestThread calls before each request; there is nothing to prepare here.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

final class y {
    static void a() {
    }
}
