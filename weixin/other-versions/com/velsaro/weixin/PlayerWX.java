/*
 * Wraps one set of merchant payment settings (WXInfo) in a lazily created, process-wide instance.
 * It forwards authorization, payment, order, refund, bill, transfer and red-packet calls to helper
 * classes built around those settings. Either getInstance overload fills the shared field once,
 * from the Spring WXConfiguration bean or from a classpath properties file, and later calls to
 * either overload return that same object. Each forwarding method either builds a fresh WXPay or
 * WXOrder or uses the WXAuthorizationUtil singleton, so the only state carried between calls is
 * the shared WXInfo. valiPayLegitimate reads the current request's XML body and checks its
 * signature against a freshly computed one.
 */
package com.velsaro.weixin;

import com.velsaro.applicationcontext.init.BeanContextHolder;
import com.velsaro.exception.ExceptionRedisInvalid;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.entity.WXAuthorization;
import com.velsaro.weixin.entity.WXAuthorizationUser;
import com.velsaro.weixin.entity.WXConfiguration;
import com.velsaro.weixin.entity.WXInfo;
import com.velsaro.weixin.entity.WXPayInfo;
import com.velsaro.weixin.util.BindXML;
import com.velsaro.weixin.util.WXAuthorizationUtil;
import com.velsaro.weixin.util.WXOrder;
import com.velsaro.weixin.util.WXPay;
import com.velsaro.weixin.util.WXSign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletInputStream;

public class PlayerWX {
	/**
	 * Shared by both getInstance overloads, so whichever succeeds first fixes the settings for the
	 * whole process; volatile lets the unsynchronized first null check see a fully built instance
	 * from another thread.
	 */
	private static volatile PlayerWX playerWX = null;

	private WXInfo wxInfo;
	public WXInfo getWxInfo() {
		return this.wxInfo;
	}

	/**
	 * Public, so callers may also build independent instances with their own WXInfo that bypass
	 * the shared one.
	 */
	public PlayerWX(WXInfo wxInfo){
		this.wxInfo = wxInfo;
	}
	/**
	 * 获取微信支付实例
	 */
	public static PlayerWX getInstance() {
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner check stops two threads that both passed the outer one from each building an
		// instance.
		if (null == playerWX) {
			synchronized (PlayerWX.class){
				if (null == playerWX) {
					Properties pro = new Properties();
					InputStream in = null;
					// Bean values come first; the properties file below is read only when
					// TypeConvert.isNull flags the app id, merchant id, key and domain taken from
					// the bean.
					WXConfiguration wxConfiguration = BeanContextHolder.getApplicationContext().getBean(WXConfiguration.class);
					if (TypeConvert.isNull(wxConfiguration.getAppId(),wxConfiguration.getMchid(),wxConfiguration.getKey(),wxConfiguration.getDomain())) {
						try {
							String resource = "/weixinpay.properties";
							in = PlayerWX.class.getClassLoader().getResourceAsStream(resource);
							pro.load(in);
						} catch (Exception e) {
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
							// Returning null leaves the shared field null, so a later call
							// attempts the whole load again.
							return null;
						} finally {
							if (null != in) {
								try {
									in.close();
								} catch (IOException ex) {
								}
							}
							pro.clone();
						}
						// Keys absent from the file become null fields in WXInfo; the arguments
						// follow the eight-argument constructor's order of appid, mchid, key,
						// token, domain, callback URL, certificate password and certificate path.
						playerWX = new PlayerWX(new WXInfo(pro.getProperty("weixinpay.appid"),
								pro.getProperty("weixinpay.mchid"),
								pro.getProperty("weixinpay.key"),
								pro.getProperty("weixinpay.token"),
								pro.getProperty("weixinpay.domain"),
								pro.getProperty("weixinpay.notityUrl"),
								pro.getProperty("weixinpay.certificateKey"),
								pro.getProperty("weixinpay.certificateFile")
						));
					}else{
						playerWX = new PlayerWX(new WXInfo(wxConfiguration.getAppId(),
								wxConfiguration.getMchid(),
								wxConfiguration.getKey(),
								wxConfiguration.getToken(),
								wxConfiguration.getDomain(),
								wxConfiguration.getNotityUrl(),
								wxConfiguration.getCertificateKey(),
								wxConfiguration.getCertificateFile()
						));
					}
				}
			}
		}
		return playerWX;
	}
	/**
	 * 获取微信支付实例
	 * @param properties 文件路径
	 */
	public static PlayerWX getInstance(String properties) {
		// If an instance already exists from either overload, the path is ignored and that
		// instance is returned; unlike the no-argument overload, bean values are never consulted,
		// and the path is resolved by the class loader as a classpath resource name.
		if (null == playerWX) {
			synchronized (PlayerWX.class){
				if (null == playerWX) {
					Properties pro = new Properties();
					InputStream in = null;
					try {
						String resource = properties;
						in = PlayerWX.class.getClassLoader().getResourceAsStream(resource);
						pro.load(in);
					} catch (Exception e) {
						LogUtil.error("{}", "\n{\n" +
								"                                     -- Failed to read the configuration file, because the file does not exist! -- \n" +
								"                                           -- Please configure the file first,Configuration is as follows: -- \n" +
								"   -- Explain(Please create a folder in the resources below for the payment file named pay.properties configuration file, that is, ("+properties+")) -- \n" +
								"                                                        -- weixinpay.appid = Merchant appid (*) -- \n" +
								"                                                        -- weixinpay.mchid = Merchant mchid (*) -- \n" +
								"                                                          -- weixinpay.key = Merchant key (*) -- \n" +
								"                                                       -- weixinpay.domain = Merchant domain (*) -- \n" +
								"                                                     -- weixinpay.notityUrl = Merchant notity_url -- \n" +
								"                                             -- weixinpay.certificateKey = Merchant Certificate password -- \n" +
								"                                               -- weixinpay.certificateFile = Merchant Certificate path -- \n" +
								"}\n");
						// Same failure handling as the no-argument overload: null is returned and
						// nothing is cached.
						return null;
					} finally {
						if (null != in) {
							try {
								in.close();
							} catch (IOException ex) {
							}
						}
						pro.clone();
					}
					playerWX = new PlayerWX(new WXInfo(pro.getProperty("weixinpay.appid"),
							pro.getProperty("weixinpay.mchid"),
							pro.getProperty("weixinpay.key"),
							pro.getProperty("weixinpay.token"),
							pro.getProperty("weixinpay.domain"),
							pro.getProperty("weixinpay.notityUrl"),
							pro.getProperty("weixinpay.certificateKey"),
							pro.getProperty("weixinpay.certificateFile")
					));
				}
			}
		}
		return playerWX;
	}

