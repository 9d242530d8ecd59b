// Stand-in for the maker's framework HTTP helper of the same name (not shipped): written from
// the program's calls, handing on to Apache HttpClient. The callback runs before get returns.
package com.velsaro.http.util;

import com.velsaro.http.service.HttpBack;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    public void get(String url, HttpBack back) {
        back.print(url);
        try (CloseableHttpClient client = HttpClients.createSystem();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            String text = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() / 100 == 2) {
                back.success(entity, text, url);
            } else {
                back.error(response.getStatusLine(), entity, text);
            }
        } catch (Exception e) {
            back.fail(e);
        }
    }
}
