/*
 * Sends params as a URL-encoded form body in a POST over HttpURLConnection and returns the raw
 * response stream. The caller must read and close that stream.
 */
package com.ai.ipu.mobile.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP下载工具
 */
public class UnirestUtil {

    /**
     * 以表单POST方式请求，返回响应内容流
     */
    public static InputStream downloadByPost(String url, Map<String, ?> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            // The separator goes only between pairs, so {a=1, b="x y"} becomes a=1&b=x+y.
            if (form.length() > 0) {
                form.append('&');
            }
            // Values pass through String.valueOf, so a null value is sent as the text null.
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and its stream closed before the response is requested.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For error statuses such as 404, getInputStream throws an IOException instead of
        // returning a body.
        return conn.getInputStream();
    }
}
