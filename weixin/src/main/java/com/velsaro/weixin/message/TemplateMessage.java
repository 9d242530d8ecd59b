/*
 * Builds and sends WeChat official-account messages. The four reply methods turn an incoming push
 * into a passive XML reply by swapping its sender and recipient. The send methods assemble a JSON
 * body and POST it through WXRequest to an address held by WXRequestAddress, with an access token
 * fetched from WxGzh on every call. Each public method first checks its required inputs and, when
 * TypeConvert.isNull flags them, returns a Chinese error string instead of throwing, so callers
 * get either that text, a response body, or null. Template messages go through a protected
 * overload that posts either synchronously or without waiting.
 */
package com.velsaro.weixin.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.WxGzh;
import com.velsaro.weixin.configuration.WxInfo;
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
import com.velsaro.weixin.util.WXRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton whose only fields are the injected collaborators, so no state is kept between
 * calls.
 */
@Component
public class TemplateMessage {

    @Autowired
    private WxInfo wxInfo;

    @Autowired
    private WxGzh wxGzh;

    /**
     * Supplies the endpoint URLs; every send method appends ?access_token= and the current token
     * to one of its fields.
     */
    @Autowired
    private WXRequestAddress wxRequestAddress;

    /**
     * The incoming FromUserName becomes ToUserName and the reverse, so the reply goes back to the
     * user who triggered the push.
     */
    public String replyText(ReplyText replyText){
        WxClickPush wxClickPush = replyText.getWxClickPush();
        String content = replyText.getContent();
        if (TypeConvert.isNull(wxClickPush, content)) return "wxClickPush, content 不能为空";
        Map<String, Object> reply = new HashMap<>();
        reply.put("ToUserName", wxClickPush.getFromUserName());
        reply.put("FromUserName", wxClickPush.getToUserName());
        // CreateTime is in whole seconds because integer division drops the milliseconds, so 5999
        // ms since the epoch becomes 5; every reply method uses the same conversion.
        reply.put("CreateTime", (new Date().getTime() / 1000L));
        reply.put("MsgType", "text");
        reply.put("Content", content);
        return BindXML.buildXML(reply);
    }

    public String replyImage(ReplyImage replyImage){
        WxClickPush wxClickPush = replyImage.getWxClickPush();
        String mediaId = replyImage.getMediaId();
        if (TypeConvert.isNull(wxClickPush, mediaId)) return "wxClickPush, mediaId 不能为空";
        Map<String, Object> reply = new HashMap<>();
        reply.put("ToUserName", wxClickPush.getFromUserName());
        reply.put("FromUserName", wxClickPush.getToUserName());
        reply.put("CreateTime", (new Date().getTime() / 1000L));
        reply.put("MsgType", "image");
        // The nested MediaId element is passed as a ready-made string, so the Image value is
        // already an XML fragment when BindXML.buildXML receives it.
        reply.put("Image", "<MediaId>" + mediaId + "</MediaId>");
        return BindXML.buildXML(reply);
    }

    public String replyVoice(ReplyVoice replyVoice){
        WxClickPush wxClickPush = replyVoice.getWxClickPush();
        String mediaId = replyVoice.getMediaId();
        if (TypeConvert.isNull(wxClickPush, mediaId)) return "wxClickPush, mediaId 不能为空";
        Map<String, Object> reply = new HashMap<>();
        reply.put("ToUserName", wxClickPush.getFromUserName());
        reply.put("FromUserName", wxClickPush.getToUserName());
        reply.put("CreateTime", (new Date().getTime() / 1000L));
        reply.put("MsgType", "voice");
        reply.put("Voice", "<MediaId>" + mediaId + "</MediaId>");
        return BindXML.buildXML(reply);
    }

    public String replyVideo(ReplyVideo replyVideo){
        WxClickPush wxClickPush = replyVideo.getWxClickPush();
        String mediaId = replyVideo.getMediaId();
        if (TypeConvert.isNull(wxClickPush, mediaId)) return "wxClickPush, mediaId 不能为空";
        Map<String, Object> reply = new HashMap<>();
        reply.put("ToUserName", wxClickPush.getFromUserName());
        reply.put("FromUserName", wxClickPush.getToUserName());
        reply.put("CreateTime", (new Date().getTime() / 1000L));
        reply.put("MsgType", "video");
        // Title and Description are appended only when not blank. With mediaId m, a blank title
        // and description d, the value is <MediaId>m</MediaId><Description> d </Description>, and
        // the spaces inside Description are kept.
        reply.put("Video", "<MediaId>" + mediaId + "</MediaId>" + (Strings.isNotBlank(replyVideo.getTitle()) ? "<Title>" + replyVideo.getTitle() + "</Title>" : "") + (Strings.isNotBlank(replyVideo.getDescription()) ? "<Description> " + replyVideo.getDescription() + " </Description>" : ""));
        return BindXML.buildXML(reply);
    }


