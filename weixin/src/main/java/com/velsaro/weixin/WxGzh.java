/*
 * Spring component that fronts a WeChat official account for the rest of the application. After
 * injection it builds its helpers once from the shared WxInfo configuration. It then forwards
 * token, OAuth, payment, order, refund, bill, transfer, red-packet, material and menu calls to
 * those helpers, supplying the configured app id and secret where the helper takes them. It also
 * handles inbound HTTP traffic from WeChat through the current request from BeanContextHolder: it
 * verifies payment notifications by recomputing their signature, answers the server-address check,
 * and reads, optionally decrypts and dispatches pushed messages to handlers the caller supplies.
 * init must have completed with full configuration before any delegating method is used, because
 * the helper fields otherwise stay null.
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
public class WxGzh {

    @Autowired
    private WxInfo wxInfo;

    @Autowired
    private CertificateHttpRequest certificateHttpRequest;

    @Autowired
    private WXRequestAddress wxRequestAddress;

    /**
     * Message encryptor built in init from the token, AES key and app id; onMessage uses it on the
     * decrypt path, and getWxBizMsgCrypt exposes this same instance.
     */
    private WXBizMsgCrypt wxBizMsgCrypt;

    /**
     * Payment helper that shares wxInfo and the certificate HTTP client with wxOrder; used by both
     * pay overloads, transfers and sendredpack.
     */
    private Pay pay;
    /**
     * Order helper behind createWxOrder, queryWXOrderInfo, closeOrder, refund, queryRefund and
     * downloadBill.
     */
    private WXOrder wxOrder;
    /**
     * Token and OAuth helper built with the request addresses; addNews and createMenu also go
     * through it.
     */
    private WXAuthorizationUtil wxAuthorizationUtil;


    /**
     * Called once by Spring after the three injected fields are set, so the helpers can read
     * wxInfo here.
     */
    @PostConstruct
    public void init() throws AesException {

        // If any of app id, merchant id, secret, AES key or domain is null by TypeConvert.isNull,
        // only an error is logged and the method returns, so all four helper fields stay null and
        // startup still continues; the token is not part of this check.
        if (TypeConvert.isNull(wxInfo.getGzhAppId(), wxInfo.getMchid(), wxInfo.getGzhSecret(), wxInfo.getEncodingAESKey(), wxInfo.getDomain())) {
            LogUtil.error("{}", "If you want to use wechat service, please configure it first : spring.velsaro.wx");
            return;
        }
        wxBizMsgCrypt = new WXBizMsgCrypt(wxInfo.getToken(), wxInfo.getEncodingAESKey(), wxInfo.getGzhAppId());

        pay = new Pay(wxInfo, certificateHttpRequest);

        wxOrder = new WXOrder(wxInfo, certificateHttpRequest);

        wxAuthorizationUtil = new WXAuthorizationUtil(wxRequestAddress, wxInfo);
    }

    /**
     * 获取公众号AccessToken
     *
     * @return
     */
    public String getBasicsAccessToken() throws ExceptionRedisInvalid {
        return wxAuthorizationUtil.getBasicsAccessToken(wxInfo.getGzhAppId(), wxInfo.getGzhSecret());
    }

    /**
     * 获取公众号AccessToken
     *
     * @return
     */
    public String getBasicsAccessToken(AccessToken accessToken) throws ExceptionRedisInvalid {
        // A null AccessToken falls back to the same call as the no-argument overload; otherwise it
        // is passed to the helper together with the configured app id and secret.
        if (null == accessToken) {
            return wxAuthorizationUtil.getBasicsAccessToken(wxInfo.getGzhAppId(), wxInfo.getGzhSecret());
        }
        return wxAuthorizationUtil.getBasicsAccessToken(wxInfo.getGzhAppId(), wxInfo.getGzhSecret(), accessToken);
    }


    /***
     * 获取签名授权所需的信息
     * @param code
     * @return
     */
    public WXAuthorization getAccessToken(String code) {
        return wxAuthorizationUtil.getAccessToken(wxInfo.getGzhAppId(), wxInfo.getGzhSecret(), code);
    }

    /***
     * 授权微信用户信息
     * @param access_token
     * @param openid
     * @return
     */
    public WXAuthorizationUser getUserInfo(String access_token, String openid, WxEnumConsts.SnsapiType snsapiType) {
        return wxAuthorizationUtil.getUserInfo(access_token, openid, snsapiType);
    }

    /***
     * @param code
     * @return
     */
    public WXAuthorization getJscode(String code) {
        // Uses the same credentials as getAccessToken, but goes through the helper's jscode
        // exchange.
        return wxAuthorizationUtil.getJscode(wxInfo.getGzhAppId(), wxInfo.getGzhSecret(), code);
    }

    /**
     * 微信支付，即统一下单接口，此接口进行了简单封装
     * 该接口只适合网页支付和扫码支付
     *
     * @param paramsMap 下单参数(必填)，不含微信支付公共参数：
     *                  appid,mch_id,spbill_create_ip,notify_url,nonce_str,sign_type,sign,fee_type
     *                  <p>
     *                  trade_type:支付类型(必填)：
     *                  NATIVE--原生扫码支付,根据返回的qrCodeURL自动生成二维码图片地址
     *                  JSAPI--公众号支付,返回wx.chooseWXPay()所有必须参数
     *                  openid:用户唯一标识，trade_type=JSAPI时必填
     *                  out_trade_no:商户订单号（必填），确保不重复
     *                  body:商品描述（必填），UTF-8，32个字符以下
     *                  <p>
     *                  paramsMap对应的其他选填参数：
     *                  goods_tag：商品标记，代金券或立减优惠功能的参数说明详见代金券或立减优惠
     *                  limit_pay：上传此参数no_credit（指定不使用信用卡支付）
     *                  product_id：此参数trade_type=NATIVE时必填
     *                  total_fee：订单总金额，单位为分（必填）
     *                  device_info:终端设备号(门店号或收银设备ID)，注意：PC网页或公众号内支付可以传"WEB" ，默认值ABCD1234，可不填
     *                  detail：商品详细列表，示例：{"goods_detail": [{"goods_id": "商品编号","goods_name": "商品名称","price": 100,"quantity": 99}]}，使用微信APP支付时必填
     *                  attach:附加数据，原样返回给你自定义数据，64个字符以下
     *                  time_start:交易起始时间，格式为yyyyMMddHHmmss
     *                  time_expire:交易结束时间，格式为yyyyMMddHHmmss
     *                  <p>
     *                  下单成功后返回对应trade_type中信息
     *
     * @return 当上述参数合法时，返回status,messege,data，具体如下：
     * status=true,messege=SUCCESS,data为微信支付平台的返回信息，JSON格式，详见官方文档
     * status=false,messege=错误代码，目前有FAIL、ERROR，具体如下：
     * data=FAIL:如果是如公共参数错误，则返回微信支付返回的错误描述，data=FAIL
     * data=ERROR:如果是如HTTP请求不成功，则返回：请求$URL时出现错误，请检查日志
     */
    public ResultDataWrap pay(Map<String, Object> paramsMap, String logoPath) {
        // The caller's map is passed on as given, together with the app id; the common payment
        // parameters listed above are left to the Pay helper.
        return pay.pay(wxInfo.getGzhAppId(), paramsMap, logoPath);
    }

    /**
     * 创建微信预支付订单
     *
     * @param wxOrderMustFillRequest       订单信息必传字段
     * @param wxOrderSelectiveFillRequest 订单信息可选字段
     * @return
     */
    public WXPayInfo createWxOrder(WXOrderMustFillRequest wxOrderMustFillRequest, WXOrderSelectiveFillRequest wxOrderSelectiveFillRequest) throws Exception{
        return wxOrder.createWxOrder(wxOrderMustFillRequest, wxOrderSelectiveFillRequest);
    }

    /**
     * 支付
     *
     * @param wxPayInfo
     * @return
     */
    public ResultDataWrap pay(WXPayInfo wxPayInfo, String logoPath) {
        // Converts the order info to a map so it follows the same path as pay(Map, String).
        return pay.pay(wxInfo.getGzhAppId(), wxPayInfo.toMap(), logoPath);
    }

    /**
     * 查询订单信息
     *
     * @param transaction_id 微信订单号 transaction_id 和out_trade_no二者必填一个
     * @param out_trade_no   商户订单号
     * @return
     */
    public ResultDataWrap queryWXOrderInfo(String transaction_id, String out_trade_no) {
        // Both identifiers are passed as given, so the caller must supply at least one of them.
        return wxOrder.queryWXOrderInfo(wxInfo.getGzhAppId(), transaction_id, out_trade_no);
    }

    /**
     * 关闭微信订单
     *
     * @param out_trade_no 商户订单号
     * @return
     */
    public ResultDataWrap closeOrder(String out_trade_no) {
        return wxOrder.closeOrder(wxInfo.getGzhAppId(), out_trade_no);
    }


    /**
     * 申请退款
     *
     * @param transaction_id 微信订单号
     * @param out_trade_no   商户订单号
     * @param out_refund_no  商户退款单号
     * @param total_fee      订单总金额，单位为分，只能为整数
     * @param refund_fee     退款总金额，单位为分，只能为整数，可部分退款
     * @param op_user_id     操作员帐号, 默认为商户号
     */
    public ResultDataWrap refund(String transaction_id, String out_trade_no, String out_refund_no, int total_fee, int refund_fee, String op_user_id) {
        // Amounts are integers in fen and are passed through unchanged with the app id.
        return wxOrder.refund(wxInfo.getGzhAppId(), transaction_id, out_trade_no, out_refund_no, total_fee, refund_fee, op_user_id);
    }

    /**
     * 查询退款
     * 提交退款申请后，通过调用该接口查询退款状态。退款有一定延时，
     * 用零钱支付的退款20分钟内到账，
     * 银行卡支付的退款3个工作日后重新查询退款状态。
     * 四个参数只能填一个
     *
     * @param transaction_id 微信订单号
     * @param out_trade_no   商户订单号
     * @param out_refund_no
     * @param refund_id
     * @return
     */
    public ResultDataWrap queryRefund(String transaction_id, String out_trade_no, String out_refund_no, String refund_id) {
        return wxOrder.queryRefund(wxInfo.getGzhAppId(), transaction_id, out_trade_no, out_refund_no, refund_id);
    }

    /**
     * 对账单下载
     * 商户可以通过该接口下载历史交易清单。
     * 比如掉单、系统错误等导致商户侧和微信侧数据不一致，
     * 通过对账单核对后可校正支付状态。
     * 注意：
     * 1、微信侧未成功下单的交易不会出现在对账单中。支付成功后撤销的交易会出现在对账单中，
     * 跟原支付单订单号一致，状态为已撤销。
     * 2、微信在次日9点启动生成前一天的对账单，建议商户10点后再获取。
     * 3、对账单中涉及金额的字段单位为“元”。
     * 4、对账单接口只能下载三个月以内的账单。
     *
     * @param bill_date
     * @param bill_type ALL——返回当日所有订单信息（默认值）SUCCESS——返回当日成功支付的订单REFUND——返回当日退款订单
     * @param tar_type  非必传参数，固定值：GZIP，返回格式为.gzip的压缩包账单。不传则默认为数据流形式。
     * @return
     */
    public ResultDataWrap downloadBill(String bill_date, String bill_type, String tar_type) {
        return wxOrder.downloadBill(wxInfo.getGzhAppId(), bill_date, bill_type, tar_type);
    }

    /**
     * 企业付款到零钱或银行卡
     */
    public ResultDataWrap transfers(Map<String, Object> paramsMap) {
        return pay.transfers(wxInfo.getGzhAppId(), paramsMap);
    }

    /**
     * 微信发送红包
     */
    public ResultDataWrap sendredpack(Map<String, Object> paramsMap) {
        return pay.sendredpack(wxInfo.getGzhAppId(), paramsMap);
    }

    /**
     * 返回微信交易成功Object信息
     *
     * @return
     */
    public Object returnSuccess() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The reply is a single-entry map under the configured return key, rendered to XML by
        // BindXML; returnFail differs only in putting FAIL as the value.
        map.put(wxInfo.return_key, wxInfo.return_val);
        return BindXML.buildXML(map);
    }

    /**
     * 返回微信交易失败Object信息
     *
     * @return
     */
    public Object returnFail() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(wxInfo.return_key, "FAIL");
        return BindXML.buildXML(map);
    }

    /**
     * 微信验证是否合法
     *
     * @return
     */
    public Map<String, Object> valiPayLegitimate() {
        String result = null;
        try {
            // The raw request body is read fully in 1024-byte chunks and decoded as UTF-8; on
            // IOException the trace is printed and result stays null, which the blank check below
            // turns into a FAIL reply.
            InputStream inStream = BeanContextHolder.getRequest().getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            result = new String(outStream.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.debug("支付成功,通知返回数据:{}", result);
        // An empty or whitespace-only body gets a map with FAIL under the return key and the
        // signature-error text under the key held in return_msg.
        if (Strings.isBlank(result)) {
            Map<String, Object> map = new TreeMap<String, Object>();
            map.put(wxInfo.return_key, "FAIL");
            map.put(wxInfo.return_msg, "签名有误");
            return map;
        }
        // The parsed fields go into a sorted map, and sign is removed before recomputing, because
        // the signature is computed over every other field with the merchant pay key.
        SortedMap<String, Object> map = BindXML.analysisXML(result);
        String receivedSign = TypeConvert.speacToString(map.get("sign"));
        map.remove("sign");
        String sign = WXSign.createSign(map, wxInfo.getPayKey());
        // On a mismatch the parsed fields are discarded and only the two failure entries are
        // returned; on a match the caller gets all notification fields plus the success value
        // under the return key.
        if (!receivedSign.equals(sign)) {
            map = new TreeMap<String, Object>();
            map.put(wxInfo.return_key, "FAIL");
            map.put(wxInfo.return_msg, "签名有误");
        } else {
            map.put(wxInfo.return_key, wxInfo.return_val);
        }
        return map;
    }

    /**
     * Returns null when init returned early for missing configuration.
     */
    public WXBizMsgCrypt getWxBizMsgCrypt() {
        return wxBizMsgCrypt;
    }

    /**
     * 服务器地址验证：对token、timestamp、nonce排序拼接后做sha1，与signature一致时返回echostr
     */
    public String message() {
        // Query parameters come from the current request; a missing signature, timestamp or nonce,
        // or an unset token, yields the literal fail.
        String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
        String nonce = BeanContextHolder.getRequest().getParameter("nonce");
        String signature = BeanContextHolder.getRequest().getParameter("signature");
        String echostr = BeanContextHolder.getRequest().getParameter("echostr");
        if (signature == null || timestamp == null || nonce == null || wxInfo.getToken() == null) {
            return "fail";
        }
        // The TreeSet sorts the three strings lexicographically before joining; for example token
        // b, timestamp c and nonce a are joined as abc and hashed with SHA-1. Equal values
        // collapse into one entry because it is a set.
        TreeSet<String> set = new TreeSet<>();
        set.add(wxInfo.getToken());
        set.add(timestamp);
        set.add(nonce);
        StringBuilder sBuilder = new StringBuilder();
        for (String item : set) {
            sBuilder.append(item);
        }
        String sign = DigestUtils.sha1Hex(sBuilder.toString());
        // The hex digest is compared ignoring case, and on a match echostr is returned unchanged,
        // which is null if that parameter was absent.
        if (signature.equalsIgnoreCase(sign)) {
            return echostr;
        }
        return "fail";

    }

    /**
     * 读取推送消息（可选解密），按消息/事件类型分发给对应处理器，未处理时返回success
     */
    public String onMessage(boolean decrypt, SCAN scan, SUBSCRIBE subscribe, UNSUBSCRIBE unsubscribe, TEMPLATESENDJOBFINISH templatesendjobfinish, TEXT text, CLICK click) throws IOException, AesException {
        // The encoding is set before anything is written, so handler replies go out as UTF-8
        // text/html.
        BeanContextHolder.getResponse().setCharacterEncoding("UTF-8");
        BeanContextHolder.getResponse().setContentType("text/html; charset=UTF-8");
        InputStream ins = BeanContextHolder.getRequest().getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
        String line = null;
        StringBuffer sb = new StringBuffer();
        // readLine strips line terminators, so the XML is rebuilt as one string with no newlines
        // between the original lines.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        String xml = sb.toString();
        WxClickPush wxClickPush;
        if (decrypt) {
            String msgSignature = BeanContextHolder.getRequest().getParameter("msg_signature");
            String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
            String nonce = BeanContextHolder.getRequest().getParameter("nonce");
            // Encrypted mode reads msg_signature instead of signature and has wxBizMsgCrypt
            // decrypt the body; the timestamp, nonce and msg signature are then copied onto the
            // parsed push object for the handlers.
            xml = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, xml);
            wxClickPush = (WxClickPush) BindXML.getObjectFromXML(
                    xml, WxClickPush.class);
            wxClickPush.setTimestamp(timestamp);
            wxClickPush.setNonce(nonce);
            wxClickPush.setMsgSignature(msgSignature);
        } else {
            String signature = BeanContextHolder.getRequest().getParameter("signature");
            String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
            String nonce = BeanContextHolder.getRequest().getParameter("nonce");
            // Plain mode checks the token signature the same way as message and stops with fail
            // before parsing when it does not match.
            if (!checkSignature(signature, timestamp, nonce)) {
                return "fail";
            }
            wxClickPush = (WxClickPush) BindXML.getObjectFromXML(
                    xml, WxClickPush.class);
        }

        // Message type and event are lowercased before they are compared with the WXPushContons
        // names; the first matching branch with a non-null handler returns that handler's reply.
        if (wxClickPush.getMsgType().toLowerCase().equals(WXPushContons.MsgType.EVENT.getName())) {
            if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.SCAN.getName())) {
                if (null != scan) {
                    return scan.handle(wxClickPush);
                }
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.SUBSCRIBE.getName())) {
                if (null != subscribe) {
                    return subscribe.handle(wxClickPush);
                }
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.UNSUBSCRIBE.getName())) {
                if (null != unsubscribe) {
                    return unsubscribe.handle(wxClickPush);
                }
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.TEMPLATESENDJOBFINISH.getName())) {
                if (null != templatesendjobfinish) {
                    return templatesendjobfinish.handle(wxClickPush);
                }
            } else if (wxClickPush.getEvent().toLowerCase().equals(WXPushContons.EventType.CLICK.getName())) {
                if (null != click) {
                    return click.handle(wxClickPush);
                }
            }
        } else if (wxClickPush.getMsgType().toLowerCase().equals(WXPushContons.MsgType.TEXT.getName())) {
            if (null != text) {
                return text.handle(wxClickPush);
            }
        }
        // Unhandled message types, unknown events, and matching types whose handler is null all
        // fall through to success.
        return "success";
    }

    /**
     * Same sorted-join SHA-1 check as message, but it returns a boolean instead of the echo
     * string.
     */
    private boolean checkSignature(String signature, String timestamp, String nonce) {
        if (signature == null || timestamp == null || nonce == null || wxInfo.getToken() == null) {
            return false;
        }
        TreeSet<String> set = new TreeSet<>();
        set.add(wxInfo.getToken());
        set.add(timestamp);
        set.add(nonce);
        StringBuilder sBuilder = new StringBuilder();
        for (String item : set) {
            sBuilder.append(item);
        }
        return signature.equalsIgnoreCase(DigestUtils.sha1Hex(sBuilder.toString()));
    }


    /***
     * 添加永久图文消息素材
     * @param jsonObject
     * @return ResultDataWrap<String>
     *
     * 1、文件命名是否正确；
     * 2、图文消息的封面图片格式只支持：bmp/png/jpeg/jpg/gif，商户请根据实际文件格式进行修改；
     * 3、图文消息的封面图片就在文件体的最开始部分，紧跟在Content-Type之后，需要空一行；
     *
     * @demo {
     *     "articles": [
     *         {
     *             "title": TITLE,
     *             "thumb_media_id": THUMB_MEDIA_ID,
     *             "author": AUTHOR,
     *             "digest": DIGEST,
     *             "show_cover_pic": SHOW_COVER_PIC(0 / 1),
     *             "content": CONTENT,
     *             "content_source_url": CONTENT_SOURCE_URL
     *         }
     *         //若新增的是多图文素材，则此处应还有几段articles结构
     *     ]
     * }
     */
    public ResultDataWrap addNews(JSONObject jsonObject) throws ExceptionRedisInvalid {
        // A basic access token is fetched through getBasicsAccessToken on each call and passed
        // with the article JSON; its ExceptionRedisInvalid propagates to the caller.
        return wxAuthorizationUtil.addNews(getBasicsAccessToken(), jsonObject);
    }

    /***
     * 创建自定义菜单
     * @param jsonObject
     * @return ResultDataWrap<String>
     */
    public ResultDataWrap createMenu(JSONObject jsonObject) throws ExceptionRedisInvalid {
        // Fetches a basic access token on each call, in the same way as addNews, and passes it
        // with the menu JSON.
        return wxAuthorizationUtil.createMenu(getBasicsAccessToken(), jsonObject);
    }

}
