/*
 * Stand-in for the 360 Matrix SDK's HTTP helper (a billing and sign-in service, not rebuilt
 * here): plain requests through java.net.HttpURLConnection, handed back as Apache HTTP types.
 */
package com.qihoopay.insdk.utils;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HttpUtils {

    public static HttpResponse get(Context context, String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1,
                connection.getResponseCode(), connection.getResponseMessage());
        InputStreamEntity entity = new InputStreamEntity(body(connection), connection.getContentLength());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        return response;
    }

    /**
     * Posts the name/value pairs as a form and returns the response body.
     */
    public static String post(Context context, String url, ArrayList<NameValuePair> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        if (params != null) {
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", form.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            try {
                form.writeTo(out);
            } finally {
                out.close();
            }
        }
        return EntityUtils.toString(new InputStreamEntity(body(connection), -1), "UTF-8");
    }

    /** The response body, or the error body for a failed status; empty when there is none. */
    private static InputStream body(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }
}