    /**
     * 发送模板消息
     **/
    public String sendTemplateMessage(Template template, boolean async) throws ExceptionRedisInvalid {
        // Only touser, template_id and data are checked, so url, color and miniprogram may be
        // absent.
        String touser = template.getTouser();
        String template_id = template.getTemplateId();
        XcxInfo miniprogram = template.getMiniprogram();
        String color = template.getColor();

        // The payload sent under data comes from getDate on the template.
        JSONObject data = template.getDate();
        if (TypeConvert.isNull(touser, template_id, data)) return "touser，template_id，data 不能为空";
        String url = template.getUrl();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser", touser);
        jsonObject.put("template_id", template_id);
        jsonObject.put("url", url);
        // The miniprogram object is added only when one was given, and it is built from the public
        // appid and pagepath fields.
        if (null != miniprogram){
            JSONObject miniprogramJson = new JSONObject();
            miniprogramJson.put("appid", miniprogram.appid);
            miniprogramJson.put("pagepath", miniprogram.pagepath);
            jsonObject.put("miniprogram", miniprogramJson);
        }
        jsonObject.put("color", color);

        jsonObject.put("data", data);

        // The token is fetched here on each call, and the protected overload then decides between
        // synchronous and asynchronous posting.
        return sendTemplateMessage(wxGzh.getBasicsAccessToken(), jsonObject, async);
    }

    public String sendText(Text text){
        String openId = text.getOpenId();
        String content = text.getContent();
        // Token lookup and the POST share one try, so any failure is printed and the method
        // returns null instead of throwing.
        if (TypeConvert.isNull(openId, content)) return "openId, content 不能为空";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser",openId);
        jsonObject.put("msgtype","text");
        JSONObject textJson = new JSONObject();
        textJson.put("content", content);
        jsonObject.put("text", textJson);
        try {
            String resultData = WXRequest.URLPost( wxRequestAddress.send_text + "?access_token=" + wxGzh.getBasicsAccessToken(), jsonObject, false, null);
            return resultData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String sendImage(Image image){
        String toUserName = image.getToUserName();
        String mediaId = image.getMediaId();
        if (TypeConvert.isNull(toUserName, mediaId)) return "toUserName, mediaId 不能为空";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser",toUserName);
        jsonObject.put("msgtype","image");
        JSONObject imageJson = new JSONObject();
        imageJson.put("media_id", mediaId);
        jsonObject.put("image", imageJson);
        try {
            // Image messages post to the same send_text customer-service address as text; only
            // msgtype and the image body differ.
            String resultData = WXRequest.URLPost( wxRequestAddress.send_text + "?access_token=" + wxGzh.getBasicsAccessToken(), jsonObject, false, null);
            return resultData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String sendMsgmenu(MsgMenu msgMenu) throws ExceptionRedisInvalid {
        String openId = msgMenu.getOpenId();
        String head_content = msgMenu.getHeadContent();
        String tail_content = msgMenu.getTailContent();
        List<Msgmenu> msgmenuList = msgMenu.getMsgmenuList();
        if (TypeConvert.isNull(openId, head_content, tail_content, msgmenuList)) return "openId, head_content, tail_content, msgmenuList 不能为空";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser",openId);
        jsonObject.put("msgtype","msgmenu");
        JSONObject msgmenuJson = new JSONObject();
        msgmenuJson.put("head_content", head_content);
        msgmenuJson.put("tail_content", tail_content);
        // Serializing with JSON.toJSONString and parsing back with JSONArray.parseArray turns the
        // Msgmenu beans into plain JSON objects, which nest as an array under list.
        msgmenuJson.put("list", JSONArray.parseArray(JSON.toJSONString(msgmenuList)));
        jsonObject.put("msgmenu", msgmenuJson);
        // There is no try here, so a failing token lookup or request reaches the caller.
        String resultData = WXRequest.URLPost( wxRequestAddress.send_text + "?access_token=" + wxGzh.getBasicsAccessToken(), jsonObject, false, null);
        return resultData;
    }


    /**
     * With async true the request is started through asyncURLPost and the literal success is
     * returned at once, so the caller never sees WeChat's response. Otherwise the response body is
     * logged at debug level and returned.
     */
    protected String sendTemplateMessage(String access_token, JSONObject jsonObject, boolean async){
        if (async){
            WXRequest.asyncURLPost( wxRequestAddress.template_send + "?access_token=" + access_token,jsonObject,false,null);
            return "success";
        }
        String resultData = WXRequest.URLPost( wxRequestAddress.template_send + "?access_token=" + access_token,jsonObject,false,null);
        LogUtil.debug("微信发送模版消息返回:{}", resultData);
        return resultData;
    }
}