	/**
	 * 设置回调地址
	 */
	public void setNotityUrl(String url){
		// Mutates the WXInfo held by this object; for the shared instance, every later payment
		// call in the process sees the new callback address.
		this.wxInfo.setNotity_url(url);
	}

	/**
	 * 微信验证 获取基础AccessToken
	 */
	public String getBasicsAccessToken() throws ExceptionRedisInvalid {
		// Passes the stored app id and merchant key to the WXAuthorizationUtil singleton; any
		// ExceptionRedisInvalid it raises propagates unchanged.
		return WXAuthorizationUtil.getInstance().getBasicsAccessToken(this.wxInfo.getAppid(), this.wxInfo.getKey());
	}

	/**
	 * 微信验证 获取 AccessToken
	 */
	public WXAuthorization getAccessToken(String code) {
		// Exchanges the given code using the same app id and key pair.
		return WXAuthorizationUtil.getInstance().getAccessToken(this.wxInfo.getAppid(), this.wxInfo.getKey(), code);
	}
	public WXAuthorizationUser getUserInfo(String access_token,String openid) {
		// Needs no merchant settings; the token and openid go straight to WXAuthorizationUtil.
		return WXAuthorizationUtil.getInstance().getUserInfo(access_token, openid);
	}

	/**
	 * 获取WX订单实例
	 */
	public WXPayInfo wxPayInfo(String device_info, String body, String detail, String attach, String out_trade_no, int total_fee, String spbill_create_ip, String notify_url, String trade_type, String time_start, String time_expire, String goods_tag, String product_id, String openid){
		// Only assembles a WXPayInfo from the arguments, in the same order; nothing in this
		// instance is read or changed.
		return new WXPayInfo(device_info, body, detail, attach, out_trade_no, total_fee, spbill_create_ip, notify_url, trade_type, time_start, time_expire, goods_tag, product_id, openid);
	}

