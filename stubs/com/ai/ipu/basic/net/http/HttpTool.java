package com.ai.ipu.basic.net.http;

import com.ai.ipu.basic.file.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the com.ai.ipu.basic library's HTTP helper, over HttpURLConnection.
 */
public class HttpTool {

    /**
     * 下载进度监听
     */
    public interface DownloadOper {
        void startDownload(int fileSize);

        void downloading(int fileSize, int count);

        void endDownload(boolean flag, String response);
    }

    public static void httpDownload(String url, String filePath) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            FileUtil.writeFile(in, filePath);
        } finally {
            conn.disconnect();
        }
    }

    public static void httpDownload(String url, String filePath, int timeout, DownloadOper oper)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
            int fileSize = conn.getContentLength();
            oper.startDownload(fileSize);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                oper.downloading(fileSize, len);
            }
        } catch (IOException e) {
            oper.endDownload(false, e.getMessage());
            throw e;
        } finally {
            conn.disconnect();
        }
        oper.endDownload(true, filePath);
    }

    /**
     * 发送请求，data为请求参数串，返回响应内容
     */
    public static String httpRequest(String url, String data, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (data != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 编码参数串中各参数的名称和值
     */
    public static String urlEncode(String queryString, String encode) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (String pair : queryString.split("&")) {
            int eq = pair.indexOf('=');
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            if (eq < 0) {
                encoded.append(URLEncoder.encode(pair, encode));
            } else {
                encoded.append(URLEncoder.encode(pair.substring(0, eq), encode)).append('=')
                        .append(URLEncoder.encode(pair.substring(eq + 1), encode));
            }
        }
        return encoded.toString();
    }

    public static String toQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(param.getKey()).append('=').append(param.getValue());
        }
        return query.toString();
    }
}
