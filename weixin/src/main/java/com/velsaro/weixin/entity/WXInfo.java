/*
 * Holds one merchant's payment settings (app id, merchant id, key, token, domain, callback URL,
 * certificate password and path). It also holds constants for XML field names, trade types and
 * service endpoint addresses, plus static lookups that turn service codes into Chinese text. Only
 * the callback URL can change after construction; every other field is fixed by whichever
 * constructor was used.
 */
package com.velsaro.weixin.entity;

import java.io.Serializable;

public class WXInfo implements Serializable {

	private String appid;
	private String mch_id;
	/**
	 * PlayerWX passes this key, together with appid, to WXAuthorizationUtil.
	 */
	private String key;
	private String token;
	private String domain;
	private String notity_url;
	private String certPassword;
	private String certLocalPath;

	/**
	 * Field names and values used in the service's XML messages; PlayerWX uses return_key to build
	 * its SUCCESS and FAIL replies.
	 */
	public final static String return_key = "return_code";
	public final static String result_code = "result_code";
	public final static String return_val = "SUCCESS";
	public final static String return_msg = "return_msg";
	public final static String trade_type = "trade_type";
	public final static String trade_state = "trade_state";
	public final static String bank_type = "bank_type";
	public final static String pay_native = "NATIVE";
	public final static String pay_app = "APP";
	public final static String pay_jsapi = "JSAPI";
	public final static String err_code = "err_code";
	public final static String err_code_des = "err_code_des";


	//微信支付统一下单接口
	public final static String unifiedorder = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	//微信支付订单查询接口
	public final static String orderquery = "https://api.mch.weixin.qq.com/pay/orderquery";

	//关闭订单
	public final static String closeorder = "https://api.mch.weixin.qq.com/pay/closeorder";

	//申请退款时必须调用的接口
	public final static String refund = "https://api.mch.weixin.qq.com/secapi/pay/refund";

	//微信支付订单退款查询接口
	public final static String refundquery = "https://api.mch.weixin.qq.com/pay/refundquery";

	//下载对账单
	public final static String downloadbill = "https://api.mch.weixin.qq.com/pay/downloadbill";

	//企业转账
	public final static String transfers = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";

	//发放红包（普通红包）
	public final static String sendredpack = "https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack";

	/**
	 * 初始化WXInfo
	 *
	 * @param appid	微信服务号的唯一标识
	 * @param mch_id 微信支付分配的商户号
	 * @param domain 服务域名
	 */
	public WXInfo(String appid, String mch_id, String key, String domain) {
		// This shortest form leaves token, callback URL and both certificate fields null.
		this.appid = appid;
		this.mch_id = mch_id;
		this.key = key;
		this.domain = domain;
	}

	/**
	 * 初始化WXInfo
	 *
	 * @param appid	微信服务号的唯一标识
	 * @param mch_id 微信支付分配的商户号
	 * @param domain 服务域名
	 */
	public WXInfo(String appid, String mch_id, String key, String domain, String certPassword, String certLocalPath) {
		// Adds the certificate password and path, but still leaves token and callback URL null.
		this.appid = appid;
		this.mch_id = mch_id;
		this.key = key;
		this.domain = domain;
		this.certPassword = certPassword;
		this.certLocalPath = certLocalPath;
	}

	/**
	 * 初始化WXInfo
	 *
	 * @param appid	微信服务号的唯一标识
	 * @param mch_id 微信支付分配的商户号
	 * @param domain 服务域名
	 */
	public WXInfo(String appid, String mch_id, String key, String token, String domain , String notity_url, String certPassword, String certLocalPath) {
		// Sets all eight fields; PlayerWX.getInstance fills it from bean or properties values in
		// exactly this order.
		this.appid = appid;
		this.mch_id = mch_id;
		this.key = key;
		this.token = token;
		this.domain = domain;
		this.notity_url = notity_url;
		this.certPassword = certPassword;
		this.certLocalPath = certLocalPath;
	}

	/**
	 * 获取服务域名
	 */
	public String getDomain() {
		return this.domain;
	}

	/**
	 * 微信服务号的唯一标识
	 */
	public String getAppid() {
		return this.appid;
	}

	/**
	 * 微信支付分配的商户号
	 */
	public String getMch_id() {
		return this.mch_id;
	}

	/**
	 * 微信支付回调地址
	 */
	public String getNotity_url() {
		return this.notity_url;
	}

	public String getKey() {
		return key;
	}

	/**
	 * 微信支付证书密码
	 */
	public String getCertPassword() {
		return this.certPassword;
	}

	/**
	 * 微信支付证书路径
	 */
	public String getCertLocalPath() {
		return this.certLocalPath;
	}

	/**
	 * The only setter, used by PlayerWX.setNotityUrl; every holder of this object sees the change.
	 */
	public void setNotity_url(String notity_url) {
		this.notity_url = notity_url;
	}

	public String getToken() {
		return token;
	}

	public static String getPayTradeState(String tradeState) {
		// Switching on a String calls hashCode on it, so a null state throws NullPointerException;
		// an unlisted state yields an empty string, while for example NOTPAY maps to 未支付.
		switch (tradeState) {
			case "SUCCESS":
				return "支付成功";
			case "REFUND":
				return "转入退款";
			case "NOTPAY":
				return "未支付";
			case "CLOSED":
				return "已关闭";
			case "REVOKED":
				return "已撤销(刷卡支付)";
			case "USERPAYING":
				return "用户支付中";
			case "PAYERROR":
				return "支付失败(其他原因，如银行返回失败)";
		}
		return "";
	}


	public static String getRefundType(String refundType) {
		// Same pattern for refund channels: BALANCE gives 退回到余额, any unlisted value gives an empty
		// string, and null throws.
		switch (refundType) {
			case "ORIGINAL":
				return "原路退回";
			case "BALANCE":
				return "退回到余额";
		}
		return "";
	}

	public static String getErrorMsg(String errorCode) {
		// Unlike the two lookups above, an unlisted error code is returned unchanged instead of as
		// an empty string, so any non-null code yields some text; SIGNERROR, for instance, becomes
		// 签名有误.
		switch (errorCode) {
			case "NOAUTH":
				return "商户无此接口权限";
			case "NOTENOUGH":
				return "余额不足";
			case "ORDERPAID":
				return "商户订单已支付";
			case "ORDERCLOSED":
				return "订单已关闭";
			case "SYSTEMERROR":
				return "系统错误";
			case "APPID_NOT_EXIST":
				return "appid缺失";
			case "MCHID_NOT_EXIST":
				return "mchid缺失";
			case "APPID_MCHID_NOT_MATCH":
				return "appid与mchid不匹配";
			case "LACK_PARAMS":
				return "参数缺失";
			case "OUT_TRADE_NO_USED":
				return "商户订单号重复";
			case "SIGNERROR":
				return "签名有误";
			case "XML_FORMAT_ERROR":
				return "xml格式错误";
			case "REQUIRE_POST_METHOD":
				return "请使用post方法";
			case "POST_DATA_EMPTY":
				return "post数据为空";
			case "NOT_UTF8":
				return "编码格式错误";
			case "ORDERNOTEXIST":
				return "此交易订单号不存在";
			case "USER_ACCOUNT_ABNORMAL":
				return "退款请求失败(用户帐号注销)";
			case "INVALID_TRANSACTIONID":
				return "无效transaction_id";
			case "PARAM_ERROR":
				return "参数错误";
			case "REFUNDNOTEXIST":
				return "退款订单查询失败(订单号错误或订单状态不正确)";
		}
		return errorCode;
	}
	
}