	public ResultDataWrap pay(Map<String,Object> paramsMap, boolean nativeReturn, String logoPath){
		// A new WXPay is built per call around the shared WXInfo, so nativeReturn and logoPath
		// apply to this call only.
		return new WXPay(this.wxInfo).pay(paramsMap,nativeReturn,logoPath);
	}

	public ResultDataWrap pay(WXPayInfo wxPayInfo, boolean nativeReturn, String logoPath){
		// Flattens the order object with toMap and then follows the same path as the map overload.
		return new WXPay(this.wxInfo).pay(wxPayInfo.toMap(),nativeReturn,logoPath);
	}

	public ResultDataWrap queryWXOrderInfo(String transaction_id, String out_trade_no){
		// Each order operation below creates its own WXOrder over the shared WXInfo and returns
		// its ResultDataWrap as is.
		return new WXOrder(this.wxInfo).queryWXOrderInfo(transaction_id,out_trade_no);
	}

	public ResultDataWrap closeOrder(String out_trade_no){
		return new WXOrder(this.wxInfo).closeOrder(out_trade_no);
	}

	public ResultDataWrap refund(String transaction_id, String out_trade_no, String out_refund_no, int total_fee, int refund_fee, String op_user_id){
		return new WXOrder(this.wxInfo).refund(transaction_id,out_trade_no,out_refund_no,total_fee,refund_fee,op_user_id);
	}

	public ResultDataWrap queryRefund(String transaction_id, String out_trade_no, String out_refund_no, String refund_id){
		return new WXOrder(this.wxInfo).queryRefund(transaction_id,out_trade_no,out_refund_no,refund_id);

	}

	public ResultDataWrap downloadBill(String bill_date , String bill_type, String tar_type){
		return new WXOrder(this.wxInfo).downloadBill(bill_date,bill_type,tar_type);

	}

	/**
	 * Transfers and red packets go through WXPay rather than WXOrder, still with a fresh helper
	 * per call.
	 */
	public ResultDataWrap transfers(Map<String,Object> paramsMap){
		return new WXPay(this.wxInfo).transfers(paramsMap);
	}

	public ResultDataWrap sendredpack(Map<String,Object> paramsMap){
		return new WXPay(this.wxInfo).sendredpack(paramsMap);
	}

	public Object returnSuccess(){
		Map<String, Object> map = new HashMap<String, Object>();
		// Builds a one-field map whose return_code is SUCCESS and renders it with
		// BindXML.buildXML.
		map.put(WXInfo.return_key, "SUCCESS");
		return BindXML.buildXML(map);
	}

	public Object returnFail(){
		Map<String, Object> map = new HashMap<String, Object>();
		// Same shape as returnSuccess, but with FAIL.
		map.put(WXInfo.return_key, "FAIL");
		return BindXML.buildXML(map);
	}

	public Map<String, Object> valiPayLegitimate() {
		String result = null;
		try {
			// Reads the current request's body through BeanContextHolder; the stream is read to
			// its end and closed here, so the body is available to this method only once per
			// request.
			ServletInputStream inputStream = BeanContextHolder.getRequest().getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Each read adds at most 1024 bytes until read returns -1, so a 2500-byte body needs
			// at least three reads.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inputStream.close();
			// Decoding as UTF-8 happens only after all bytes are collected, so a multi-byte
			// character split across two reads still decodes correctly.
			result = new String(outStream.toByteArray(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.debug("支付成功,通知返回数据:{}",result);
		// The parsed fields come back in key order in a SortedMap, and that map is what the
		// signature is computed over.
		SortedMap<String, Object> map = BindXML.analysisXML(result);
		// A notification without a sign field compares as "" and gets FAIL.
		String receivedSign = TypeConvert.speacToString(map.get("sign"));
		// The signature covers every field except sign itself, so sign has to be removed before
		// recomputing.
		map.remove("sign");
		String sign = new WXSign(this.wxInfo).createSign("UTF-8", map);			// 生成签名
		// On a match, the caller gets all received fields plus return_code set to SUCCESS,
		// replacing any return_code the notification carried.
		if (receivedSign.equals(sign)) {										// 签名验证
			map.put("return_code","SUCCESS");
		} else {
			// A fresh map keeps every unverified field away from the caller on a mismatch; only
			// return_code FAIL and the message remain.
			map = new TreeMap<>();
			map.put("return_code","FAIL");
			map.put("return_msg","签名有误");
		}
		return map;
	}

}
