/*
 * Tests the message service's three kinds of output: passive XML replies built from a click push,
 * template messages posted to WeChat, and customer-service messages. Each test builds its request
 * from anonymous implementations of the request interfaces, then either parses the returned XML or
 * reads the JSON body that WECHAT recorded for the WeChat path. The template send is exercised
 * both synchronously and with the asynchronous flag. Null required fields are also covered; for
 * those the service returns its validation message as the result.
 */
package com.velsaro.weixin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velsaro.weixin.WeixinTestBase;
import com.velsaro.weixin.entity.Msgmenu;
import com.velsaro.weixin.entity.template.XcxInfo;
import com.velsaro.weixin.message.interfaces.Image;
import com.velsaro.weixin.message.interfaces.MsgMenu;
import com.velsaro.weixin.message.interfaces.ReplyImage;
import com.velsaro.weixin.message.interfaces.ReplyText;
import com.velsaro.weixin.message.interfaces.ReplyVideo;
import com.velsaro.weixin.message.interfaces.ReplyVoice;
import com.velsaro.weixin.message.interfaces.Template;
import com.velsaro.weixin.message.interfaces.Text;
import com.velsaro.weixin.util.BindXML;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TemplateMessageTest extends WeixinTestBase {

    @Autowired
    private TemplateMessage templateMessage;

    /**
     * Builds a fresh push on each call. The replies must swap these two names: the reply's
     * ToUserName is this push's FromUserName.
     */
    private static WxClickPush push() {
        WxClickPush push = new WxClickPush();
        push.setToUserName("gh_account");
        push.setFromUserName("oUser1");
        return push;
    }

    /**
     * Only touser, miniprogram and color vary between cases; the id, url and data are fixed so the
     * posted body can be checked field by field.
     */
    private static Template template(String touser, XcxInfo miniprogram, String color) {
        return new Template() {
            public String getTouser() { return touser; }
            public String getTemplateId() { return "TPL1"; }
            public String getUrl() { return "https://shop.example.test/order/1"; }
            // The JSON returned here is what the service posts under the "data" key, so the test
            // reads it back as data.first.value.
            public JSONObject getDate() { return JSON.parseObject("{\"first\":{\"value\":\"paid\"}}"); }
            public XcxInfo getMiniprogram() { return miniprogram; }
            public String getColor() { return color; }
        };
    }

    /**
     * Returns the newest body recorded for the path. It throws IndexOutOfBoundsException if
     * nothing has been sent there yet.
     */
    private static JSONObject last(String path) {
        List<JSONObject> received = WECHAT.received(path);
        return received.get(received.size() - 1);
    }

    @Test
    void passiveRepliesAnswerThePush() {
        // CreateTime is in whole seconds, so the current time is divided by 1000 and the reply may
        // differ from it by under 5 seconds.
        long now = System.currentTimeMillis() / 1000;
        String text = templateMessage.replyText(new ReplyText() {
            public WxClickPush getWxClickPush() { return push(); }
            public String getContent() { return "hi"; }
        });
        Map<String, Object> reply = BindXML.analysisXML(text);
        assertEquals("oUser1", reply.get("ToUserName"));
        assertEquals("gh_account", reply.get("FromUserName"));
        assertEquals("text", reply.get("MsgType"));
        assertEquals("hi", reply.get("Content"));
        assertTrue(Math.abs(Long.parseLong(reply.get("CreateTime").toString()) - now) < 5);

        String image = templateMessage.replyImage(new ReplyImage() {
            public WxClickPush getWxClickPush() { return push(); }
            public String getMediaId() { return "M1"; }
        });
        assertTrue(image.contains("<MsgType>image</MsgType>") && image.contains("<Image><MediaId>M1</MediaId></Image>"), image);
        String voice = templateMessage.replyVoice(new ReplyVoice() {
            public WxClickPush getWxClickPush() { return push(); }
            public String getMediaId() { return "M2"; }
        });
        assertTrue(voice.contains("<Voice><MediaId>M2</MediaId></Voice>"), voice);
        String video = templateMessage.replyVideo(new ReplyVideo() {
            public WxClickPush getWxClickPush() { return push(); }
            public String getMediaId() { return "M3"; }
            public String getTitle() { return "T"; }
            // With a null description the expected XML has Title directly followed by the closing
            // Video tag, so a null field is left out rather than written empty.
            public String getDescription() { return null; }
        });
        assertTrue(video.contains("<Video><MediaId>M3</MediaId><Title>T</Title></Video>"), video);

        // A missing content is reported as the returned string instead of an exception, so the
        // test compares the whole return value.
        assertEquals("wxClickPush, content 不能为空", templateMessage.replyText(new ReplyText() {
            public WxClickPush getWxClickPush() { return push(); }
            public String getContent() { return null; }
        }));
    }

    @Test
    void templateMessageReachesWeChat() throws Exception {
        XcxInfo xcx = new XcxInfo();
        xcx.appid = "wx7c2e9d4b6a8f0e1c";
        xcx.pagepath = "pages/index";
        // With the flag false the call waits for WeChat, and its reply carries errcode 0.
        String reply = templateMessage.sendTemplateMessage(template("oUser1", xcx, "#FF0000"), false);
        assertEquals(0, JSON.parseObject(reply).getIntValue("errcode"));
        JSONObject sent = last("/cgi-bin/message/template/send");
        assertEquals("oUser1", sent.getString("touser"));
        assertEquals("TPL1", sent.getString("template_id"));
        assertEquals("paid", sent.getJSONObject("data").getJSONObject("first").getString("value"));
        assertEquals("pages/index", sent.getJSONObject("miniprogram").getString("pagepath"));
        assertEquals("#FF0000", sent.getString("color"));

        // The count is taken first so the loop below can tell when the asynchronous send has
        // landed.
        int before = WECHAT.received("/cgi-bin/message/template/send").size();
        // With the flag true the call returns "success" at once and sends in the background.
        assertEquals("success", templateMessage.sendTemplateMessage(template("oUser2", null, null), true));
        // Polls at most 100 times at 50 ms, about 5 seconds, until a new body appears for the
        // path.
        for (int i = 0; i < 100 && WECHAT.received("/cgi-bin/message/template/send").size() == before; i++) {
            Thread.sleep(50);
        }
        assertEquals("oUser2", last("/cgi-bin/message/template/send").getString("touser"));

        // A null touser fails validation before anything is sent, and the message comes back as
        // the result.
        assertEquals("touser，template_id，data 不能为空", templateMessage.sendTemplateMessage(template(null, null, null), false));
    }

    @Test
    void customerServiceMessagesReachWeChat() throws Exception {
        String path = "/cgi-bin/message/custom/send";
        assertEquals(0, JSON.parseObject(templateMessage.sendText(new Text() {
            public String getOpenId() { return "oUser1"; }
            public String getContent() { return "hello"; }
        })).getIntValue("errcode"));
        assertEquals("hello", last(path).getJSONObject("text").getString("content"));

        assertEquals(0, JSON.parseObject(templateMessage.sendImage(new Image() {
            public String getToUserName() { return "oUser1"; }
            public String getMediaId() { return "M9"; }
        })).getIntValue("errcode"));
        // Image messages post msgtype "image" and send the media id under image.media_id.
        assertEquals("image", last(path).getString("msgtype"));
        assertEquals("M9", last(path).getJSONObject("image").getString("media_id"));

        Msgmenu yes = new Msgmenu();
        yes.setId("101");
        yes.setContent("yes");
        assertEquals(0, JSON.parseObject(templateMessage.sendMsgmenu(new MsgMenu() {
            public String getOpenId() { return "oUser1"; }
            public String getHeadContent() { return "satisfied?"; }
            public String getTailContent() { return "thanks"; }
            public List<Msgmenu> getMsgmenuList() { return List.of(yes); }
        })).getIntValue("errcode"));
        // The single menu entry must reach WeChat as the first item of msgmenu.list, with its id
        // and content unchanged.
        JSONObject menu = last(path).getJSONObject("msgmenu");
        assertEquals("msgmenu", last(path).getString("msgtype"));
        assertEquals("101", menu.getJSONArray("list").getJSONObject(0).getString("id"));
        assertEquals("yes", menu.getJSONArray("list").getJSONObject(0).getString("content"));
    }
}
