/*
 * Calls the WeChat Pay merchant API for three operations: a unified order, a payout to a user's
 * balance, and a red packet. Each method builds a TreeMap of request fields from wxInfo and the
 * caller's paramsMap, signs it with wxSign, adds the sign, sends it as XML built by BindXML, and
 * parses the XML reply back into a map. Orders go through plain WXRequest, while transfers and red
 * packets go through certificateHttpRequest. A reply counts as success only when both return_code
 * and result_code equal SUCCESS; every other reply becomes a c_505 result. Red-packet bill numbers
 * draw on the static lastBillTime counter, which all Pay instances share.
 */
package com.velsaro.weixin.util;

import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultCode;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.date.DateTime;
import com.velsaro.util.qrcode.QRCodeUtil;
import com.velsaro.util.uuid.JUUID;
import com.velsaro.weixin.configuration.WxInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import sun.misc.BASE64Encoder;

/**
 * 微信支付方法
 */
public class Pay {

    /**
     * Supplies the appid, the mchid, the H5 return URL and the err_code-to-message lookup used in
     * error results.
     */
    private WxInfo wxInfo;
    private WXSign wxSign;//核心加密签名
    private CertificateHttpRequest certificateHttpRequest;//带证书的请求
    /** The last red-packet bill time in ms, so that each bill number is later than the one before. */
    private static final AtomicLong lastBillTime = new AtomicLong();

    /**
     * All three helpers are built from the same WxInfo, so one Pay instance serves a single
     * merchant configuration.
     */
    public Pay(WxInfo wxInfo) {
        this.wxInfo = wxInfo;
        this.wxSign = new WXSign(wxInfo);
        this.certificateHttpRequest = new CertificateHttpRequest(wxInfo);
    }


