/*
 * Sends messages to followers of an official account through WeChat's HTTP API, and builds passive
 * XML text replies. Each send method checks its inputs and builds a JSON body. It gets a basic
 * access token from the WxPay made in the constructor and posts to an address held by
 * WXRequestAddress, returning WeChat's raw response text. replyText makes no network call and only
 * turns a received push into reply XML. Missing inputs give back a message string, not an
 * exception.
 */
package com.velsaro.weixin.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.WxPay;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.Msgmenu;
import com.velsaro.weixin.message.interfaces.MsgMenu;
import com.velsaro.weixin.message.interfaces.ReplyText;
import com.velsaro.weixin.message.interfaces.Template;
import com.velsaro.weixin.message.interfaces.Text;
import com.velsaro.weixin.util.BindXML;
import com.velsaro.weixin.util.WXRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <br>--------------------------------<br>
 * 公众号模版消息
 * </p>
 *
 */
public class TemplateMessage {

    private WxInfo wxInfo;
    private WxPay wxPay;
    private WXRequestAddress wxRequestAddress;

    /**
     * Both helpers are built from the same WxInfo, so the token source and the request addresses
     * belong to one account.
     */
    public TemplateMessage(WxInfo wxInfo) {
        this.wxInfo = wxInfo;
        this.wxPay = new WxPay(wxInfo);
        this.wxRequestAddress = new WXRequestAddress(wxInfo);
    }

    /**
     * 发送模板消息
     *
     * @param template 模板信息
     * @return String
     * @throws ExceptionRedisInvalid
     */
    public String sendTemplateMessage(Template template) throws ExceptionRedisInvalid {
        String touser = template.getTouser();
        String template_id = template.getTemplateId();
        JSONObject data = template.getDate();

        // If any of the three is missing, this Chinese message comes back through the same String
        // result as a WeChat response, so callers cannot tell them apart by type.
        if (TypeConvert.isNull(touser, template_id, data)) return "touser，template_id，data 不能为空";
        // url is optional and is not checked.
        String url = template.getUrl();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser", touser);
        jsonObject.put("template_id", template_id);
        jsonObject.put("url", url);
        jsonObject.put("data", data);
      
        // Delegates to the protected overload with a fresh basic token; fetching that token is the
        // step that can throw ExceptionRedisInvalid.
        return sendTemplateMessage(wxPay.getBasicsAccessToken(), jsonObject);
    }

    /**
     * 回复文本消息
     *
     * @param replyText 文本回复
     * @return String
     */
    public String replyText(ReplyText replyText) {
        WxClickPush wxClickPush = replyText.getWxClickPush();
        String content = replyText.getContent();

        if (TypeConvert.isNull(wxClickPush, content)) return "wxClickPush, content 不能为空";
        
        Map<String, Object> reply = new HashMap<>();
        // Sender and receiver are swapped, so the reply goes back to the user who sent the push,
        // from the account that received it.
        reply.put("ToUserName", wxClickPush.getFromUserName());
        reply.put("FromUserName", wxClickPush.getToUserName());
        // CreateTime is in whole seconds: for example, 1700000000123 ms / 1000 gives 1700000000.
        reply.put("CreateTime", new Date().getTime() / 1000);
        reply.put("MsgType", "text");
        reply.put("Content", content);

        // Nothing is sent here; the XML is only returned as a string.
        return BindXML.buildXML(reply);
    }

    /**
     * 发送文本消息
     *
     * @param text 文本消息实体
     * @return String
     */
    public String sendText(Text text) throws ExceptionRedisInvalid {
        String openId = text.getOpenId();
        String content = text.getContent();
        if (TypeConvert.isNull(openId, content)) return "openId, content 不能为空";
       
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser", openId);
        jsonObject.put("msgtype", "text");

        JSONObject textObject = new JSONObject();
        textObject.put("content", content);
        jsonObject.put("text", textObject);

        // The token goes in the query string, and the body is the customer-message JSON with
        // msgtype text.
        String resultData = WXRequest.URLPost(this.wxRequestAddress.send_text + "?access_token=" + this.wxPay.getBasicsAccessToken(), jsonObject, false, null);

        return resultData;
    }


    /**
     * 发送底部菜单
     *
     * @param msgMenu 底部菜单实体
     * @return String
     */
    public String sendMsgmenu(MsgMenu msgMenu) throws ExceptionRedisInvalid {
        String openId = msgMenu.getOpenId();
        String head_content = msgMenu.getHeadContent();
        String tail_content = msgMenu.getTailContent();
        List<Msgmenu> msgmenuList = msgMenu.getMsgmenuList();

        if (TypeConvert.isNull(openId, head_content, tail_content, msgmenuList)) return "openId, head_content, tail_content, msgmenuList 不能为空";
       
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("touser", openId);
        jsonObject.put("msgtype", "msgmenu");

        JSONObject menuObject = new JSONObject();
        menuObject.put("head_content", head_content);
        menuObject.put("tail_content", tail_content);
        // The list is serialized and parsed again, so each Msgmenu bean becomes a plain JSON
        // object inside the array.
        menuObject.put("list", JSONArray.parseArray(JSON.toJSONString(msgmenuList)));

        jsonObject.put("msgmenu", menuObject);

        // Posts to the same customer-message address as sendText; only msgtype and the msgmenu
        // body differ.
        String resultData = WXRequest.URLPost(this.wxRequestAddress.send_text + "?access_token=" + this.wxPay.getBasicsAccessToken(), jsonObject, false, null);

        return resultData;
    }




    /**
     * 通用的模板消息发送方法，外部传入模板参数的 JSONObject 即可
     *
     * @param access_token 接口调用凭证
     * @param jsonObject   模板参数
     * @return 微信返回的结果
     */
    protected String sendTemplateMessage(String access_token, JSONObject jsonObject) {
        // Lets callers that already hold an access token send a prepared template body directly.
        String resultData = WXRequest.URLPost(this.wxRequestAddress.template_send + "?access_token=" + access_token, jsonObject, false, null);
        LogUtil.debug("微信发送模版消息返回:{}", resultData);
        return resultData;
    }
}
