/*
 * Builds, signs and posts the XML requests for three merchant calls: unified order, transfer to a
 * user and red packet. Each call fills a sorted parameter map from the caller's map and signs it
 * with the configured pay key. It then serialises the map with BindXML, posts it and parses the
 * XML reply back into a map. The unified order reply is turned into what the client needs for the
 * returned trade type, while the other two report only success or error text. A static counter
 * shared by all instances keeps red-packet bill numbers increasing.
 */
package com.velsaro.weixin.util;

import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultCode;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.date.DateTime;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.util.qrcode.QRCodeUtil;
import com.velsaro.util.uuid.JUUID;
import com.velsaro.weixin.configuration.WxInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.util.Strings;

public class Pay {

    /**
     * Supplies the merchant id, pay key, endpoint URLs, the return URL for MWEB links and the
     * error-code text lookup used by the calls below.
     */
    private WxInfo wxInfo;

    /**
     * Posts the transfer and red-packet requests, while the unified order goes through
     * WXRequest.URLPost instead.
     */
    private CertificateHttpRequest certificateHttpRequest;

    /** The last red-packet bill time in ms, so that each bill number is later than the one before. */
    private static final AtomicLong lastBillTime = new AtomicLong();

    /**
     * A blank pay key only logs an error, so the instance is still built and later calls sign with
     * whatever key is configured.
     */
    public Pay(WxInfo wxInfo,CertificateHttpRequest certificateHttpRequest) {
        if(Strings.isBlank(wxInfo.getPayKey())){
            LogUtil.error("if you want to use wechat pay service, please configure it first : spring.velsaro.wx");
        }
        this.wxInfo = wxInfo;
        this.certificateHttpRequest = certificateHttpRequest;
    }

    
    /**
     * Places a unified order and shapes the reply by the trade_type WeChat returns. NATIVE gives a
     * base64 PNG QR code, with the image at logoPath as logo when logoPath is not null. APP and
     * JSAPI give a signed parameter map under "data", and MWEB gives a redirect link.
     */
    public ResultDataWrap pay(String appid,Map<String, Object> paramsMap,String logoPath){
        
        String mch_id = wxInfo.getMchid();
        
        // A TreeMap keeps the parameter keys sorted by name when the map is signed and serialised.
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        String nonce_str = JUUID.getUUID(); //随机字符串
        map.put("appid", appid);
        map.put("mch_id", mch_id);
        map.put("device_info", TypeConvert.speacToString(paramsMap.get("device_info")));
        map.put("body", TypeConvert.speacToString(paramsMap.get("body")));
        map.put("detail", TypeConvert.speacToString(paramsMap.get("detail")));
        map.put("nonce_str", nonce_str);
        map.put("out_trade_no", TypeConvert.speacToString(paramsMap.get("out_trade_no")));
        map.put("total_fee", TypeConvert.speacToString(paramsMap.get("total_fee")));//支付金额
        map.put("spbill_create_ip", TypeConvert.speacToString(paramsMap.get("spbill_create_ip")));
        map.put("notify_url", TypeConvert.speacToString(paramsMap.get("notify_url")));//回调函数地址,成功回调
        map.put("trade_type", TypeConvert.speacToString(paramsMap.get("trade_type")));
        map.put("product_id", TypeConvert.speacToString(paramsMap.get("product_id")));
        map.put("time_start", TypeConvert.speacToString(paramsMap.get("time_start")));
        map.put("time_expire", TypeConvert.speacToString(paramsMap.get("time_expire")));
        map.put("openid", TypeConvert.speacToString(paramsMap.get("openid")));
        map.put("attach", TypeConvert.speacToString(paramsMap.get("attach")));

        // The signature is computed over every field put above and only then added, so sign is not
        // part of its own input and any field put after this line would not be covered.
        String sign = WXSign.createSign(map,wxInfo.getPayKey());
        map.put("sign", sign);
        // copyMap keeps the request fields because map is replaced by the parsed reply below, and
        // the JSAPI branch still reads the request's appid and nonce_str.
        SortedMap<String, Object> copyMap = new TreeMap<String, Object>();
        copyMap.putAll(map);
        
        String request_params = BindXML.buildXML(map);
        String resultData = WXRequest.URLPost(wxInfo.unifiedorder, request_params, false, null);
        map = BindXML.analysisXML(resultData);
        // Both return_code and result_code must be SUCCESS, otherwise control falls through to the
        // error return after the branches.
        if(map.get("return_code").equals("SUCCESS")){
            if(map.get("result_code").equals("SUCCESS")){
                String trade_type = map.get("trade_type").toString();
                if(trade_type.equals("NATIVE")){
                    String code_url = map.get("code_url").toString();
                    BufferedImage bufferedImage = null;
                    if(!TypeConvert.isNull(logoPath)){
                        bufferedImage = QRCodeUtil.encodeImgLogo(code_url, logoPath);
                    }else{
                        bufferedImage = QRCodeUtil.encodeImg(code_url);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    InputStream inputStream = null;
                    try {
                        // The QR image is written as PNG into memory and read back in full, since
                        // available() on a ByteArrayInputStream is the count of bytes still
                        // unread.
                        ImageIO.write(bufferedImage, "PNG", byteArrayOutputStream);
                        inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());//将图片字节作为输入流
                        byte[] data = new byte[inputStream.available()];
                        inputStream.read(data);
                        // The result is a data URI string, so a page can use it directly as an
                        // image source.
                        return new ResultDataWrap(ResultCode.c_200,"data:image/png;base64,"+Base64.getEncoder().encodeToString(data));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally{
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if(inputStream != null){
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only when writing or reading the image threw IOException.
                    return new ResultDataWrap(ResultCode.c_100,"FAIL");
                }else if(trade_type.equals("APP")){
                    // The APP parameters are signed again with the pay key, with appid, partnerid
                    // and noncestr taken from the reply map. The timestamp is the current time in
                    // whole seconds, for example 123456789012 ms gives "123456789".
                    SortedMap<String, Object> returnMap = new TreeMap<String, Object>();
                    returnMap.put("appid", map.get("appid"));
                    returnMap.put("partnerid", map.get("mch_id"));
                    returnMap.put("prepayid", map.get("prepay_id"));
                    returnMap.put("timestamp", String.valueOf(new Date().getTime() / 1000));
                    returnMap.put("noncestr", map.get("nonce_str"));
                    returnMap.put("package", "Sign=WXPay");
                    String paySign = WXSign.createSign(returnMap,wxInfo.getPayKey());
                    returnMap.put("paySign", paySign);
                    ResultDataWrap resultDataWrap = new ResultDataWrap();
                    resultDataWrap.put("data",returnMap);
                    return resultDataWrap;
                }else if(trade_type.equals("JSAPI")){
                    // JSAPI takes appId and nonceStr from copyMap, that is the request values
                    // rather than the reply, and sets signType to MD5 before signing.
                    SortedMap<String, Object> returnMap = new TreeMap<String, Object>();
                    returnMap.put("appId", copyMap.get("appid"));
                    returnMap.put("timeStamp", String.valueOf(new Date().getTime() / 1000));
                    returnMap.put("nonceStr", copyMap.get("nonce_str"));
                    returnMap.put("package", "prepay_id="+map.get("prepay_id").toString());
                    returnMap.put("signType", "MD5");
                    String paySign = WXSign.createSign(returnMap,wxInfo.getPayKey());
                    returnMap.put("paySign", paySign);
                    ResultDataWrap resultDataWrap = new ResultDataWrap();
                    resultDataWrap.put("data",returnMap);
                    return resultDataWrap;
                }else if(trade_type.equals("MWEB")){
                    // redirect_url is appended to mweb_url with the configured return URL
                    // percent-encoded by URLEncoder using the platform default charset.
                    return new ResultDataWrap(ResultCode.c_200,map.get("mweb_url").toString()+"&redirect_url="+URLEncoder.encode(wxInfo.getReturnUrl()));
                }else{
                    return new ResultDataWrap(ResultCode.c_505,"错误,未识别的支付方式");
                }
            }
        }
        // When return_msg is exactly "OK", err_code is translated through wxInfo.getErrorMsg, and
        // any other return_msg is returned as the error text itself.
        return new ResultDataWrap(ResultCode.c_505,map.get("return_msg").toString().equals("OK")?wxInfo.getErrorMsg(map.get("err_code").toString()):map.get("return_msg").toString());
    }
    
    /**
     * Pays a user from the merchant account with its own field names (mch_appid, mchid,
     * partner_trade_no, amount), and posts through certificateHttpRequest.
     */
    public ResultDataWrap transfers(String appid,Map<String, Object> paramsMap){
        
        String mch_id = wxInfo.getMchid();
        
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        String nonce_str = JUUID.getUUID(); //随机字符串
        map.put("mch_appid", appid);
        map.put("mchid", mch_id);
        map.put("device_info", TypeConvert.speacToString(paramsMap.get("device_info")));
        map.put("nonce_str", nonce_str);
        map.put("partner_trade_no", TypeConvert.speacToString(paramsMap.get("partner_trade_no")));
        map.put("openid", TypeConvert.speacToString(paramsMap.get("openid")));
        String check_name = TypeConvert.speacToString(paramsMap.get("check_name"));
        // A missing check_name or NO_CHECK sends NO_CHECK and leaves out re_user_name, while any
        // other value is sent together with re_user_name.
        if(TypeConvert.isNull(check_name) || check_name.equals("NO_CHECK")){
            map.put("check_name", "NO_CHECK");
        }else{
            map.put("check_name", TypeConvert.speacToString(paramsMap.get("check_name")));
            map.put("re_user_name", TypeConvert.speacToString(paramsMap.get("re_user_name")));
        }
        map.put("amount", TypeConvert.speacToString(paramsMap.get("amount")));//支付金额
        map.put("desc", TypeConvert.speacToString(paramsMap.get("desc")));
        map.put("spbill_create_ip", TypeConvert.speacToString(paramsMap.get("spbill_create_ip")));

        String sign = WXSign.createSign(map,wxInfo.getPayKey());
        map.put("sign", sign);
        String request_params = BindXML.buildXML(map);

        String resultData = certificateHttpRequest.sendPost(wxInfo.transfers, request_params);
        map = BindXML.analysisXML(resultData);
        if(map.get("return_code").equals("SUCCESS")){
            if(map.get("result_code").equals("SUCCESS")){
                // Success carries no reply data, only a default ResultDataWrap, and the same holds
                // for sendredpack.
                return new ResultDataWrap();
            }
        }
        return new ResultDataWrap(ResultCode.c_505,map.get("return_msg").toString().equals("OK")?wxInfo.getErrorMsg(map.get("err_code").toString()):map.get("return_msg").toString());
    }
    
    /**
     * Sends one red packet to re_openid, with total_num fixed at 1 and the bill number generated
     * here rather than taken from paramsMap.
     */
    public ResultDataWrap sendredpack(String appid,Map<String, Object> paramsMap){
        
        String mch_id = wxInfo.getMchid();
        
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        String nonce_str = JUUID.getUUID(); //随机字符串
        map.put("wxappid", appid);
        map.put("mch_id", mch_id);
        // Bill number = mch_id + yyyyMMdd + last 10 digits of a millisecond time that is at least one
        // above the previous bill's, so two calls within the same second get different bill numbers.
        long billTime = lastBillTime.updateAndGet(last -> Math.max(last + 1, DateTime.getTime()));
        // substring(3,13) needs at least 13 digits or it throws StringIndexOutOfBoundsException,
        // and for 1234567890124 it yields "4567890124". Uniqueness holds only across calls in this
        // process, because the counter lives in memory.
        map.put("mch_billno", mch_id+ DateTime.format("yyyyMMdd") + String.valueOf(billTime).substring(3,13));
        map.put("nonce_str", nonce_str);
        map.put("send_name", TypeConvert.speacToString(paramsMap.get("send_name")));
        map.put("re_openid", TypeConvert.speacToString(paramsMap.get("re_openid")));
        map.put("total_amount", TypeConvert.speacToString(paramsMap.get("total_amount")));
        // total_num is stored as an Integer, while every other field is a String.
        map.put("total_num", 1);
        map.put("wishing", TypeConvert.speacToString(paramsMap.get("wishing")));
        map.put("client_ip", TypeConvert.speacToString(paramsMap.get("client_ip")));
        map.put("act_name", TypeConvert.speacToString(paramsMap.get("act_name")));
        map.put("remark", TypeConvert.speacToString(paramsMap.get("remark")));
        // scene_id is sent only when total_amount is present and parses to more than 20000. A
        // total_amount that is not an integer makes Integer.parseInt throw NumberFormatException
        // before any request is sent.
        if(!TypeConvert.isNull(TypeConvert.speacToString(paramsMap.get("total_amount"))) && Integer.parseInt(paramsMap.get("total_amount").toString())>20000){
            map.put("scene_id", TypeConvert.speacToString(paramsMap.get("scene_id")));
        }
        
        
        String sign = WXSign.createSign(map,wxInfo.getPayKey());
        map.put("sign", sign);
        String request_params = BindXML.buildXML(map);

        String resultData = certificateHttpRequest.sendPost(wxInfo.sendredpack, request_params);
        map = BindXML.analysisXML(resultData);
        if(map.get("return_code").equals("SUCCESS")){
            if(map.get("result_code").equals("SUCCESS")){
                return new ResultDataWrap();
            }
        }
        return new ResultDataWrap(ResultCode.c_505,map.get("return_msg").toString().equals("OK")?wxInfo.getErrorMsg(map.get("err_code").toString()):map.get("return_msg").toString());
    }
    
}
