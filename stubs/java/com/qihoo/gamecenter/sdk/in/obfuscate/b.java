/*
 * Stand-in for a class of the 360 Matrix SDK (a billing and sign-in service, not rebuilt here)
 * that RequestThread uses: the requesting context, and the hook through which a response body
 * passes. It decodes nothing: the body comes back as it went in.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import android.content.Context;

final class b {
    final Context b;

    b(Context context) {
        this.b = context;
    }

    static String a(String body) {
        return body;
    }
}
