/*
 * Tests the message, token, OAuth, mini program login, news and menu calls of WxGzh and WxXcx
 * against the local WeChatServer and the shared Redis. push() builds incoming pushes as XML.
 * signed() wraps them in a POST carrying timestamp, nonce and a SHA-1 signature over the sorted
 * token, timestamp and nonce, and the request is bound to the thread before the library reads it.
 * onMessage passes each push to one of six handlers, each echoing a field so the assertions show
 * which handler ran and what it received.
 */
package com.velsaro.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.WXAuthorization;
import com.velsaro.weixin.entity.WXAuthorizationUser;
import com.velsaro.weixin.message.WxClickPush;
import com.velsaro.weixin.message.interfaces.AccessToken;
import com.velsaro.weixin.message.interfaces.event.CLICK;
import com.velsaro.weixin.message.interfaces.event.SCAN;
import com.velsaro.weixin.message.interfaces.event.SUBSCRIBE;
import com.velsaro.weixin.message.interfaces.event.TEMPLATESENDJOBFINISH;
import com.velsaro.weixin.message.interfaces.event.TEXT;
import com.velsaro.weixin.message.interfaces.event.UNSUBSCRIBE;
import com.velsaro.weixin.util.WxEnumConsts;
import com.velsaro.weixin.util.aes.AesException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import javax.xml.bind.JAXB;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

import redis.clients.jedis.Jedis;
import wechat.stub.MessageCrypt;

class WxGzhTest extends WeixinTestBase {

    @Autowired
    private WxGzh wxGzh;

    @Autowired
    private WxXcx wxXcx;

    @Autowired
    private WxInfo wxInfo;

    /**
     * A null event builds a text push with content hello; otherwise it builds an event push with
     * EventKey key1, both from oUser1 at CreateTime 1700000000.
     */
    private static String push(String msgType, String event) {
        return "<xml><ToUserName><![CDATA[gh_account]]></ToUserName><FromUserName><![CDATA[oUser1]]></FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[" + msgType + "]]></MsgType>"
                + (event == null ? "<Content><![CDATA[hello]]></Content><MsgId>1234567890</MsgId>"
                : "<Event><![CDATA[" + event + "]]></Event><EventKey><![CDATA[key1]]></EventKey>") + "</xml>";
    }

