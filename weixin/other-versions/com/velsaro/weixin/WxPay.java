/*
 * Bundles WeChat Pay, user authorization and official-account messaging behind one object that
 * shares a single WxInfo. The constructor checks the configuration and builds the helpers; most
 * methods then hand their arguments straight to Pay, WXOrder or WXAuthorization. valiPayLegitimate
 * reads a payment notification from the current request and checks its signature. message answers
 * the server-verification handshake, and onMessage reads an inbound message, checks or decrypts
 * it, and dispatches it to whichever handler callback matches. When the configuration is
 * incomplete, every helper field stays null, so each forwarding method then throws
 * NullPointerException.
 */
package com.velsaro.weixin;

import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.WXAuthorizationUser;
import com.velsaro.weixin.entity.WXPayInfo;
import com.velsaro.weixin.message.WXPushContons;
import com.velsaro.weixin.message.WxClickPush;
import com.velsaro.weixin.message.interfaces.AccessToken;
import com.velsaro.weixin.message.interfaces.event.SCAN;
import com.velsaro.weixin.message.interfaces.event.SUBSCRIBE;
import com.velsaro.weixin.message.interfaces.event.TEMPLATESENDJOBFINISH;
import com.velsaro.weixin.message.interfaces.event.TEXT;
import com.velsaro.weixin.message.interfaces.event.UNSUBSCRIBE;
import com.velsaro.weixin.util.BindXML;
import com.velsaro.weixin.util.Pay;
import com.velsaro.weixin.util.WXAuthorization;
import com.velsaro.weixin.util.WXOrder;
import com.velsaro.weixin.util.WXOrderMustFillRequest;
import com.velsaro.weixin.util.WXOrderSelectiveFillRequest;
import com.velsaro.weixin.util.WXSign;
import com.velsaro.weixin.util.aes.AesException;
import com.velsaro.weixin.util.aes.WXBizMsgCrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.util.Strings;

/**
 * Holds no per-request state; request and response objects are fetched from BeanContextHolder on
 * each call, so the message and notification methods work only while a request is being served.
 */
public class WxPay {

	private WxInfo wxInfo;
	private Pay pay;
	private WXOrder wxOrder;
	private WXSign wxSign;
	private WXAuthorization wxAuthorization;
	/**
	 * Set only when a token is configured and construction succeeds; getWxBizMsgCrypt and the
	 * decrypt branch of onMessage depend on it.
	 */
	private WXBizMsgCrypt wxBizMsgCrypt;

