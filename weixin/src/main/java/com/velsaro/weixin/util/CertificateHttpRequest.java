/*
 * Sends an XML body by POST over TLS with client authentication, using the merchant PKCS12
 * certificate named in the injected WxInfo settings. Each call loads the key store from disk,
 * builds an SSLContext and a new HttpClient, posts the body, and closes the response and client
 * before returning.
 */
package com.velsaro.weixin.util;

import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.configuration.WxInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 使用商户证书(PKCS12: certificateFile, 密码 certificateKey)的双向证书请求
 */
@Component
public class CertificateHttpRequest {

    @Autowired
    private WxInfo wxInfo;

    public String sendPost(String url, String xml) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // One password both opens the key store and unlocks its private key in
            // loadKeyMaterial.
            char[] password = wxInfo.getCertificateKey().toCharArray();
            try (InputStream in = new FileInputStream(wxInfo.getCertificateFile())) {
                keyStore.load(in, password);
            }
            SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, password).build();
            // The context carries only key material; with no trust material loaded, server
            // certificates are checked against the JVM's default trust store.
            try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).build()) {
                HttpPost post = new HttpPost(url);
                // No Content-Type is set explicitly; StringEntity sends text/plain with the UTF-8
                // charset given.
                post.setEntity(new StringEntity(xml, StandardCharsets.UTF_8));
                try (CloseableHttpResponse response = client.execute(post)) {
                    // The body is returned whatever the HTTP status.
                    return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, a wrong password or a network error, is logged
            // with the URL and returns null, so callers must check for null.
            LogUtil.error("证书请求{}出错: {}", url, e.toString());
            return null;
        }
    }
}