    /**
     * 支付
     *
     * @Title pay
     */
    public ResultDataWrap pay(Map<String, Object> paramsMap, String logoPath) {
        /**
         * 进行第一次加密
         */
        String appid = this.wxInfo.getAppId();
        String mch_id = this.wxInfo.getMchid();
        SortedMap<String, Object> map = new TreeMap<>();
        // A fresh nonce is made on each call; the JSAPI branch later reuses this request nonce
        // through copyMap, not the one echoed in the reply.
        String nonce_str = JUUID.getUUID();

        map.put("appid", appid);
        map.put("mch_id", mch_id);
        // Every listed key is put into the map whatever paramsMap holds, because TreeMap accepts
        // null values, so all of these fields reach createSign.
        map.put("device_info", TypeConvert.speacToString(paramsMap.get("device_info"))); //非必填，微信接口未做非空验证
        map.put("body", TypeConvert.speacToString(paramsMap.get("body")));
        map.put("detail", TypeConvert.speacToString(paramsMap.get("detail"))); //非必填，微信接口未做非空验证
        map.put("nonce_str", nonce_str);
        map.put("out_trade_no", TypeConvert.speacToString(paramsMap.get("out_trade_no")));
        map.put("total_fee", TypeConvert.speacToString(paramsMap.get("total_fee"))); //单位分
        map.put("spbill_create_ip", TypeConvert.speacToString(paramsMap.get("spbill_create_ip")));

        map.put("notify_url", TypeConvert.speacToString(paramsMap.get("notify_url"))); //微信支付成功二次回调地址
        // NATIVE--原生扫码支付----APP--app支付---JSAPI--公众号支付---MWEB--H5支付
        map.put("trade_type", TypeConvert.speacToString(paramsMap.get("trade_type"))); //非必填,微信接口未做非空验证
        // NATIVE--原生扫码支付时 product_id 商品ID 必填
        map.put("product_id", TypeConvert.speacToString(paramsMap.get("product_id"))); //非必填,微信接口未做非空验证
        map.put("time_start", TypeConvert.speacToString(paramsMap.get("time_start")));  //非必填,微信接口未做非空验证
        map.put("time_expire", TypeConvert.speacToString(paramsMap.get("time_expire")));//非必填,微信接口未做非空验证
        map.put("openid", TypeConvert.speacToString(paramsMap.get("openid")));//非必填,微信接口未做非空验证
        map.put("attach", TypeConvert.speacToString(paramsMap.get("attach")));//非必填,微信接口未做非空验证
        // The map is signed before sign itself is added, so the signature never covers its own
        // field; the TreeMap hands createSign the keys in ascending order.
        String sign = this.wxSign.createSign("UTF-8", map);
        /**
         * 加密后,将签名放进去
         */
        map.put("sign", sign);//sign签名


        /**
         * 构建请求XML斌获取结果
         */
        //复制map前存交易信息通过使用putAll方法：
        SortedMap<String, Object> copyMap = new TreeMap<>();
        // map is reassigned to the parsed reply below, so this copy is what keeps the request's
        // appid and nonce_str for the JSAPI branch.
        copyMap.putAll(map);
        String request_params = BindXML.buildXML(map);
        // The unified order is sent without a client certificate (false, null), unlike transfers
        // and red packets.
        String resultData = new WXRequest().URLPost("https://api.mch.weixin.qq.com/pay/unifiedorder", request_params, false, null);
        /**
         * 将返回的XML解析成Map
         */
        map = BindXML.analysisXML(resultData);
        // Both codes must equal SUCCESS; the branch is then chosen by the trade_type in the reply,
        // not by the one requested.
        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")) {
            String trade_type = map.get("trade_type").toString();
            if (trade_type.equals("NATIVE")) {//NATIVE--原生扫码支付
                String code_url = map.get("code_url").toString();
                BufferedImage bufferedImage = null;
                // If TypeConvert.isNull treats logoPath as empty, a plain QR code without a logo
                // is made.
                if (!TypeConvert.isNull(logoPath)) {
                    bufferedImage = QRCodeUtil.encodeImgLogo(code_url, logoPath);
                } else {
                    bufferedImage = QRCodeUtil.encodeImg(code_url);
                }
                ByteArrayOutputStream outPut = new ByteArrayOutputStream();
                InputStream input = null;
                try {
                    // The image is written as PNG into memory and read back into an array sized by
                    // available(), which for a ByteArrayInputStream is the full buffer length. It
                    // is then returned with c_200 as a data URI string.
                    ImageIO.write(bufferedImage, "PNG", outPut);
                    input = new ByteArrayInputStream(outPut.toByteArray());
                    byte[] data = new byte[input.available()];
                    input.read(data);
                    BASE64Encoder encoder = new BASE64Encoder();
                    return new ResultDataWrap(ResultCode.c_200, "data:image/png;base64," + encoder.encode(data));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        outPut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after writing or reading the image threw IOException; the caller
                // then gets c_100 with "FAIL".
                return new ResultDataWrap(ResultCode.c_100, "FAIL");
            } else if (trade_type.equals("APP")) {//APP
                /**
                 * 再生成第二次加密 最后返回是个map
                 */
                SortedMap<String, Object> returnMap = new TreeMap<>();
                // The APP signature covers the app-side fields, with appid, mch_id (sent as
                // partnerid), prepay_id and nonce_str all taken from the reply.
                returnMap.put("appid", map.get("appid"));
                returnMap.put("partnerid", map.get("mch_id"));
                returnMap.put("prepayid", map.get("prepay_id"));
                // The value is in seconds since the epoch: 1700000000123 ms gives "1700000000".
                returnMap.put("timestamp", String.valueOf(new Date().getTime() / 1000));
                returnMap.put("noncestr", map.get("nonce_str"));
                returnMap.put("package", "Sign=WXPay");
                // paySign is computed before it is added, so it covers only the six fields above.
                String paySign = this.wxSign.createSign("utf-8",returnMap);
                returnMap.put("paySign", paySign);
                /**
                 * 完成
                 */
                ResultDataWrap resultDataWrap = new ResultDataWrap();
                resultDataWrap.put("data", returnMap);
                return resultDataWrap;
            } else if (trade_type.equals("JSAPI")) {//JSAPI
                /**
                 * 再生成第二次加密 最后返回是个map
                 */
                SortedMap<String, Object> returnMap = new TreeMap<>();
                // JSAPI keys are camelCase, and appId and nonceStr come from the request copy;
                // package wraps the reply's prepay_id as "prepay_id=" followed by that value.
                returnMap.put("appId", copyMap.get("appid"));
                returnMap.put("timeStamp", String.valueOf(new Date().getTime() / 1000));
                returnMap.put("nonceStr", copyMap.get("nonce_str"));
                returnMap.put("package", "prepay_id=" + map.get("prepay_id").toString() + "");
                returnMap.put("signType", "MD5");
                String paySign = this.wxSign.createSign("utf-8",returnMap);
                returnMap.put("paySign", paySign);
                /**
                 * 完成
                 */
                ResultDataWrap resultDataWrap = new ResultDataWrap();
                resultDataWrap.put("data", returnMap);
                return resultDataWrap;
            } else if (trade_type.equals("MWEB")) {//// MWEB--H5支付
                // Returns the reply's mweb_url with redirect_url appended; the one-argument
                // URLEncoder.encode encodes the configured return URL with the platform default
                // charset.
                return new ResultDataWrap(ResultCode.c_200, map.get("mweb_url").toString() + "&redirect_url=" + URLEncoder.encode(this.wxInfo.getReturnUrl()));
            } else {//未识别
                // Any other trade_type in a successful reply yields c_505.
                return new ResultDataWrap(ResultCode.c_505, "错误,未识别的支付方式");
            }
        } else {
            // When return_msg is "OK", the message comes from wxInfo.getErrorMsg(err_code);
            // otherwise return_msg itself is returned.
            return new ResultDataWrap(ResultCode.c_505, map.get("return_msg").toString().equals("OK") ? this.wxInfo.getErrorMsg(map.get("err_code").toString()) : map.get("return_msg").toString());
        }
    }



