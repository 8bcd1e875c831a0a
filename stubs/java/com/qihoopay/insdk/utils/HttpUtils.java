/*
 * Stand-in for the 360 Matrix SDK's HTTP helper (a billing and sign-in service, not rebuilt
 * here): plain requests through Apache HttpClient.
 */
package com.qihoopay.insdk.utils;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;

public class HttpUtils {

    public static HttpResponse get(Context context, String uri) throws IOException {
        return HttpClients.createDefault().execute(new HttpGet(uri));
    }

    /**
     * Posts the name/value pairs as a form and returns the response body.
     */
    public static String post(Context context, String url, ArrayList<NameValuePair> params) throws IOException {
        HttpPost request = new HttpPost(url);
        if (params != null) {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }
        return EntityUtils.toString(HttpClients.createDefault().execute(request).getEntity(), "UTF-8");
    }
}
