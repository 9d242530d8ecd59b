/*
 * Posts parameters with HttpURLConnection and returns the reply as UTF-8 text; in file mode, a
 * reply that is not XML is saved to a temp file and its path is returned instead. asyncURLPost
 * runs the same call on a new thread and drops the result.
 */
package com.velsaro.weixin.util;

import com.alibaba.fastjson.JSONObject;
import com.velsaro.util.logs.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 微信接口请求: POST 参数(XML、查询串或JSON), UTF-8
 */
public class WXRequest {

    /**
     * @param isFile true 时, 非 &lt;xml&gt; 错误的返回写入以 suffix 结尾的临时文件, 返回其绝对路径
     * @return 返回内容, 请求失败为 null
     */
    public static String URLPost(String url, Object params, boolean isFile, String suffix) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Only a JSONObject gets an explicit JSON content type; XML or query-string params go
            // out with the connection's default type.
            if (params instanceof JSONObject) {
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            }
            try (OutputStream out = connection.getOutputStream()) {
                // String.valueOf builds the body: a JSONObject gives its JSON text, and a null
                // params sends the text null.
                out.write(String.valueOf(params).getBytes(StandardCharsets.UTF_8));
            }
            byte[] reply;
            // For HTTP error statuses getInputStream throws IOException, so the catch below
            // returns null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                reply = bytes.toByteArray();
            }
            String text = new String(reply, StandardCharsets.UTF_8);
            // In file mode, a reply starting with <xml> is still returned as text, so the caller
            // must tell a path from an XML reply; other content, such as a data download, is
            // written to a file.
            if (!isFile || text.startsWith("<xml>")) {
                return text;
            }
            // The raw bytes, not the decoded text, are written, so binary content survives; the
            // temp file is not deleted here.
            File file = File.createTempFile("wxbill", suffix);
            Files.write(file.toPath(), reply);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Network errors, error statuses and malformed URLs are all IOExceptions here; they
            // are logged and return null.
            LogUtil.error("请求{}出错: {}", url, e.toString());
            return null;
        }
    }

    /**
     * 后台线程发送, 不等待返回
     */
    public static void asyncURLPost(String url, Object params, boolean isFile, String suffix) {
        // The result, including a null on failure, is discarded, so failures show only in the log.
        new Thread(() -> URLPost(url, params, isFile, suffix)).start();
    }
}