    /** A push as WeChat posts it, signed over token, timestamp and nonce. */
    private MockHttpServletRequest signed(String body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/wx");
        String timestamp = "1700000000";
        String nonce = "n0nce";
        // The token from the settings, the fixed timestamp and the nonce are sorted as strings and
        // joined before hashing, matching the order used in WeChat's server check.
        String[] parts = Stream.of(wxInfo.getToken(), timestamp, nonce).sorted().toArray(String[]::new);
        request.setParameter("timestamp", timestamp);
        request.setParameter("nonce", nonce);
        request.setParameter("signature", DigestUtils.sha1Hex(String.join("", parts)));
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    /**
     * Each handler returns a string naming itself and a field of the push, so a wrong dispatch or
     * an unbound field shows in the result.
     */
    private static SCAN scan = new SCAN() { public String handle(WxClickPush p) { return "scan:" + p.getEventKey(); } };
    private static SUBSCRIBE subscribe = new SUBSCRIBE() { public String handle(WxClickPush p) { return "subscribe:" + p.getFromUserName(); } };
    private static UNSUBSCRIBE unsubscribe = new UNSUBSCRIBE() { public String handle(WxClickPush p) { return "unsubscribe"; } };
    private static TEMPLATESENDJOBFINISH finish = new TEMPLATESENDJOBFINISH() { public String handle(WxClickPush p) { return "finish"; } };
    private static TEXT text = new TEXT() { public String handle(WxClickPush p) { return "text:" + p.getContent() + ":" + p.getCreateTime(); } };
    private static CLICK click = new CLICK() { public String handle(WxClickPush p) { return "click:" + p.getEventKey(); } };

    /**
     * A freshly signed request is bound on each call because the library reads the bound request;
     * false selects the unencrypted mode.
     */
    private String onGzh(String body) throws Exception {
        bind(signed(body));
        return wxGzh.onMessage(false, scan, subscribe, unsubscribe, finish, text, click);
    }

    @Test
    void messageAnswersWeChatsServerCheck() {
        MockHttpServletRequest request = bind(signed(""));
        // With a valid signature the echostr parameter is echoed back; once the signature is
        // replaced, message returns fail.
        request.setParameter("echostr", "echo123");
        assertEquals("echo123", wxGzh.message());
        request.setParameter("signature", "0000");
        assertEquals("fail", wxGzh.message());
    }

    @Test
    void onMessageDispatchesEachPushToItsHandler() throws Exception {
        // Event names are matched as sent: subscribe and unsubscribe in lower case, and SCAN,
        // TEMPLATESENDJOBFINISH and CLICK in upper case.
        assertEquals("subscribe:oUser1", onGzh(push("event", "subscribe")));
        assertEquals("unsubscribe", onGzh(push("event", "unsubscribe")));
        assertEquals("scan:key1", onGzh(push("event", "SCAN")));
        assertEquals("finish", onGzh(push("event", "TEMPLATESENDJOBFINISH")));
        assertEquals("click:key1", onGzh(push("event", "CLICK")));
        assertEquals("text:hello:1700000000", onGzh(push("text", null)));

        // A wrong signature stops dispatch and the reply is fail.
        MockHttpServletRequest forged = bind(signed(push("text", null)));
        forged.setParameter("signature", "0000");
        assertEquals("fail", wxGzh.onMessage(false, scan, subscribe, unsubscribe, finish, text, click));

        // With no handlers given, a valid push is answered success.
        bind(signed(push("event", "subscribe")));
        assertEquals("success", wxGzh.onMessage(false, null, null, null, null, null, null));

        bind(signed(push("event", "CLICK")));
        // WxXcx dispatches the same way as WxGzh.
        assertEquals("click:key1", wxXcx.onMessage(false, scan, subscribe, unsubscribe, finish, text, click));

        // Unmarshalling with JAXB directly shows that WxClickPush binds Content and CreateTime
        // without the library.
        WxClickPush bound = JAXB.unmarshal(new StringReader(push("text", null)), WxClickPush.class);
        assertEquals("text:hello:1700000000", text.handle(bound));
    }

    @Test
    void onMessageDecryptsAnEncryptedPush() throws Exception {
        // MessageCrypt builds the encrypted body and msg_signature from the configured token,
        // EncodingAESKey and app id, with timestamp 1700000001 and nonce n1.
        MessageCrypt crypt = MessageCrypt.encrypt(wxInfo.getToken(), wxInfo.getEncodingAESKey(), wxInfo.getGzhAppId(),
                push("text", null), "1700000001", "n1");
        MockHttpServletRequest request = bind(new MockHttpServletRequest("POST", "/wx"));
        request.setParameter("timestamp", "1700000001");
        request.setParameter("nonce", "n1");
        request.setParameter("msg_signature", crypt.msgSignature);
        request.setContent(crypt.body.getBytes(StandardCharsets.UTF_8));
        // The handler echoes the content along with the timestamp, nonce and msg_signature, which
        // the library must copy from the request into the push.
        TEXT seen = new TEXT() {
            public String handle(WxClickPush p) {
                return p.getContent() + "|" + p.getTimestamp() + "|" + p.getNonce() + "|" + p.getMsgSignature();
            }
        };
        assertEquals("hello|1700000001|n1|" + crypt.msgSignature, wxGzh.onMessage(true, null, null, null, null, seen, null));

        // The same body with a wrong msg_signature makes onMessage throw AesException instead of
        // replying.
        request = bind(new MockHttpServletRequest("POST", "/wx"));
        request.setParameter("timestamp", "1700000001");
        request.setParameter("nonce", "n1");
        request.setParameter("msg_signature", "0000");
        request.setContent(crypt.body.getBytes(StandardCharsets.UTF_8));
        assertThrows(AesException.class, () -> wxGzh.onMessage(true, null, null, null, null, seen, null));
    }

    @Test
    void basicTokenIsCachedInRedis() throws Exception {
        // The single-Redis key is the configured key plus the suffix from WxInfo; deleting it
        // first forces a fetch instead of a read of a value left by an earlier test.
        String key = wxInfo.getRedis_basics_access_token_key() + wxInfo.getRedis_basics_access_token_key_();
        try (Jedis jedis = TestRedis.single().jedis()) {
            jedis.del(key);
            String token = wxGzh.getBasicsAccessToken();
            assertEquals(token, jedis.get(key));
            // The stored token must carry an expiry in the window of 7101 to 7140 seconds.
            assertTrue(jedis.ttl(key) > 7100 && jedis.ttl(key) <= 7140);
            // Overwriting the key shows that later calls read the cached value; deleting it
            // afterwards leaves other tests a clean start.
            jedis.setex(key, 60, "cached-token");
            assertEquals("cached-token", wxGzh.getBasicsAccessToken());
            jedis.del(key);
        }
    }

    @Test
    void basicTokenFromTheCallersHolder() throws Exception {
        // A holder's token is used as it is; a holder returning an empty string makes the library
        // fetch a new, non-empty token.
        assertEquals("held", wxGzh.getBasicsAccessToken(new AccessToken() { public String getAccessToken() { return "held"; } }));
        String fresh = wxGzh.getBasicsAccessToken(new AccessToken() { public String getAccessToken() { return ""; } });
        assertNotNull(fresh);
        assertNotEquals("", fresh);
    }

    @Test
    void oauthTokenThenUserInfo() throws Exception {
        // code-1 is exchanged for a user access token and openid, and USERINFO reads the profile
        // with that user token.
        WXAuthorization authorization = wxGzh.getAccessToken("code-1");
        assertNotNull(authorization.getAccess_token());
        assertNotNull(authorization.getOpenid());
        WXAuthorizationUser user = wxGzh.getUserInfo(authorization.getAccess_token(), authorization.getOpenid(), WxEnumConsts.SnsapiType.USERINFO);
        assertEquals(authorization.getOpenid(), user.getOpenid());
        assertNotNull(user.getNickname());
        // BASE with the basic token reads the follower record, which must show subscribe as 1.
        WXAuthorizationUser follower = wxGzh.getUserInfo(wxGzh.getBasicsAccessToken(), authorization.getOpenid(), WxEnumConsts.SnsapiType.BASE);
        assertEquals(authorization.getOpenid(), follower.getOpenid());
        assertEquals(1, follower.getSubscribe());
        // a user token is no basic token
        assertNotEquals(authorization.getOpenid(),
                wxGzh.getUserInfo(authorization.getAccess_token(), authorization.getOpenid(), WxEnumConsts.SnsapiType.BASE).getOpenid());
    }

    @Test
    void miniProgramLogin() {
        // The js code is exchanged for a session carrying openid and session_key.
        WXAuthorization session = wxXcx.getJscode("js-code-1");
        assertNotNull(session.getOpenid());
        assertNotNull(session.getSession_key());
    }

    @Test
    void addNewsAndCreateMenu() throws Exception {
        JSONObject news = JSON.parseObject("{\"articles\":[{\"title\":\"t\",\"thumb_media_id\":\"m\",\"content\":\"c\"}]}");
        // addNews returns code 200 with the server's JSON as data, which must hold errcode 0 and a
        // media_id.
        ResultDataWrap added = wxGzh.addNews(news);
        assertEquals(200, added.get("code"));
        assertEquals(0, JSON.parseObject(added.get("data").toString()).getIntValue("errcode"));
        assertNotNull(JSON.parseObject(added.get("data").toString()).getString("media_id"));

        JSONObject menu = JSON.parseObject("{\"button\":[{\"type\":\"click\",\"name\":\"Hi\",\"key\":\"K1\"}]}");
        ResultDataWrap created = wxGzh.createMenu(menu);
        assertEquals(0, JSON.parseObject(created.get("data").toString()).getIntValue("errcode"));
        // The last body WECHAT received on the menu create path must equal the menu sent, so the
        // JSON goes out unchanged.
        assertEquals(menu, WECHAT.received("/cgi-bin/menu/create").get(WECHAT.received("/cgi-bin/menu/create").size() - 1));
    }

    @Test
    void olderAuthorizationHelperGivesTheToken() {
        // The util WXAuthorization, built from WxInfo, returns the entity class of the same name,
        // so both are written fully qualified.
        com.velsaro.weixin.entity.WXAuthorization authorization = new com.velsaro.weixin.util.WXAuthorization(wxInfo)
                .getAccessToken(wxInfo.getGzhAppId(), wxInfo.getGzhSecret(), "code-2");
        assertNotNull(authorization.getAccess_token());
        assertNotNull(authorization.getOpenid());
    }
}
