/*
 * Wraps a mini-program's WeChat integration as a Spring component. After injection, init builds
 * the message crypto, payment, order and authorization helpers from WxInfo, and most public
 * methods then delegate to those helpers with the configured app id and secret. Payment
 * notifications are read from the current request body, parsed from XML, and their signature is
 * recomputed with the pay key before a result map is built. Server pushes are verified either by a
 * SHA-1 over the sorted token, timestamp and nonce, or by decryption with WXBizMsgCrypt, then
 * routed to optional handlers by message and event type. Request and response come from
 * BeanContextHolder, so those methods must run while a request is being served.
 */
package com.velsaro.weixin;

import com.alibaba.fastjson.JSONObject;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.WXAuthorization;
import com.velsaro.weixin.entity.WXAuthorizationUser;
import com.velsaro.weixin.entity.WXPayInfo;
import com.velsaro.weixin.message.WXPushContons;
import com.velsaro.weixin.message.WXRequestAddress;
import com.velsaro.weixin.message.WxClickPush;
import com.velsaro.weixin.message.interfaces.AccessToken;
import com.velsaro.weixin.message.interfaces.event.CLICK;
import com.velsaro.weixin.message.interfaces.event.SCAN;
import com.velsaro.weixin.message.interfaces.event.SUBSCRIBE;
import com.velsaro.weixin.message.interfaces.event.TEMPLATESENDJOBFINISH;
import com.velsaro.weixin.message.interfaces.event.TEXT;
import com.velsaro.weixin.message.interfaces.event.UNSUBSCRIBE;
import com.velsaro.weixin.util.BindXML;
import com.velsaro.weixin.util.CertificateHttpRequest;
import com.velsaro.weixin.util.Pay;
import com.velsaro.weixin.util.WXAuthorizationUtil;
import com.velsaro.weixin.util.WXOrder;
import com.velsaro.weixin.util.WXOrderMustFillRequest;
import com.velsaro.weixin.util.WXOrderSelectiveFillRequest;
import com.velsaro.weixin.util.WXSign;
import com.velsaro.weixin.util.WxEnumConsts;
import com.velsaro.weixin.util.aes.AesException;
import com.velsaro.weixin.util.aes.WXBizMsgCrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WxXcx {

    @Autowired
    private WxInfo wxInfo;

    @Autowired
    private CertificateHttpRequest certificateHttpRequest;

    @Autowired
    private WXRequestAddress wxRequestAddress;

    /**
     * Built in init only when configuration is complete; onMessage uses it for decryption and
     * getWxBizMsgCrypt hands it out.
     */
    private WXBizMsgCrypt wxBizMsgCrypt;

    private Pay pay;

    private WXOrder wxOrder;

    private WXAuthorizationUtil wxAuthorizationUtil;

    /**
     * Runs once after the injected fields are set. When TypeConvert.isNull reports that the app
     * id, merchant id, secret, AES key or domain is missing, it only logs, and the four helper
     * fields keep their null default. The token is not part of that check.
     */
    @PostConstruct
    public void init() throws AesException {
        if (TypeConvert.isNull(wxInfo.getXcxAppId(), wxInfo.getMchid(), wxInfo.getXcxSecret(), wxInfo.getEncodingAESKey(), wxInfo.getDomain()))
            LogUtil.error("{}", "If you want to use wechat service, please configure it first : spring.velsaro.wx");
        else {
            wxBizMsgCrypt = new WXBizMsgCrypt(
                    wxInfo.getToken(), wxInfo.getEncodingAESKey(), wxInfo.getXcxAppId()
            );

            // Pay and WXOrder share the same WxInfo and certificate-capable HTTP client, so both
            // work with the same merchant settings.
            pay = new Pay(wxInfo, certificateHttpRequest);
            wxOrder = new WXOrder(wxInfo, certificateHttpRequest);
            wxAuthorizationUtil = new WXAuthorizationUtil(wxRequestAddress, wxInfo);
        }
    }

    public String getBasicsAccessToken() throws ExceptionRedisInvalid {
        return wxAuthorizationUtil.getBasicsAccessToken(wxInfo.getXcxAppId(), wxInfo.getXcxSecret());
    }

    /**
     * A null AccessToken falls back to the two-argument lookup, so callers may leave it out.
     */
    public String getBasicsAccessToken(AccessToken accessToken) throws ExceptionRedisInvalid {
        if (null == accessToken)
            return wxAuthorizationUtil.getBasicsAccessToken(wxInfo.getXcxAppId(), wxInfo.getXcxSecret());
        return wxAuthorizationUtil.getBasicsAccessToken(wxInfo.getXcxAppId(), wxInfo.getXcxSecret(), accessToken);
    }

    public WXAuthorization getAccessToken(String code) {
        return wxAuthorizationUtil.getAccessToken(wxInfo.getXcxAppId(), wxInfo.getXcxSecret(), code);
    }

    public WXAuthorizationUser getUserInfo(String access_token, String openid, WxEnumConsts.SnsapiType snsapiType) {
        return wxAuthorizationUtil.getUserInfo(access_token, openid, snsapiType);
    }

    /**
     * Exchanges a mini-program login code, using the same app id and secret as getAccessToken.
     */
    public WXAuthorization getJscode(String code) {
        return wxAuthorizationUtil.getJscode(wxInfo.getXcxAppId(), wxInfo.getXcxSecret(), code);
    }

    public ResultDataWrap pay(Map<String, Object> paramsMap, String logoPath) {
        return pay.pay(wxInfo.getXcxAppId(), paramsMap, logoPath);
    }

    /**
     * Unlike the other order calls, this one passes no app id; the two request objects carry
     * everything WXOrder receives.
     */
    public WXPayInfo createWxOrder(WXOrderMustFillRequest wxOrderMustFillRequest, WXOrderSelectiveFillRequest wxOrderSelectiveFillRequest) throws Exception {
        return wxOrder.createWxOrder(wxOrderMustFillRequest, wxOrderSelectiveFillRequest);
    }

    /**
     * Converts the order info with toMap and then takes the same route as the map-based pay
     * overload.
     */
    public ResultDataWrap pay(WXPayInfo wxPayInfo, String logoPath) {
        return pay.pay(wxInfo.getXcxAppId(), wxPayInfo.toMap(), logoPath);
    }

    public ResultDataWrap queryWXOrderInfo(String transaction_id, String out_trade_no) {
        return wxOrder.queryWXOrderInfo(wxInfo.getXcxAppId(), transaction_id, out_trade_no);
    }

    public ResultDataWrap closeOrder(String out_trade_no) {
        return wxOrder.closeOrder(wxInfo.getXcxAppId(), out_trade_no);
    }

    public ResultDataWrap refund(String transaction_id, String out_trade_no, String out_refund_no, int total_fee, int refund_fee, String op_user_id) {
        return wxOrder.refund(wxInfo.getXcxAppId(), transaction_id, out_trade_no, out_refund_no, total_fee, refund_fee, op_user_id);
    }

    public ResultDataWrap queryRefund(String transaction_id, String out_trade_no, String out_refund_no, String refund_id) {
        return wxOrder.queryRefund(wxInfo.getXcxAppId(), transaction_id, out_trade_no, out_refund_no, refund_id);
    }

    public ResultDataWrap downloadBill(String bill_date, String bill_type, String tar_type) {
        return wxOrder.downloadBill(wxInfo.getXcxAppId(), bill_date, bill_type, tar_type);
    }

    public ResultDataWrap transfers(Map<String, Object> paramsMap) {
        return pay.transfers(wxInfo.getXcxAppId(), paramsMap);
    }

    public ResultDataWrap sendredpack(Map<String, Object> paramsMap) {
        return pay.sendredpack(wxInfo.getXcxAppId(), paramsMap);
    }

    /**
     * Builds a one-field XML reply for notification callbacks, keyed by return_key with the
     * configured success value; returnFail uses the same key with FAIL.
     */
    public Object returnSuccess() {
        Map<String, Object> map = new HashMap<>();
        map.put(wxInfo.return_key, wxInfo.return_val);
        return BindXML.buildXML(map);
    }

    public Object returnFail() {
        Map<String, Object> map = new HashMap<>();
        map.put(wxInfo.return_key, "FAIL");
        return BindXML.buildXML(map);
    }

    /**
     * Reads the raw notification body from the current request and parses it. It returns either
     * the parsed fields marked with the success value, or a fresh map holding only FAIL and an
     * error message.
     */
    public Map<String, Object> valiPayLegitimate() {
        String result = null;
        try {
            InputStream inStream = BeanContextHolder.getRequest().getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies the body in 1024-byte chunks until read returns -1, so a body of any length
            // is collected before it is decoded as UTF-8.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            result = new String(outStream.toByteArray(), "utf-8");//获取微信调用我们notify_url的返回信息
        } catch (IOException e) {
            // On an IOException, result stays null, and the blank check below turns that into a
            // FAIL map.
            e.printStackTrace();
        }
        LogUtil.debug("支付成功,通知返回数据:{}", result);
        if (Strings.isBlank(result)) {
            Map<String, Object> map = new TreeMap<>();
            map.put(wxInfo.return_key, "FAIL");
            map.put(wxInfo.return_msg, "签名有误");
            return map;
        }
        // The verify-and-strip order matters: "sign" is read and removed before re-signing,
        // because the signature is computed over every field except itself. A body with no "sign"
        // element compares as "" and gets FAIL.
        SortedMap<String, Object> map = BindXML.analysisXML(result);
        String receivedSign = TypeConvert.speacToString(map.get("sign"));
        map.remove("sign");
        String sign = WXSign.createSign(map, wxInfo.getPayKey());
        // The notification is valid only when the received sign matches exactly, case included,
        // the one recomputed from the remaining fields and the pay key.
        if (!receivedSign.equals(sign)) {
            // A mismatch discards every parsed field, so the caller sees only the two failure
            // entries.
            map = new TreeMap<>();
            map.put(wxInfo.return_key, "FAIL");
            map.put(wxInfo.return_msg, "签名有误");
        } else {
            // On success the parsed fields, now without sign, are returned with return_key added.
            map.put(wxInfo.return_key, wxInfo.return_val);
        }
        return map;
    }

    public WXBizMsgCrypt getWxBizMsgCrypt() {
        return wxBizMsgCrypt;
    }

    /**
     * Handles the server-address check. It reads timestamp, nonce, signature and echostr from the
     * query parameters, and answers fail when any of the first three or the configured token is
     * null.
     */
    public String message() {
        String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
        String nonce = BeanContextHolder.getRequest().getParameter("nonce");
        String signature = BeanContextHolder.getRequest().getParameter("signature");
        String echostr = BeanContextHolder.getRequest().getParameter("echostr");
        if (null == signature || null == timestamp || null == nonce || null == wxInfo.getToken())
            return "fail";

        // The TreeSet sorts the three values lexicographically before they are joined, and equal
        // values collapse into one entry. Example: token b, timestamp 3 and nonce a join as 3ab,
        // and the SHA-1 hex of that string is compared with signature ignoring case.
        TreeSet<String> set = new TreeSet<>();
        set.add(wxInfo.getToken());
        set.add(timestamp);
        set.add(nonce);
        StringBuilder sBuilder = new StringBuilder();
        for (String item : set)
            sBuilder.append(item);

        String sign = DigestUtils.sha1Hex(sBuilder.toString());
        // Here echostr is returned verbatim only on a match.
        if (signature.equalsIgnoreCase(sign))
            return echostr;
        return "fail";
    }

    /**
     * Reads the pushed XML, authenticates it, binds it to WxClickPush and dispatches it to the
     * handler matching its type; any handler argument may be null.
     */
    public String onMessage(
            boolean decrypt,
            SCAN scan, SUBSCRIBE subscribe, UNSUBSCRIBE unsubscribe,
            TEMPLATESENDJOBFINISH templatesendjobfinish, TEXT text,
            CLICK click) throws IOException, AesException {

        String timestamp = null;
        String nonce = null;
        String msgSignature = null;

        // The encoding is set before a handler builds its reply, so non-ASCII text is written as
        // UTF-8.
        BeanContextHolder.getResponse().setCharacterEncoding("UTF-8");
        BeanContextHolder.getResponse().setContentType("text/html; charset=UTF-8");

        InputStream ins = BeanContextHolder.getRequest().getInputStream();
        //将post流以字符形式读入

        BufferedReader br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));

        String line = null;

        StringBuffer sb = new StringBuffer();
        // readLine drops line terminators, so the body is joined into one string without them.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        String xml = sb.toString();
        WxClickPush wxClickPush;

        // In decrypt mode the msg_signature check is left to decryptMsg, and the three query
        // values are copied onto the push for the handlers.
        if (decrypt) {

            msgSignature = BeanContextHolder.getRequest().getParameter("msg_signature");
            timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
            nonce = BeanContextHolder.getRequest().getParameter("nonce");

            xml = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, xml);
            wxClickPush = (WxClickPush) BindXML.getObjectFromXML(xml, WxClickPush.class);
            wxClickPush.setTimestamp(timestamp);
            wxClickPush.setNonce(nonce);
            wxClickPush.setMsgSignature(msgSignature);
        } else {
            // In plain mode the body is bound only after checkSignature passes; otherwise fail is
            // returned and no handler runs.
            timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
            nonce = BeanContextHolder.getRequest().getParameter("nonce");
            String signature = BeanContextHolder.getRequest().getParameter("signature");
            if (!checkSignature(signature, timestamp, nonce))
                return "fail";
            wxClickPush = (WxClickPush) BindXML.getObjectFromXML(xml, WxClickPush.class);
        }


        // Message and event types are lowercased before they are compared with the constant names.
        if (wxClickPush.getMsgType().toLowerCase().equals(WXPushContons.MsgType.EVENT.getName())) {

            if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.SCAN.getName())) {
                if (null != scan)
                    return scan.handle(wxClickPush);
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.SUBSCRIBE.getName())) {
                if (null != subscribe)
                    return subscribe.handle(wxClickPush);
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.UNSUBSCRIBE.getName())) {
                if (null != unsubscribe)
                    return unsubscribe.handle(wxClickPush);
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.TEMPLATESENDJOBFINISH.getName())) {
                if (null != templatesendjobfinish)
                    return templatesendjobfinish.handle(wxClickPush);
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.CLICK.getName())) {
                if (null != click)
                    return click.handle(wxClickPush);
            }

        } else if (wxClickPush.getMsgType().toLowerCase().equals(WXPushContons.MsgType.TEXT.getName())) {
            if (null != text)
                return text.handle(wxClickPush);
        }
        // Reached when no type matches or the matching handler is null, so unhandled pushes still
        // get success.
        return "success";
    }

    /**
     * Applies the same sorted-join SHA-1 scheme as message, but returns a boolean for onMessage
     * instead of echostr.
     */
    private boolean checkSignature(String signature, String timestamp, String nonce) {
        if (null == signature || null == timestamp || null == nonce || null == wxInfo.getToken())
            return false;
        TreeSet<String> set = new TreeSet<>();
        set.add(wxInfo.getToken());
        set.add(timestamp);
        set.add(nonce);
        StringBuilder sBuilder = new StringBuilder();
        for (String item : set)
            sBuilder.append(item);
        return signature.equalsIgnoreCase(DigestUtils.sha1Hex(sBuilder.toString()));
    }

    /**
     * Obtains a basic access token through getBasicsAccessToken before each call, and createMenu
     * does the same.
     */
    public ResultDataWrap addNews(JSONObject jsonObject) throws ExceptionRedisInvalid {
        return wxAuthorizationUtil.addNews(getBasicsAccessToken(), jsonObject);

    }

    public ResultDataWrap createMenu(JSONObject jsonObject) throws ExceptionRedisInvalid {
        return wxAuthorizationUtil.createMenu(getBasicsAccessToken(), jsonObject);
    }
}