	/**
	 * 构造函数
	 */
	public WxPay(WxInfo wxInfo) {
		// When TypeConvert.isNull flags any of appId, mchid, appSecret, key or domain, the
		// constructor only logs the expected property layout and assigns nothing, leaving wxInfo
		// and all helpers null.
		if (TypeConvert.isNull(wxInfo.getAppId(), wxInfo.getMchid(), wxInfo.getAppSecret(), wxInfo.getKey(), wxInfo.getDomain())) {
			LogUtil.error("{}", "\n{\n" +
					"                                     -- Failed to read the configuration file, because the file does not exist! -- \n" +
					"                                           -- Please configure the file first,Configuration is as follows: -- \n" +
					"   -- Explain(Please create a folder in the resources below for the payment file named pay.properties configuration file, that is, (weixinpay.properties)) -- \n" +
					"                                                        -- weixinpay.appid = Merchant appid (*) -- \n" +
					"                                                        -- weixinpay.mchid = Merchant mchid (*) -- \n" +
					"                                                          -- weixinpay.key = Merchant key (*) -- \n" +
					"                                                       -- weixinpay.domain = Merchant domain (*) -- \n" +
					"                                                     -- weixinpay.notityUrl = Merchant notity_url -- \n" +
					"                                             -- weixinpay.certificateKey = Merchant Certificate password -- \n" +
					"                                               -- weixinpay.certificateFile = Merchant Certificate path -- \n" +
					"}\n");
		} else {
			this.wxInfo = wxInfo;
			pay = new Pay(wxInfo);
			wxOrder = new WXOrder(wxInfo);
			wxSign = new WXSign(wxInfo);
			wxAuthorization = new WXAuthorization(wxInfo);
			// Token and EncodingAESKey are optional, so message encryption support is built only
			// when a token is present; an AesException is printed and leaves wxBizMsgCrypt null
			// while the pay helpers stay usable.
			if (Strings.isNotBlank(wxInfo.getToken())) {
				try {
					wxBizMsgCrypt = new WXBizMsgCrypt(wxInfo.getToken(), wxInfo.getEncodingAESKey(), wxInfo.getAppId());
				} catch (AesException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取基础AccessToken
	 *
	 * @return
	 * @throws ExceptionRedisInvalid
	 */
	public String getBasicsAccessToken() throws ExceptionRedisInvalid {
		return wxAuthorization.getBasicsAccessToken(wxInfo.getAppId(), wxInfo.getAppSecret());
	}

	/**
	 * 获取基础AccessToken,提供手动重新获取
	 *
	 * @param accessToken
	 * @return
	 */
	public String getBasicsAccessToken(AccessToken accessToken) throws ExceptionRedisInvalid {
		// A null AccessToken falls back to the same lookup as the no-argument overload; a non-null
		// one is passed on so the authorization helper can use it for a manual refresh.
		if (null == accessToken) {
			return wxAuthorization.getBasicsAccessToken(wxInfo.getAppId(), wxInfo.getAppSecret());
		} else {
			return wxAuthorization.getBasicsAccessToken(wxInfo.getAppId(), wxInfo.getAppSecret(), accessToken);
		}
	}

	/**
	 * 获取AccessToken
	 *
	 * @param code
	 * @return
	 */
	public WXAuthorization getAccessToken(String code) {
		// Exchanges an OAuth code using the configured appId and secret.
		return wxAuthorization.getAccessToken(wxInfo.getAppId(), wxInfo.getAppSecret(), code);
	}

	/**
	 * 获取用户信息
	 *
	 * @param access_token
	 * @param openid
	 * @return
	 */
	public WXAuthorizationUser getUserInfo(String access_token, String openid) {
		return wxAuthorization.getUserInfo(access_token, openid);
	}

	/**
	 * 静态支付
	 *
	 * @param paramsMap
	 * @param logoPath
	 * @return 返回的数据 controllerResultDataWrap.pay()
	 */
	public ResultDataWrap pay(Map<String, Object> paramsMap, String logoPath) {
		return pay.pay(paramsMap, logoPath);
	}

	/**
	 * 创建微信订单
	 *
	 * @param wxOrderMustFillRequest
	 * @param wxOrderSelectiveFillRequest
	 * @return
	 */
	public WXPayInfo createWxOrder(WXOrderMustFillRequest wxOrderMustFillRequest, WXOrderSelectiveFillRequest wxOrderSelectiveFillRequest) throws Exception {
		return wxOrder.createWxOrder(wxOrderMustFillRequest, wxOrderSelectiveFillRequest);
	}

	/**
	 * 静态支付
	 *
	 * @param wxPayInfo
	 * @param logoPath
	 * @return 返回的数据 controllerResultDataWrap.pay()
	 */
	public ResultDataWrap pay(WXPayInfo wxPayInfo, String logoPath) {
		// Converts the order info to a parameter map with the same WxInfo, then takes the same
		// path as the map-based overload.
		return pay.pay(wxPayInfo.toMap(wxInfo), logoPath);
	}

	/**
	 * 查询订单是否支付成功
	 *
	 * @param transaction_id
	 * @param out_trade_no
	 * @return
	 */
	public ResultDataWrap queryWXOrderInfo(String transaction_id, String out_trade_no) {
		return wxOrder.queryWXOrderInfo(transaction_id, out_trade_no);
	}

	/**
	 * 关闭订单
	 *
	 * @param out_trade_no
	 * @return
	 */
	public ResultDataWrap closeOrder(String out_trade_no) {
		return wxOrder.closeOrder(out_trade_no);
	}

	/**
	 * 退款
	 *
	 * @param transaction_id
	 * @param out_trade_no
	 * @param out_refund_no
	 * @param total_fee
	 * @param refund_fee
	 * @param op_user_id
	 * @return
	 */
	public ResultDataWrap refund(String transaction_id, String out_trade_no, String out_refund_no, int total_fee, int refund_fee, String op_user_id) {
		return wxOrder.refund(transaction_id, out_trade_no, out_refund_no, total_fee, refund_fee, op_user_id);
	}

	/**
	 * 查询退款
	 *
	 * @param transaction_id
	 * @param out_trade_no
	 * @param out_refund_no
	 * @param refund_id
	 * @return
	 */
	public ResultDataWrap queryRefund(String transaction_id, String out_trade_no, String out_refund_no, String refund_id) {
		return wxOrder.queryRefund(transaction_id, out_trade_no, out_refund_no, refund_id);
	}

	/**
	 * 下载对账单
	 *
	 * @param bill_date
	 * @param bill_type
	 * @param tar_type
	 * @return
	 */
	public ResultDataWrap downloadBill(String bill_date, String bill_type, String tar_type) {
		return wxOrder.downloadBill(bill_date, bill_type, tar_type);
	}

	/**
	 * 企业付款到零钱
	 *
	 * @param paramsMap
	 * @return 返回的数据 controllerResultDataWrap.pay()
	 */
	public ResultDataWrap transfers(Map<String, Object> paramsMap) {
		return pay.transfers(paramsMap);
	}

	/**
	 * 现金红包
	 *
	 * @param paramsMap
	 * @return 返回的数据 controllerResultDataWrap.pay()
	 */
	public ResultDataWrap sendredpack(Map<String, Object> paramsMap) {
		return pay.sendredpack(paramsMap);
	}

	/**
	 * 告知微信服务器我们的状态(成功)
	 *
	 * @return
	 */
	public Object returnSuccess() {
		// The reply to WeChat holds only return_code, with no return_msg.
		Map<String, Object> map = new HashMap<>();
		map.put("return_code", "SUCCESS");
		return BindXML.buildXML(map);
	}

	/**
	 * 告知微信服务器我们的状态(失败)
	 *
	 * @return
	 */
	public Object returnFail() {
		Map<String, Object> map = new HashMap<>();
		map.put("return_code", "FAIL");
		return BindXML.buildXML(map);
	}


	/**
	 * 验证微信支付请求
	 * <p>
	 * 该方法可完成验证，无需微信服务器交互，业务处理请开发者自行完成
	 */
	public Map<String, Object> valiPayLegitimate() {
		SortedMap<String, Object> map;
		InputStream inStream;
		String result = null; // 返回结果字符串
		try {
			// 获取微信调用我们notify_url的返回信息
			inStream = BeanContextHolder.getRequest().getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// The body is copied in 1024-byte chunks until read returns -1 and decoded as UTF-8
			// only once it is complete, so a multibyte character split across two chunks is still
			// decoded correctly.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			result = new String(outStream.toByteArray(), "utf-8");// 获取微信调用我们notify_url的返回信息
		} catch (IOException e) {
			// On an IOException, result stays null, Strings.isNotBlank(null) is false, and the
			// method takes the FAIL branch below.
			e.printStackTrace();
		}
		LogUtil.debug("支付成功,通知返回数据:{}", result);
		if (Strings.isNotBlank(result)) {
			// 解析结果存入map
			map = BindXML.analysisXML(result);
			// The signature must be read before it is removed, because the sign is recomputed over
			// every other field. Leaving "sign" in the map would change the digest and no
			// notification would ever match. A body without a "sign" element compares as "" and
			// gets FAIL.
			String sign = TypeConvert.speacToString(map.get("sign"));
			// 清除签名信息后重新计算签名
			map.remove("sign");
			// createSign is given the same UTF-8 charset and the map without sign, so its output
			// can be compared directly with the received value.
			String checkSign = wxSign.createSign("UTF-8", map);
			// 验证交易信息与签名信息是否匹配
			if (checkSign == null || !MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), checkSign.getBytes(StandardCharsets.UTF_8))) {
				map = new TreeMap<>();
				map.put("return_code", "FAIL");
				map.put("return_msg", "签名有误");
			} else {
				map.put("return_code", "SUCCESS");
			}
		} else {
			// An empty or unreadable body is reported with the same FAIL code and message as a bad
			// signature.
			map = new TreeMap<>();
			map.put("return_code", "FAIL");
			map.put("return_msg", "签名有误");
		}
		return map;
	}

	/**
	 * 微信消息用类
	 *
	 * @return
	 */
	public WXBizMsgCrypt getWxBizMsgCrypt() {
		return wxBizMsgCrypt;
	}

	/**
	 * 跟服务器验证
	 *
	 * @return
	 */
	public String message() {
		// Handshake for configuring the server URL: echostr is echoed back only when the signature
		// checks out; otherwise the literal "fail" is returned.
		String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
		String nonce = BeanContextHolder.getRequest().getParameter("nonce");
		String signature = BeanContextHolder.getRequest().getParameter("signature");
		String echostr = BeanContextHolder.getRequest().getParameter("echostr");
		if (checkSignature(timestamp, nonce, signature)) {
			return echostr;
		} else {
			return "fail";
		}
	}

	/**
	 * Any missing parameter fails before hashing. The TreeSet sorts token, timestamp and nonce
	 * lexicographically, and the sorted strings are joined and SHA-1 hashed. For example, token
	 * "abc", timestamp "123" and nonce "xyz" join as "123abcxyz". The set also drops duplicates,
	 * so equal timestamp and nonce values contribute one copy. sha1Hex yields lowercase hex, which
	 * is why the incoming signature is lowercased with Locale.ROOT before the byte comparison.
	 */
	private boolean checkSignature(String timestamp, String nonce, String signature) {
		if (signature == null || timestamp == null || nonce == null) {
			return false;
		}
		TreeSet<String> set = new TreeSet<String>();
		set.add(wxInfo.getToken());
		set.add(timestamp);
		set.add(nonce);
		StringBuilder sBuilder = new StringBuilder();
		for (String item : set) {
			sBuilder.append(item);
		}
		String sign = DigestUtils.sha1Hex(sBuilder.toString());
		return MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8),
				signature.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 接收消息处理
	 *
	 * @throws IOException
	 * @throws AesException
	 */
	public String onMessage(boolean decrypt,
							SCAN scan, SUBSCRIBE subscribe, UNSUBSCRIBE unsubscribe, TEMPLATESENDJOBFINISH templatesendjobfinish, TEXT text)
			throws IOException, AesException {
		// Encoding and content type are set before any handler writes its reply.
		BeanContextHolder.getResponse().setCharacterEncoding("UTF-8");// 设置编码格式
		BeanContextHolder.getResponse().setContentType("text/html; charset=UTF-8"); // 设置响应内容的类型

		InputStream ins = BeanContextHolder.getRequest().getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
		String line = null;
		StringBuffer sb = new StringBuffer();
		// readLine strips line terminators, so the XML handed to decryption or parsing is the body
		// joined without newlines.
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}

		String xml = sb.toString();

		WxClickPush wxClickPush;

		// 判断是否为安全模式
		if (decrypt) {
			// In encrypted mode, the msg_signature check happens inside decryptMsg and
			// checkSignature is not run. Timestamp, nonce and msg_signature are copied onto the
			// parsed object so handlers can encrypt their replies with the same values.
			String msgSignature = BeanContextHolder.getRequest().getParameter("msg_signature");
			String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
			String nonce = BeanContextHolder.getRequest().getParameter("nonce");

			xml = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, xml);
			wxClickPush = (WxClickPush) BindXML.getObjectFromXML(xml, WxClickPush.class);

			wxClickPush.setTimestamp(timestamp);
			wxClickPush.setNonce(nonce);
			wxClickPush.setMsgSignature(msgSignature);

		} else {
			String timestamp = BeanContextHolder.getRequest().getParameter("timestamp");
			String nonce = BeanContextHolder.getRequest().getParameter("nonce");
			String signature = BeanContextHolder.getRequest().getParameter("signature");
			// In plaintext mode, an unsigned or mis-signed request is rejected with "fail" before
			// the body is parsed.
			if (!checkSignature(timestamp, nonce, signature)) {
				return "fail";
			}
			// 第三方收到公众号平台发送的消息，xml解析成对象处理
			wxClickPush = (WxClickPush) BindXML.getObjectFromXML(xml, WxClickPush.class);
		}

		// Events are matched against name() for SCAN and TEMPLATESENDJOBFINISH and against
		// getName() for SUBSCRIBE and UNSUBSCRIBE; only EVENT and TEXT message types reach a
		// handler, and the first matching branch wins.
		if (wxClickPush.getMsgType().equals(WXPushContons.MsgType.EVENT.getName())) {
			if (wxClickPush.getEvent().equals(WXPushContons.EventType.SCAN.name())) {
				if (null != scan) {
					return scan.handle(wxClickPush);
				}
			} else if (wxClickPush.getEvent().equals(WXPushContons.EventType.SUBSCRIBE.getName())) {
				if (null != subscribe) {
					return subscribe.handle(wxClickPush);
				}
			} else if (wxClickPush.getEvent().equals(WXPushContons.EventType.UNSUBSCRIBE.getName())) {
				if (null != unsubscribe) {
					return unsubscribe.handle(wxClickPush);
				}
			} else if (wxClickPush.getEvent().equals(WXPushContons.EventType.TEMPLATESENDJOBFINISH.name())) {
				if (null != templatesendjobfinish) {
					return templatesendjobfinish.handle(wxClickPush);
				}
			}
		} else if (wxClickPush.getMsgType().equals(WXPushContons.MsgType.TEXT.getName())) {
			if (null != text) {
				return text.handle(wxClickPush);
			}
		}
		// Returned when the type or event matched no branch or the matching handler was passed as
		// null.
		return "success";
	}
}
