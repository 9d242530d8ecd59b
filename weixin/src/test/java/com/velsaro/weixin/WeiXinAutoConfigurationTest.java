/*
 * Checks that the shared Spring Boot context from WeixinTestBase builds the library's beans from
 * the test settings. WxGzh and WxXcx must each carry a message crypt and TemplateMessage must
 * exist. Both OAuth addresses in WXRequestAddress must embed the public account's app id and
 * callback URL.
 */
package com.velsaro.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.message.TemplateMessage;
import com.velsaro.weixin.message.WXRequestAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class WeiXinAutoConfigurationTest extends WeixinTestBase {

    @Autowired
    private ApplicationContext context;

    @Test
    void springBootLoadsTheLibraryFromItsSettings() {
        assertNotNull(context.getBean(WxGzh.class).getWxBizMsgCrypt());
        assertNotNull(context.getBean(WxXcx.class).getWxBizMsgCrypt());
        assertNotNull(context.getBean(TemplateMessage.class));
        WxInfo wxInfo = context.getBean(WxInfo.class);
        WXRequestAddress address = context.getBean(WXRequestAddress.class);
        for (String url : new String[]{address.authorize, address.thorize}) {
            assertTrue(url.contains("appid=" + wxInfo.getGzhAppId()), url);
            assertTrue(url.contains("redirect_uri=" + wxInfo.getCallbackUrl()), url);
        }
        // The expected key ends in a colon; WxGzhTest appends a further suffix to it when reading
        // the cached token.
        assertEquals("test:WX-VERSION-1.0:basics_access_token:", wxInfo.getRedis_basics_access_token_key());
    }
}