    /**
     * 转账 到零钱
     * 用于企业向微信用户个人付款 目前支持向指定微信用户的openid付款。
     * @param paramsMap
     * @return
     */
    public ResultDataWrap transfers( Map<String, Object> paramsMap) {
        String appid = this.wxInfo.getAppId();
        String mch_id = this.wxInfo.getMchid();

        SortedMap<String, Object> map = new TreeMap<String, Object>();
        String nonce_str = JUUID.getUUID();

        // Transfers use the keys mch_appid and mchid, not the appid and mch_id used by the order
        // call.
        map.put("mch_appid", appid);
        map.put("mchid", mch_id);
        map.put("device_info", TypeConvert.speacToString(paramsMap.get("device_info")));//非必填
        map.put("nonce_str", nonce_str);



        map.put("partner_trade_no", TypeConvert.speacToString(paramsMap.get("partner_trade_no")));//订单号不可重复
        map.put("openid", TypeConvert.speacToString(paramsMap.get("openid")));

        // NO_CHECK：不校验真实姓名
        // FORCE_CHECK：强校验真实姓名
        String check_name = TypeConvert.speacToString(paramsMap.get("check_name"));
        // A missing check_name or NO_CHECK sends NO_CHECK and leaves out re_user_name; any other
        // value, such as FORCE_CHECK, is passed as given together with re_user_name.
        if(TypeConvert.isNull(check_name) || check_name.equals("NO_CHECK") ){
            map.put("check_name","NO_CHECK");
        }else{
            map.put("check_name", TypeConvert.speacToString(paramsMap.get("check_name")));// 校验用户真实姓名方式 NO_CHECK：不校验真实姓名 FORCE_CHECK：强校验真实姓名
            map.put("re_user_name", TypeConvert.speacToString(paramsMap.get("re_user_name")));//收款用户真实姓名。 如果check_name设置为FORCE_CHECK，则此字段为必传参数
        }

        map.put("amount", TypeConvert.speacToString(paramsMap.get("amount")));//企业付款金额 单位为分
        map.put("desc", TypeConvert.speacToString(paramsMap.get("desc")));
        map.put("spbill_create_ip", TypeConvert.speacToString(paramsMap.get("spbill_create_ip")));

        // 加密
        String sign = this.wxSign.createSign("UTF-8",map);
        // 第一次加密后,将签名放进去
        map.put("sign", sign);
        // 加密完成


        /**
         * 构建请求XML斌获取结果
         */
        String request_params = BindXML.buildXML(map);


        // The request is sent with the merchant client certificate held by certificateHttpRequest.
        String resultData = this.certificateHttpRequest.sendPost("https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers", request_params);
        /**
         * 将返回的XML解析成Map
         */
         map = BindXML.analysisXML(resultData);

        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")) {
           // Success returns a default ResultDataWrap with no data, and the reply's fields are
           // dropped.
           return new ResultDataWrap( );
        } else {
            // Uses the same error mapping as the order call: err_code is looked up when return_msg
            // is "OK".
            return new ResultDataWrap(ResultCode.c_505, map.get("return_msg").toString().equals("OK") ? this.wxInfo.getErrorMsg(map.get("err_code").toString()) : map.get("return_msg").toString());
        }

    }


    /**
     * 红包
     * 注：在调用发红包API前需要使用产品秘钥工具升级证书，同时您也需要安装最新版本的证书。
     * @param paramsMap
     * @return
     */
    public ResultDataWrap sendredpack( Map<String, Object> paramsMap) {
        String appid = this.wxInfo.getAppId();
        String mch_id = this.wxInfo.getMchid();

        SortedMap<String, Object> map = new TreeMap<String, Object>();
        String nonce_str = JUUID.getUUID();

        map.put("wxappid", appid);
        map.put("mch_id", mch_id);
        // The bill number is mch_id followed by yyyyMMdd and the last 10 digits of a millisecond time
        // at least one above the previous bill's. For example, 1700000000123 gives 0000000123.
        long billTime = lastBillTime.updateAndGet(last -> Math.max(last + 1, DateTime.getTime()));
        // updateAndGet takes the larger of last+1 and the current time. So two calls in the same
        // millisecond 1700000000123 get ...123 and ...124, and bill numbers keep rising across all
        // instances in this JVM.
        map.put("mch_billno", mch_id + DateTime.format("yyyyMMdd") + (String.valueOf(billTime)).substring(3, 13));// 商户订单号

        map.put("nonce_str", nonce_str);
        map.put("send_name", TypeConvert.speacToString(paramsMap.get("send_name")));
        map.put("re_openid", TypeConvert.speacToString(paramsMap.get("re_openid")));
        map.put("total_amount", TypeConvert.speacToString(paramsMap.get("total_amount")));
        // total_num is always 1: each call sends one packet to one re_openid.
        map.put("total_num", 1);
        map.put("wishing", TypeConvert.speacToString(paramsMap.get("wishing")));
        map.put("client_ip", TypeConvert.speacToString(paramsMap.get("client_ip")));
        map.put("act_name", TypeConvert.speacToString(paramsMap.get("act_name")));
        map.put("remark", TypeConvert.speacToString(paramsMap.get("remark")));

        //如果金额大于200元(20000分) 需要传场景id
        if(!TypeConvert.isNull(TypeConvert.speacToString(paramsMap.get("total_amount")))  && Integer.parseInt(paramsMap.get("total_amount").toString()) > 20000){
            map.put("scene_id", TypeConvert.speacToString(paramsMap.get("scene_id")));
        }


        // 加密
        String sign = this.wxSign.createSign("UTF-8",map);
        // 第一次加密后,将签名放进去
        map.put("sign", sign);
        // 加密完成


        /**
         * 构建请求XML斌获取结果
         */
        String request_params = BindXML.buildXML(map);


        // This request is also sent with the merchant client certificate.
        String resultData = this.certificateHttpRequest.sendPost("https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack", request_params);
        /**
         * 将返回的XML解析成Map
         */
        map = BindXML.analysisXML(resultData);

        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")) {
            // Success likewise returns an empty result and drops the reply's fields.
            return new ResultDataWrap( );
        } else {
            return new ResultDataWrap(ResultCode.c_505, map.get("return_msg").toString().equals("OK") ? this.wxInfo.getErrorMsg(map.get("err_code").toString()) : map.get("return_msg").toString());
        }

    }

}
